package com.torletro.gridview.util;

/** android.util.Log for the grid and dialog classes. */
public class Log
{
    public static int i(String tag, String msg)
    {
        return android.util.Log.i(tag, msg);
    }
}
