package com.torletro.dms.kernel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The UPnP plugins' dispatch (HufUPnPDMSPlugin, HufUPnPDMRPlugin, HufUPnPDMCPlugin): a call named by
 * a string, with its arguments as a JSON array, goes to the target's public method of that name
 * whose parameters take the JSON values (JSON strings as String, numbers as Integer, true/false as
 * Boolean, null as null). The result comes back as a string; an unknown name, bad arguments or a
 * void method give null.
 */
public class UPnPPluginWrapper {
    private final Object mTarget;

    protected UPnPPluginWrapper(Object target) {
        mTarget = target;
    }

    /**
     * Call UPnP method
     *
     * @param strFn the function name
     * @param strArgJson the arguments as a JSON array string
     */
    public String callNativeUPnPMethod(String strFn, String strArgJson) {
        String ret = null;
        try {
            JSONArray jsonArgs = new JSONArray(strArgJson);
            Object[] args = new Object[jsonArgs.length()];
            for (int i = 0; i < args.length; i++) {
                Object value = jsonArgs.get(i);
                args[i] = (value == JSONObject.NULL) ? null : value;
            }
            ret = invokeUPnPMethod(strFn, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private String invokeUPnPMethod(String funcName, Object[] args) {
        for (Method method : mTarget.getClass().getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || !method.getName().equals(funcName))
                continue;
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length)
                continue;
            boolean match = true;
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null && !types[i].isInstance(args[i]))
                    match = false;
            }
            if (!match)
                continue;
            try {
                Object result = method.invoke(mTarget, args);
                return result == null ? null : result.toString();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }
}
