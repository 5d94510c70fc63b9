package com.torletro.util;

import android.graphics.Bitmap;

/**
 * A bitmap shared by several holders, counted by reference: the creator holds the first
 * reference, each get() adds one, each release() drops one, and the bitmap is recycled when
 * none is left. forceRelease() recycles it at once.
 */
public class BitmapEx
{
    private Bitmap mBitmap;
    private int mRefCount;

    public BitmapEx(Bitmap bitmap)
    {
        mBitmap = bitmap;
        mRefCount = 1;
    }

    /** The bitmap (null once recycled); the caller holds a reference until release(). */
    public synchronized Bitmap get()
    {
        if (mBitmap != null)
            mRefCount++;
        return mBitmap;
    }

    public synchronized void release()
    {
        if (mBitmap == null)
            return;
        if (--mRefCount <= 0)
            forceRelease();
    }

    public synchronized void forceRelease()
    {
        mRefCount = 0;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
