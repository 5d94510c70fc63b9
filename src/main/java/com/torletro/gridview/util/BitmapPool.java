package com.torletro.gridview.util;

import java.util.ArrayList;

import android.graphics.Bitmap;

/** Keeps up to a limit of recycled bitmaps of one size for reuse. */
public class BitmapPool
{
    private final int mWidth;
    private final int mHeight;
    private final int mPoolLimit;
    private final ArrayList<Bitmap> mPool;

    public BitmapPool(int width, int height, int poolLimit)
    {
        mWidth = width;
        mHeight = height;
        mPoolLimit = poolLimit;
        mPool = new ArrayList<Bitmap>(poolLimit);
    }

    /** A pooled bitmap (contents not cleared), or null when the pool is empty. */
    public synchronized Bitmap getBitmap()
    {
        int size = mPool.size();
        return size > 0 ? mPool.remove(size - 1) : null;
    }

    /** Takes the bitmap back when it has the pool's size and there is room; recycles it otherwise. */
    public void recycle(Bitmap bitmap)
    {
        if (bitmap == null)
            return;
        if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
            bitmap.recycle();
            return;
        }
        synchronized (this) {
            if (mPool.size() < mPoolLimit) {
                mPool.add(bitmap);
                return;
            }
        }
        bitmap.recycle();
    }

    public synchronized void clear()
    {
        mPool.clear();
    }
}
