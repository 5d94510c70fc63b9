/*
 * Keeps a sparse cache of media items for a grid, filled one item per pass by a background thread
 * that pulls from a CLMediaDataController. resume attaches this adapter as the source's content
 * listener and starts the thread, pause stops the thread and detaches it, and stop also empties
 * the cache. The thread wakes when the source reports a dirty total or the content window changes.
 * It then re-reads the total size, fetches the next index in sequence and stores it under LOCK.
 * The change reaches the DataListener only when the index falls inside the active window.
 */
package com.torletro.gridview;

import android.util.Log;
import android.util.SparseArray;

import com.torletro.gridview.util.Utils;

public class CLMediaDataRenderAdapter implements CLMediaDataController.ContentListener{
    private static final String TAG = "CLMediaDataRenderAdapter";

    private static final int INDEX_NONE = -1;
    private static final int MIN_LOAD_COUNT = 4;

    private final CLMediaDataController mSource;
    private final SparseArray<CLMediaData> mData = new SparseArray<CLMediaData>();
    /**
     * Only indices in [mActiveStart, mActiveEnd) have their changes reported through
     * callDataChanged.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    /**
     * updateContent drops items outside [mContentStart, mContentEnd) instead of storing them.
     */
    private int mContentStart = 0;
    private int mContentEnd = 0;
    private boolean mPause = false;
    /**
     * While true, the next fetch index is 0; clearAll sets it back to true.
     */
    private boolean mInit = true;
    /**
     * Cached total from the source, refreshed only by checkSize on the reload thread and reset by
     * clearAll.
     */
    private int mSize = 0;
    private Object LOCK = new Object();
    private DataListener mDataListener;
    private ReloadTask mReloadTask;

    public interface DataListener {
        public void onSizeChanged(int size);

        public void onContentChanged(int index);
    }

    public CLMediaDataRenderAdapter(CLMediaDataController source) {
        mSource = Utils.checkNotNull(source);
    }

    public void stop() {
        pause();
        clearAll();
    }

    public void pause() {
        mPause = true;

        if (mReloadTask != null) {
            Log.d(TAG, "ReloadTask terminate");
            mReloadTask.terminate();
            mReloadTask = null;
        }

        if (mSource != null) {
            mSource.setContentListener(null);
        }
    }

