package com.torletro.network.kernel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import com.torletro.networkinfo.NetworkInfoAPI;

/**
 * Dispatches a call named by a string, with JSON-encoded arguments, to NetworkInfoAPI and returns
 * the string result.
 */
public class UPnPNetworkWrapper
{
    private NetworkInfoAPI mNetworkInfoApi = null;

    public UPnPNetworkWrapper(Context context)
    {
        mNetworkInfoApi = new NetworkInfoAPI(context);
    }

    /**
     * Call UPnP method
     * 
     * @param strFn the function name
     * @param strArgJson: the string format of the arguments in JSON
     */
    public String callNativeUPnPMethod(String strFn, String strArgJson)
    {
        String ret = null;

        JSONArray json_method_args;
        Object[] arrArg = null;

        try
        {
            // Decode JSON string
            json_method_args = new JSONArray(strArgJson);
            final int lenArgs = json_method_args.length();
            // arrArg stays null when the JSON array is empty; the dispatcher never reads the
            // arguments.
            if (lenArgs > 0) arrArg = new Object[lenArgs];
            for (int i = 0; i < lenArgs; i++)
                arrArg[i] = json_method_args.get(i);

            // Invoke dispatcher
            ret = invokeUPnPMethod(strFn, arrArg, lenArgs);
        } catch (JSONException e)
        {
            // A malformed argument string is only logged, so the caller gets null, the same as for
            // an unknown function name.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Invoke suitable method for the specified function name
     * 
     * @param funcName
     * @param argArray the argument array
     * @param lenArgs
     * @return The function result string
     */
    private String invokeUPnPMethod(String funcName, Object[] argArray, int lenArgs)
    {
        String retStr = null;
        // funcName must be non-null; any name not listed here yields null.
        if (funcName.equals("getIpAddress"))
            retStr = mNetworkInfoApi.getIpAddress();
        else if (funcName.equals("getMacAddress"))
            retStr = mNetworkInfoApi.getMacAddress();
        else if (funcName.equals("getSSID"))
            retStr = mNetworkInfoApi.getSSID();
        else if (funcName.equals("getDefaultGateway"))
            retStr = mNetworkInfoApi.getDefaultGateway();

        return retStr;
    }
}
