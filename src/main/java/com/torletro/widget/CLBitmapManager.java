/*
 * Keeps decoded bitmaps in memory under string keys, shared through one lazily created instance.
 * put stores a bitmap only when its key is new, adds its byte size to a running total, and then
 * evicts entries from the least recently accessed end until the total is within the limit. The
 * limit starts at a quarter of the maximum heap. get returns cached bitmaps and, through the map's
 * access order, moves them to the most recently used end; clear drops every entry and resets the
 * total.
 */
package com.torletro.widget;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CLBitmapManager 
{
    private static final String TAG = "CLBitmapManager";
    private static CLBitmapManager mCLBitmapManager = null;

    /**
     * With access ordering, get moves an entry to the end, so iteration starts at the least
     * recently used entry; put iterates it inside synchronized(mCache).
     */
    private Map<String, Bitmap> mCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    /**
     * Sum of getSizeInBytes over the bitmaps added by put, reduced as checkSize evicts them.
     */
    private long mSize = 0;//current allocated size in bytes 
    private long mLimit = 1000000;//max memory in bytes

    private CLBitmapManager()
    {
        //use 25% of available heap size
        this.setLimit(Runtime.getRuntime().maxMemory()/4);
    }
    
    public static CLBitmapManager getInstance()
    {
        if(mCLBitmapManager == null)
        {
            mCLBitmapManager = new CLBitmapManager();
        }
        return mCLBitmapManager;
    }
    
    public void setLimit(long new_limit)
    {
        mLimit=new_limit;
        Log.i(TAG, "MemoryCache will use up to " + mLimit/1024./1024. + " MB");
    }

    public Bitmap get(String id)
    {
        try
        {
            if(id == null)
                return null;
            // containsKey does not change access order; the following get moves the entry to the
            // most recent end.
            if(!mCache.containsKey(id))
                return null;
            return mCache.get(id);
        }
        catch(NullPointerException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap)
    {
        try
        {
            if(id == null)
                return;

            synchronized(mCache)
            {
                // A duplicate key is ignored, so the earlier bitmap and its counted size stay.
                if(mCache.containsKey(id) == false)
                {
                    Log.d(TAG, "loadThumbnail id="+id);
                    mCache.put(id, bitmap);
                    mSize+=this.getSizeInBytes(bitmap);
                    this.checkSize();
                }
            }
        }
        catch(Throwable th)
        {
            th.printStackTrace();
        }
    }
    
    private void checkSize()
    {
        
        Log.d(TAG, "cache size="+mSize + " length=" + mCache.size());
        // Eviction trace: limit 100, size 130, entries A(40), B(50), C(40) in access order;
        // removing A leaves 90, which stops the loop. If no such point is reached, the loop can
        // empty the whole map.
        if(mSize > mLimit)
        {
            Iterator<Map.Entry<String, Bitmap>> iter=mCache.entrySet().iterator();//least recently accessed item will be the first one iterated  
            while(iter.hasNext())
            { 
                Map.Entry<String, Bitmap> entry=iter.next(); 
                mSize-=this.getSizeInBytes(entry.getValue());
                Log.d(TAG, "Clean cache. Remove k="+entry.getKey());
                iter.remove(); 
                if(mSize <= mLimit)  
                    break; 
            }
            Log.d(TAG, "Clean cache. New size " + mCache.size());
        }
        else
        {
            Log.d(TAG, "mSize <= mLimit no need to clean cache");
        }
    }

    public void clear()
    {
        try
        {
            mCache.clear();
            mSize = 0;
        }
        catch(NullPointerException ex)
        {
            ex.printStackTrace();
        }
    }

    private long getSizeInBytes(Bitmap bitmap)
    {
        if(bitmap == null)
            return 0;
        // E.g. a 100x100 ARGB_8888 bitmap has 400 row bytes, so 400*100=40000 bytes; a null bitmap
        // counts as 0.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
