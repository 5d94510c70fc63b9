/*
 * Binds a SlotView grid to media data, building in the constructor an item renderer, a SlotView
 * that calls back into this object, an adapter over the data controller and a sliding window over
 * that adapter. SlotView calls renderSlot for each slot to draw, which combines the window's entry
 * with the checked, pressed and check-mode state kept here. Visible-range and size changes go to
 * the window, and the window's size changes feed back into the SlotView slot count through
 * MyCacheListener. Taps and long taps arrive through SlotViewListener and are passed to an
 * OnRendererListener. pause, resume and onDestroy drive the adapter, window and renderer textures,
 * and onDestroy leaves all four references null.
 */
package com.torletro.gridview;

import android.app.Activity;

import com.torletro.gridview.gl.GLCanvas;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.gridview.gl.SlotView;

import java.util.ArrayList;

public class CLMediaDataRenderer implements SlotView.SlotRenderer {
	private static final String TAG = "CLMediaDataRenderer";
	private Activity mActivity = null;
	private SlotView mSlotView = null;
	private GLRootView mGLRootView = null;
	private CLMediaDataRenderAdapter mAdapter = null;
	private CLMediaDataRenderSlidingWindow mDataWindow = null;
	private CLItemRenderer mItemRenderer = null;
	private OnRendererListener mListener = null;
	/**
	 * Indices of checked slots, guarded by LOCK_CHECK and emptied whenever check mode is turned
	 * off.
	 */
	private ArrayList<Integer> mCheckedIndex = new ArrayList<Integer>();
	/**
	 * -1 means no slot is pressed; a tap sets it and a background thread puts it back to -1 about
	 * 300 ms later.
	 */
	private int mPressedIndex = -1;
	private boolean mCheckMode = false;
	private boolean mIsActive = false;
	/**
	 * Passed to setSlotCount whenever the window reports a new size, so toggleAnimation decides
	 * whether count changes animate.
	 */
	private boolean mNeedsSizeChangedAnimation = true;
	
	private final int ITEM_CACHE_SIZE = 50;
	
	public CLMediaDataRenderer(Activity activity, CLMediaDataController dataController, GLRootView Root, 
			CLGLConfig.SlotSpec spec, CLGLConfig.LabelSpec labelspec) {
		mActivity = activity;
		mGLRootView = Root;
		mItemRenderer = new CLItemRenderer(activity, spec);
		mSlotView = new SlotView(mActivity, Root ,spec);
		mSlotView.setSlotRenderer(this);
		mAdapter = new CLMediaDataRenderAdapter(dataController);
		// setModel does nothing while mSlotView is null, so the SlotView must be built before this
		// call.
		setModel(mAdapter, labelspec);
		initListener();
	}

	private void initListener() {
		if (mSlotView != null) {
			mSlotView.setListener(new SlotViewListener());
		}
	}
	
	public SlotView getSlotView() {
		return mSlotView;
	}
	
	public void layout(int l, int t, int r, int b) {
		if (mSlotView != null) {
			mSlotView.layout(l, t, r, b);
		}
	}
	
	public void setDisableLabel(boolean bSet) {
		if (mItemRenderer != null) {
			mItemRenderer.setDisableLabel(bSet);
		}
	}
	
	public void setSlotSpec(CLGLConfig.SlotSpec spec) {
		// The spec is applied only while all three objects exist; after onDestroy it is silently
		// dropped.
		if (mSlotView != null && mItemRenderer != null && mDataWindow != null) {
			mItemRenderer.setSlotSpec(spec);
			mSlotView.setSlotSpec(spec);
			mDataWindow.setCoverSamplingSize(spec.coverSampligSize);
		}
	}
	
	public void setHighlightState(boolean bSet) {
		if (mDataWindow != null) {
			mDataWindow.setHightlightState(bSet);
		}
	}
	
	/**
	 * Returns the live list itself, so a caller reading it later does so outside LOCK_CHECK.
	 */
	public ArrayList<Integer> getCheckedIndex() {
		synchronized (LOCK_CHECK) {
			return mCheckedIndex;
		}
	}
	