    public void resume() {
        mPause = false;

        if (mSource != null) {
            mSource.setContentListener(this);
        }

        Log.d(TAG, "ReloadTask start");
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        private volatile boolean mDirty = false;
        private volatile boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            if (mIsLoading != loading) {
                mIsLoading = loading;
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Log.i(TAG, "ReloadTask::looping start");
            UpdateInfo info = null;
            boolean updateComplete = true;

            while (mActive) {
                synchronized (this) {
                    // updateComplete starts true, so the thread sleeps until the first
                    // notifyDirty; after that, this wait happens only when the last pass found no
                    // index, which means mSize was zero.
                    if (mActive && !mDirty && updateComplete) {
                        Log.d(TAG, "ReloadTask waitWithoutInterrupt #1");
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                    // Once every index from 0 to mSize - 1 is cached, the thread idles, even
                    // though passes otherwise follow each other without waiting.
                    if (!mDirty && mSize > 0 && mSize == mData.size()) {
                        Log.d(TAG, "ReloadTask waitWithoutInterrupt #2");
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }

                if (!mActive) break;

                // Clearing the flag before the work means a notifyDirty that arrives during this
                // pass forces another pass.
                mDirty = false;
                updateLoading(true);

                checkSize();

                if (!mActive) break;
                info = getNewInfo();
                // A non-null info keeps the loop running without waiting, so items load one per
                // pass until the cache reaches mSize.
                updateComplete = (info == null);
                updateContent(getMediaSync(info, 1));
                mInit = false;
            }

            updateLoading(false);
            Log.i(TAG, "ReloadTask::looping finish");
        }

        private void checkSize() {
            // A new total also moves both window ends to it, so the content and active windows
            // follow the data size.
            if (mSize != mSource.getTotalMediaSize()) {
                Log.i(TAG, "ReloadTask checkSize old:" + mSize + " new:"
                    + mSource.getTotalMediaSize());
                mSize = mSource.getTotalMediaSize();
                mContentEnd = mSize;
                mActiveEnd = mSize;

                if (mDataListener != null) {
                    mDataListener.onSizeChanged(mSize);
                }
            }
        }

        private void updateContent(UpdateInfo info) {
            if (info == null || mReloadTask == null) {
                return;
            }

            // Items that failed to load, or that lie outside the content window, are not cached.
            if (info.item == null
                || info.index < mContentStart || info.index >= mContentEnd) {
                return;
            }

            synchronized (LOCK) {
                if (mData.get(info.index) == null) {
                    mData.append(info.index, info.item);
                } else {
                    mData.put(info.index, info.item);
                }

                Log.d(TAG, "ReloadTask mSetVersion info.index:"+info.index+" caption:"+info.item.caption);
                if (CLGLConfig.DEBUG_CHECK_DATA)
                {
                    // In debug-check mode the source replaced each caption with its index, so a
                    // mismatch here means the item was stored under the wrong position.
                    int caption = Integer.parseInt(info.item.caption);
                    if (info.index != caption)
                    {
                        Log.e(TAG, "ReloadTask ERROR pos != caption "+info.index+" "+info.item.caption);
                    }
                }

                callDataChanged(info.index);
            }
        }

        private UpdateInfo getMediaSync(UpdateInfo info, long setVersion) {
            // An index at or past the source total yields null, which updateContent ignores.
            if (info == null || info.index >= mSource.getTotalMediaSize()) return null;

            Log.i(TAG, "ReloadTask getMediaSync "+info.index);
            info.item = mSource.getMediaSync(info.index);

            if (info.item == null) {
                Log.w(TAG, "ReloadTask No Media at #" + info.index);
                return null;
            } else {
                return info;
            }
        }

        private UpdateInfo getNewInfo() {
            int index = getNewIndex();
            Log.d(TAG, "ReloadTask getNewInfo index:"+index+" mContentStart:"+mContentStart+" mContentEnd:"+mContentEnd+" mSize:"+mSize);

            UpdateInfo info;
            if (index == INDEX_NONE) {
                info = null;
            } else {
                info = new UpdateInfo();
                info.index = index;
            }
            return info;
        }

        /**
         * Uses the count of cached entries as the next index, which assumes entries are contiguous
         * from 0; for example, entries 0 to 2 make the next index 3.
         */
        private int getNewIndex() {
            if (mSize == 0) return INDEX_NONE;
            if (mInit) return 0;
            return mData.size();
        }

        /**
         * Both this method and terminate hold the thread's monitor, as the loop's check does, so a
         * wake-up cannot slip in between that check and the wait.
         */
        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }

    private static class UpdateInfo {
        public CLMediaData item = null;
        public int index = INDEX_NONE;
    }

    public CLMediaData getMediaData(int index) {
        // Returns null while paused, and also for any index not yet loaded.
        if (mPause) {
            return null;
        }

        assertIsActive(index);
        synchronized (LOCK) {
            if (CLGLConfig.DEBUG_CHECK_DATA)
            {
                CLMediaData temp = mData.get(index);
                if (temp != null)
                {
                    Log.v(TAG, "ReloadTask getMediaData index:"+index+" caption:"+temp.caption);
                }
            }

            return mData.get(index);
        }
    }

    private void assertIsActive(int index) {
        if (index < mActiveStart && index >= mActiveEnd) {
            throw new IllegalArgumentException(String.format(
                    "%s not in (%s, %s)", index, mActiveStart, mActiveEnd));
        }
    }

    public int getActiveStart() {
        return mActiveStart;
    }

    public boolean isActive(int index) {
        return mPause ? (index >= mActiveStart && index < mActiveEnd) : true;
    }

    public int size() {
        return mSize;
    }

    private void clearSlot(int slotIndex) {
        synchronized (LOCK) {
            mData.put(slotIndex, null);
        }
    }

    /**
     * Does nothing while paused or when the window is unchanged; otherwise it wakes the reload
     * thread to run a pass.
     */
    private void setContentWindow(int contentStart, int contentEnd) {
        if (mPause) return;
        if (contentStart == mContentStart && contentEnd == mContentEnd) return;

        mContentStart = contentStart;
        mContentEnd = contentEnd;
        Log.d(TAG, "ReloadTask setContentWindow notifyDirty " + contentStart + " " + contentEnd);
        mReloadTask.notifyDirty();
    }

    public void setActiveWindow(int start, int end) {
        if (mPause) return;
        if (mSize == 0) return;
        if (start == mActiveStart && end == mActiveEnd) return;

        Log.d(TAG, "setActiveWindow " + start + " " + end + " " + mData.size() + " " + mSize);
        // Validate the length
        boolean isValid = start <= end
                && end - start <= mSize && end <= mSize;
        // Accepts only start <= end <= mSize; otherwise both windows stay as they were.
        if (isValid) {
            mActiveStart = start;
            mActiveEnd = end;

            int length = mSize;
            // If the active section is empty (start == end),
            // don't touch the content window.
            if (start != end) {
                // We need to make sure we are fetching the content around [start, end].
                int contentStart = Utils.clamp((start + end) / 2 - length / 2, 0, Math.max(0, mSize - length));
                // Because length equals mSize, contentStart is clamped to [0, 0] and is always 0;
                // for mSize 100 and the window [10, 20], the content window becomes [0, 100].
                int contentEnd = Math.min(contentStart + length, mSize);
                // The content window is reset only when it no longer covers [start, end], or when
                // its start would move by more than MIN_LOAD_COUNT.
                if (mContentStart > start
                        || mContentEnd < end
                        || Math.abs(contentStart - mContentStart) > MIN_LOAD_COUNT) {
                    setContentWindow(contentStart, contentEnd);
                }
            }
        }
    }

    //CLMediaDataController.ContentListener.
    @Override
    public void onContentDirty() {
        // Called on the source's handler thread; the check skips the wake-up when no reload thread
        // exists.
        if (mReloadTask != null) {
            mReloadTask.notifyDirty();
        }
    }

    public void setModelListener(DataListener listener) {
        mDataListener = listener;
    }

    public void clearAll() {
        synchronized(LOCK) {
            Log.i(TAG, "clearAll");
            // clearSlot takes LOCK again, which works because Java monitors are reentrant.
            for(int i = 0; i < mData.size(); i++) {
                clearSlot(i);
            }
            mData.clear();
            // Resetting mInit and mSize makes the next pass re-read the total and restart fetching
            // at index 0.
            mInit = true;
            mSize = 0;
        }
    }

    public void replaceData(int pos, CLMediaData data) {
        synchronized (LOCK) {
            // Overwrites one cached item; the callback fires only if the item lies in the active
            // window.
            mData.put(pos, data);
            callDataChanged(pos);
        }
    }

    protected void callDataChanged(int index) {
        // Changes outside the active window are stored without any callback.
        if (mDataListener != null && index >= mActiveStart && index < mActiveEnd) {
            mDataListener.onContentChanged(index);
        }
    }

}
