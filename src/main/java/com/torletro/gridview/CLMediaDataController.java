/*
 * Serves media items one at a time from batches fetched through a loader listener, and tells a
 * content listener on the handler's thread when the total count changes. getMediaSync assumes
 * indices are requested in increasing order from the start of the current batch. It counts down
 * the items left in that batch, fetches the next batch from mLastIndex when the count runs out,
 * and maps the global index to a position within the batch. clearAll resets the counters so the
 * next request fetches from index zero again.
 */
package com.torletro.gridview;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class CLMediaDataController {
    private static final String TAG = "CLMediaDataController";
    /**
     * Holds only the current batch, and is cleared before each new fetch.
     */
    private ArrayList<CLMediaData> mLoadedMedias = new ArrayList<CLMediaData>();
    private int mTotalMediaSize = 0;
    private int mLoadedSize = 0;
    /**
     * Items still to be served from the current batch; at zero or below, the next call fetches
     * again.
     */
    private int mReloadedSize = 0;
    /**
     * Global index where the next batch begins, while mTempLastIndex is where the current batch
     * began.
     */
    private int mLastIndex = 0;
    private int mTempLastIndex = 0;
    private Handler mHandler = null;
    private ContentListener mContentListener = null;
    private ContentLoaderListener mContentLoaderListener = null;

    public CLMediaDataController(Handler handler) {
        mHandler = handler;
    }

    public void setContentListener(ContentListener listener) {
        mContentListener = listener;
    }

    public void setContentLoaderListener(ContentLoaderListener listener) {
        mContentLoaderListener = listener;
    }

    public synchronized int getTotalMediaSize() {
        return mTotalMediaSize;
    }

    public synchronized void setTotalMediaSize(int total) {
        Log.i(TAG, "setTotalMediaSize "+total);
        mTotalMediaSize = total;
        contentDirty();
    }

    public synchronized void clearAll() {
        Log.i(TAG, "clearAll");
        mLoadedSize = 0;
        mReloadedSize = 0;
        mTempLastIndex = 0;
        mLastIndex = 0;
        mTotalMediaSize = 0;
        mLoadedMedias.clear();
    }

    private synchronized void contentDirty() {
        Log.w(TAG, "contentDirty");
        // The listener is read when the runnable runs, so a listener cleared before then gets no
        // callback.
        mHandler.post(new Runnable(){
            public void run() {
                if(mContentListener != null) {
                    mContentListener.onContentDirty();
                }
            }
        });
    }

    public synchronized CLMediaData getMediaSync(int index) {
        // Decrementing first means a batch of 10 serves indices 0 to 9, and the eleventh call, for
        // index 10, triggers the next fetch.
        mReloadedSize--;

        if (mReloadedSize <= 0) {
            Log.i(TAG, "getMediaSync index:"+index+" mReloadedSize:"+mReloadedSize+" mLastIndex:"+mLastIndex);
            mLoadedMedias.clear();

            ArrayList<CLMediaData> items = mContentLoaderListener.onGetDataPreLoadSync(mLastIndex);

            if (items != null && items.size() > 0) {
                mLoadedMedias.addAll(items);
                mReloadedSize = mLoadedMedias.size(); 
                mTempLastIndex = mLastIndex;
                mLastIndex += mReloadedSize;
                mLoadedSize += mReloadedSize;
                Log.i(TAG, "getMediaSync onGetDataPreLoad mReloadedSize:"+mReloadedSize+" mLoadedSize:"+mLoadedSize+" mLastIndex:"+mLastIndex+" mTempLastIndex:"+mTempLastIndex);
            } else {
                // The counter stays at or below zero, so the next call tries again from the same
                // mLastIndex.
                return null;
            }
        }

        // For example, a batch that started at 20 serves index 23 from position 3.
        int reloadedIndex = index - mTempLastIndex;

        CLMediaData item = new CLMediaData(mLoadedMedias.get(reloadedIndex), index);
        if (CLGLConfig.DEBUG_CHECK_DATA)
        {
            String oldcaption = item.caption;
            item.caption = ""+index;
            Log.i(TAG, "getMediaSync reloadedIndex:"+reloadedIndex+" index:"+index+" oldcaption:["+oldcaption+"]");
        }

        return item;
    }

    public static interface ContentListener {
        public void onContentDirty();
    }

    public static interface ContentLoaderListener {
        public ArrayList<CLMediaData> onGetDataPreLoadSync(int lastIndex);
    }
}
