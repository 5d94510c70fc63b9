package com.torletro.player;

import android.app.Activity;

import com.torletro.huf.IHufJS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test host: keeps the calls Java makes on the page as "function(arg1,arg2)" lines.
 */
public class RecordingHufJS implements IHufJS {
    private final Activity mActivity;
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    public RecordingHufJS(Activity activity) {
        mActivity = activity;
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void InsertJSFunction(String function, String[] args) {
        CallJSFunction(function, args);
    }

    public void AddJSFunction(String function, String[] args) {
        CallJSFunction(function, args);
    }

    public void CallJSFunction(String function, String[] args) {
        String joined = args == null ? "" : String.join(",", Arrays.asList(args));
        calls.add(function + "(" + joined + ")");
    }

    /** Calls whose text starts with the prefix. */
    public List<String> named(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String c : calls)
            if (c.startsWith(prefix))
                out.add(c);
        return out;
    }

    /** Waits up to the timeout for a call starting with the prefix (calls from other threads). */
    public boolean await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < end) {
            if (!named(prefix).isEmpty())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
