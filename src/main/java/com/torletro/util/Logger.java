package com.torletro.util;

import android.util.Log;

/**
 * The one logger of the app (util, dms, dmr, dmc and network parts), over android.util.Log.
 * Debug lines are written only after setEnabled(true); warnings and errors always.
 */
public final class Logger
{
    private static volatile boolean sEnabled = false;

    private Logger() {}

    public static void setEnabled(boolean enabled)
    {
        sEnabled = enabled;
    }

    public static void debug(String tag, String msg)
    {
        if (sEnabled)
            Log.d(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg)
    {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, Throwable e)
    {
        Log.w(tag, e);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable e)
    {
        Log.e(tag, String.valueOf(e), e);
    }
}
