package com.torletro.spark;

import android.app.Activity;

import com.torletro.huf.IHufJS;

import java.util.ArrayList;
import java.util.List;

/** The page's side in tests: records each function Java calls with its arguments. */
class JsRecorder implements IHufJS {
    final List<String[]> calls = new ArrayList<String[]>();
    private final Activity mActivity;

    JsRecorder(Activity activity) {
        mActivity = activity;
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void InsertJSFunction(String objName, String[] functName) {
    }

    public void AddJSFunction(String objName, String[] functName) {
    }

    public synchronized void CallJSFunction(String name, String[] params) {
        String[] call = new String[(params == null ? 0 : params.length) + 1];
        call[0] = name;
        for (int i = 1; i < call.length; i++) {
            call[i] = params[i - 1];
        }
        calls.add(call);
    }

    /** The first call of the function, waiting up to 10 s for it. */
    String[] await(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (this) {
                for (String[] call : calls) {
                    if (call[0].equals(name)) {
                        return call;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
