/*
 * Caches one entry per slot index in a SparseArray guarded by its own lock, filled by requestLoad
 * and drained by setActiveWindow, reloadActive, onContentChanged and stop. requestLoad stores an
 * empty entry at once and fills its cover and label later on a pool thread, so callers of get()
 * may see null bitmaps. A generation counter, bumped by reloadActive, makes jobs queued before a
 * slot size, label spec or resume change return without decoding. Nothing loads until
 * onSlotSizeChanged has given a positive width.
 */
package com.torletro.gridview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.torletro.gridview.gl.AlbumLabelMaker;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.gridview.util.ThreadPool;
import com.torletro.huf4android.HufApp;
import com.torletro.util.BitmapUtil;

/**
 * Keeps the drawable entries (decoded thumbnail and caption label) of the slots around the visible
 * range. Items come from the adapter; each changed item in the active window is decoded (its
 * thumbnail, and its label through AlbumLabelMaker) as a job on the application's ThreadPool, and
 * the root view is redrawn. Holds at most cacheSize entries.
 */
public class CLMediaDataRenderSlidingWindow implements CLMediaDataRenderAdapter.DataListener {
	public static class CLMediaDataEntry {
		public CLMediaData album;
		public Bitmap cover;
		public Bitmap label;
	}

	public static interface Listener {
		public void onSlidingSizeChanged(int size);
		public void onSlidingContentChanged();
	}

	private final Activity mActivity;
	private final GLRootView mRoot;
	private final CLMediaDataRenderAdapter mSource;
	private final AlbumLabelMaker mLabelMaker;
	private final int mCacheSize;
	private final SparseArray<CLMediaDataEntry> mEntries = new SparseArray<CLMediaDataEntry>();
	private final ThreadPool mThreadPool;
	private Listener mListener = null;
	/**
	 * Volatile because the adapter's loading thread writes it through onSizeChanged while other
	 * threads read size().
	 */
	private volatile int mSize = 0;
	private int mActiveStart = 0;
	private int mActiveEnd = 0;
	private int mSlotWidth = 0;
	private int mSlotHeight = 0;
	private int mCoverSamplingSize = 1;
	private boolean mHighlight = false;
	private volatile boolean mActive = true;
	private volatile int mGeneration = 0;
	private volatile boolean mStopped = false;

