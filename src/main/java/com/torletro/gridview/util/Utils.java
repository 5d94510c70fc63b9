package com.torletro.gridview.util;

public class Utils
{
    public static <T> T checkNotNull(T object)
    {
        if (object == null)
            throw new NullPointerException();
        return object;
    }

    /** Waits on the object (the caller holds its lock); an interrupt ends the wait. */
    public static void waitWithoutInterrupt(Object object)
    {
        try {
            object.wait();
        } catch (InterruptedException e) {
            android.util.Log.w("Utils", "unexpected interrupt: " + object);
        }
    }

    public static int clamp(int x, int min, int max)
    {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }
}