	public synchronized void setPressedIndex(int index) {
		// Redraws only on a real change, so setting the same index twice costs nothing.
		if (mPressedIndex != index) {
			if (mSlotView != null) {
				mPressedIndex = index;
				mSlotView.invalidate();
			}
		}
	}
	
	public boolean isCheckedData(int index) {
		synchronized (LOCK_CHECK) {
			return mCheckedIndex.contains(new Integer(index));
		}
	}
	
	public synchronized void addCheckedData(int index) {
		// The contains check keeps the list free of duplicates; nothing is added once mSlotView is
		// gone.
		if (isCheckedData(index) == false) {
			if (mSlotView != null) {
				synchronized (LOCK_CHECK) {
					mCheckedIndex.add(index);
					mSlotView.invalidate();
				}
			}
		}
	}
	
	public synchronized void removeCheckedData(int index) {
		if (isCheckedData(index) == true) {
			if (mSlotView != null) {
				synchronized (LOCK_CHECK) {
					// Boxing the value selects remove(Object); remove(int) would treat the index
					// as a list position, e.g. removing slot 5 from [5] would fail.
					mCheckedIndex.remove(new Integer(index));
					mSlotView.invalidate();
				}
			}
		}
	}
	
	public synchronized void toggleCheckMode(boolean type) {
		if (mSlotView != null) {
			synchronized (LOCK_CHECK) {
				mCheckMode = type;
				// Leaving check mode discards the whole selection.
				if (mCheckMode == false) mCheckedIndex.clear();
				mSlotView.invalidate();
			}
		}
	}
	