	public CLMediaDataRenderSlidingWindow(Activity activity, GLRootView root,
			CLMediaDataRenderAdapter source, CLGLConfig.LabelSpec labelSpec, int cacheSize) {
		mActivity = activity;
		mRoot = root;
		mSource = source;
		mCacheSize = cacheSize;
		mLabelMaker = new AlbumLabelMaker(labelSpec);
		mThreadPool = ((HufApp) activity.getApplication()).getThreadPool();
		mSize = source.size();
		source.setModelListener(this);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public int size() {
		return mSize;
	}

	public CLMediaDataEntry get(int index) {
		synchronized (mEntries) {
			return mEntries.get(index);
		}
	}

	public void setCoverSamplingSize(int size) {
		// Clamped to at least 1 because the load job divides the slot size by it.
		mCoverSamplingSize = Math.max(1, size);
	}

	public void setHightlightState(boolean highlight) {
		mHighlight = highlight;
	}

	public void setLabelSpec(CLGLConfig.LabelSpec spec) {
		mLabelMaker.setLabelSpec(spec);
		reloadActive();
	}

	public void setActiveWindow(int start, int end) {
		synchronized (mEntries) {
			mActiveStart = start;
			mActiveEnd = end;
			// drop entries far from the visible range
			for (int i = mEntries.size() - 1; i >= 0; i--) {
				int key = mEntries.keyAt(i);
				// Eviction runs only while more than mCacheSize entries remain and keeps keys in
				// [start - mCacheSize/2, end + mCacheSize/2): with cacheSize 20 and window 40..52,
				// keys 30 to 61 stay. Scanning from the top, the highest keys beyond that range go
				// first.
				if (mEntries.size() > mCacheSize && (key < start - mCacheSize / 2 || key >= end + mCacheSize / 2)) {
					mEntries.removeAt(i);
				}
			}
		}
		mSource.setActiveWindow(start, end);
		for (int i = start; i < end; i++) {
			requestLoad(i);
		}
	}

	public void onSlotSizeChanged(int width, int height) {
		mSlotWidth = width;
		mSlotHeight = height;
		mLabelMaker.setLabelWidth(width);
		reloadActive();
	}

	public void pause() {
		mActive = false;
	}

	public void resume() {
		mActive = true;
		reloadActive();
	}

	public void stop() {
		mActive = false;
		mStopped = true;
		// Detaching from the adapter stops size and content callbacks; jobs not yet started return
		// null once they see mActive false.
		mSource.setModelListener(null);
		synchronized (mEntries) {
			mEntries.clear();
		}
	}

	private void reloadActive() {
		mGeneration++;
		synchronized (mEntries) {
			mEntries.clear();
		}
		for (int i = mActiveStart; i < mActiveEnd; i++) {
			requestLoad(i);
		}
	}

	// CLMediaDataRenderAdapter.DataListener, called on the adapter's loading thread
	@Override
	public void onSizeChanged(int size) {
		mSize = size;
		Listener listener = mListener;
		if (listener != null) {
			listener.onSlidingSizeChanged(size);
		}
	}

	@Override
	public void onContentChanged(int index) {
		// An index outside the active window keeps whatever entry it has cached.
		if (index >= mActiveStart && index < mActiveEnd) {
			synchronized (mEntries) {
				mEntries.remove(index);
			}
			requestLoad(index);
		}
	}

	private void requestLoad(final int index) {
		if (!mActive || mSlotWidth <= 0 || mStopped) {
			return;
		}
		final CLMediaData data = mSource.getMediaData(index);
		if (data == null) {
			return;
		}
		final CLMediaDataEntry entry;
		synchronized (mEntries) {
			// The placeholder put here makes repeat requests for the same index skip until the
			// entry is removed, so each slot is queued once.
			if (mEntries.get(index) != null) {
				return;
			}
			entry = new CLMediaDataEntry();
			entry.album = data;
			mEntries.put(index, entry);
		}
		final int generation = mGeneration;
		// Generation and highlight are read now, so the job tests for a later reload and draws the
		// label with the highlight state of the request.
		final boolean highlight = mHighlight;
		mThreadPool.submit(new ThreadPool.Job<CLMediaDataEntry>() {
			public CLMediaDataEntry run(ThreadPool.JobContext jc) {
				if (!mActive || generation != mGeneration || jc.isCancelled()) {
					return null;
				}
				Bitmap cover = null;
				if (data.thumbnailPath != null && data.thumbnailPath.length() > 0) {
					// A slot of 300 by 400 with sampling size 2 asks the decoder for about 150 by
					// 200.
					int w = mSlotWidth / mCoverSamplingSize, h = mSlotHeight / mCoverSamplingSize;
					cover = BitmapUtil.decodeSampledBitmapFromUri(mActivity, data.thumbnailPath, w, h);
					if (cover != null && data.orientation != 0) {
						cover = BitmapUtil.rotateBitmap(cover, data.orientation);
					}
				}
				Bitmap label = null;
				if (data.caption != null && data.caption.length() > 0) {
					label = mLabelMaker.requestLabel(data.caption, mActivity, entry, highlight).run(jc);
				}
				entry.cover = cover;
				entry.label = label;
				Listener listener = mListener;
				if (listener != null) {
					listener.onSlidingContentChanged();
				}
				// postInvalidate is used because this runs on a pool thread, not the UI thread.
				mRoot.postInvalidate();
				return entry;
			}
		});
	}
}