	private synchronized void setModel(CLMediaDataRenderAdapter model, CLGLConfig.LabelSpec labelspec) {
		if (mSlotView != null) {
			if (mDataWindow != null) {
				// Detaching the old window's listener stops it from changing the slot count after
				// it has been replaced.
				mDataWindow.setListener(null);
				mDataWindow = null;
				//notify to set count to zero
				mSlotView.setSlotCount(0,false);
			}
			if (model != null) {
				mDataWindow = new CLMediaDataRenderSlidingWindow(mActivity, mGLRootView , model, labelspec, ITEM_CACHE_SIZE);
				mDataWindow.setListener(new MyCacheListener());
				//notify to set count real count
				mSlotView.setSlotCount(mDataWindow.size(),true);
			}
		}
	}
	
	
	@Override
    public synchronized int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
		// Requires mDataWindow and mItemRenderer; onDestroy sets both to null, so nothing is drawn
		// once either is gone.
		CLMediaDataRenderSlidingWindow dataWindow = mDataWindow;
		CLItemRenderer itemRenderer = mItemRenderer;
		if (dataWindow == null || itemRenderer == null) return 0;
		CLMediaDataRenderSlidingWindow.CLMediaDataEntry entry = dataWindow.get(index);
		boolean isChecked = mCheckedIndex.contains(new Integer(index));
		// A slot is drawn pressed only when it equals mPressedIndex.
		boolean isPressed = (mPressedIndex == index) ? true : false;
		return itemRenderer.renderSlot(entry, canvas, index, pass, width, height, mCheckMode, isChecked, isPressed);
	}
	
	public void clearAll() {
		if (mAdapter != null) {
			mAdapter.clearAll();
		}
	}
	
	public void contentDirty() {
		mAdapter.onContentDirty();
	}
	
	/**
	 * Runs only when both adapter and window exist; clearing mIsActive makes the tap handlers
	 * ignore input until resume.
	 */
	public void pause() {
		if (mAdapter != null) {
			if (mDataWindow != null) {
				mIsActive = false;
				mAdapter.pause();
				mDataWindow.pause();
				mItemRenderer.recycleTexture();
			}
		}
	}
	
	/**
	 * Textures are loaded before the adapter and window restart, and taps are accepted only after
	 * both have resumed.
	 */
	public void resume() {
		if (mAdapter != null) {
			mItemRenderer.loadTexture();
			mAdapter.resume();
			mDataWindow.resume();
			mIsActive = true;
		}
	}
	
	@Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
		if (mDataWindow != null) {
			mDataWindow.setActiveWindow(visibleStart, visibleEnd);
		}
	}
	
	@Override
	public void onLayoutSizeChanged(int width, int height) {
		if (mDataWindow != null) {
			// The listener hears about layout only when a window exists to receive the new slot
			// size.
			mDataWindow.onSlotSizeChanged(width,height);
			if (mListener != null) {
				mListener.onLayout();
			}
		}
	}
	
	@Override
	public void onItemCountChanged() {
		if (mListener != null) {
			mListener.onItemCountChanged();
		}
	}
	
	/**
	 * mSlotView is nulled first so callbacks that check it, such as onSlidingSizeChanged, stop
	 * using it while the adapter and window are stopped.
	 */
	public void onDestroy() {
		if (mSlotView != null) {
			mSlotView.invalidate();
			mSlotView = null;
		}
		if (mAdapter != null) {
			mAdapter.stop();
			mAdapter = null;
		}
		if (mDataWindow != null) {
			mDataWindow.stop();
			mDataWindow = null;
		}
		if (mItemRenderer != null) {
			mItemRenderer.recycleTexture();
			mItemRenderer = null;
		}
	}
	
	public void setListener(OnRendererListener listener) {
		mListener = listener;
	}
	
	
	public CLMediaData getMediaData(int index) {
		return (mAdapter == null) ? null : mAdapter.getMediaData(index);
	}
	
	public void replaceData(int index, CLMediaData data) {
		if (mAdapter != null) {
			mAdapter.replaceData(index, data);
		}
	}
	
	public void setLabelSpec(CLGLConfig.LabelSpec spec) {
		if (mDataWindow != null) {
			mDataWindow.setLabelSpec(spec);
		}
	}
	
	public void toggleAnimation(boolean enable) {
		mNeedsSizeChangedAnimation = enable;
	}
	
	public interface OnRendererListener {
		public void onSingleTapUp(int index);
		public void onLongTap(int index);
		public void onLayout();
		public void onItemCountChanged();
	}
	
	
	/**
	 * Monitor for mCheckedIndex; the synchronized methods lock this instance, which is a separate
	 * monitor.
	 */
	private Object LOCK_CHECK = new Object();

	private class MyCacheListener implements CLMediaDataRenderSlidingWindow.Listener {

        @Override
        public void onSlidingSizeChanged(int size) {
            if (mSlotView != null) {
            	mSlotView.setSlotCount(size,mNeedsSizeChangedAnimation);
            }
        }

        @Override
        public void onSlidingContentChanged() {
        }
    }

	private class SlotViewListener implements SlotView.Listener {
		
		private void resetPressed() {
			// Clears the pressed highlight on a new thread after sleeping 300 ms, so the highlight
			// stays visible briefly without blocking the caller; an interrupt only shortens the
			// wait.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {}
					setPressedIndex(-1);
				}
			});
			t.start();
		}
		
		@Override
		public void onDown(int index) {
		}
		@Override
		public void onUp(boolean followedByLongPress) {
		}
		@Override
		public void onSingleTapUp(final int slotIndex) {
			// Taps are ignored while paused or after onDestroy.
			if (mSlotView != null && mIsActive) {
				final Runnable endHandler = new Runnable() {
					@Override
					public void run() {
						resetPressed();
						if (mListener != null) {
							mListener.onSingleTapUp(slotIndex);
						}
					}
				};
				setPressedIndex(slotIndex);
				// Outside check mode, and when the renderer has no pressed effect, endHandler is
				// handed to the sneeze animation; otherwise it runs at once.
				if (mCheckMode == false && (mItemRenderer.hasPressedEffect() == false)) {
					mSlotView.startSneezeAnimation(slotIndex, endHandler);
				} else {
					endHandler.run();
				}
			}
		}
		@Override
		public void onLongTap(int slotIndex) {
			// Long taps are forwarded only while active.
			if (mIsActive && mListener != null) mListener.onLongTap(slotIndex);
		}
		@Override
		public void onScrollPositionChanged(int position, int total) {
		}
	}
}
