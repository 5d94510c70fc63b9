package com.torletro.gridview.gl;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torletro.gridview.CLGLConfig;

/**
 * GL does not run here: SlotView is a plain GLView that lays square slots out so that rowsPort
 * (or rowsLand) rows fill its height, as many per row as fit its width, with the spec's gaps; it
 * scrolls them vertically and draws the
 * visible ones through its SlotRenderer on the GLCanvas of its GLRootView. Count changes may come
 * from background threads and are applied on the UI thread.
 */
public class SlotView extends GLView {
	public static interface SlotRenderer {
		public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height);
		public void onVisibleRangeChanged(int visibleStart, int visibleEnd);
		public void onLayoutSizeChanged(int width, int height);
		public void onItemCountChanged();
	}

	public static interface Listener {
		public void onDown(int index);
		public void onUp(boolean followedByLongPress);
		public void onSingleTapUp(int index);
		public void onLongTap(int index);
		public void onScrollPositionChanged(int position, int total);
	}

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mGestureDetector;
	private CLGLConfig.SlotSpec mSpec;
	private SlotRenderer mRenderer = null;
	private Listener mListener = null;
	private int mSlotCount = 0;
	private int mSlotWidth = 0;
	private int mSlotHeight = 0;
	private int mColumns = 1;
	private int mScrollY = 0;
	private int mVisibleStart = 0;
	private int mVisibleEnd = 0;
	private boolean mLongPressed = false;

	public SlotView(Activity activity, GLRootView root, CLGLConfig.SlotSpec spec) {
		mActivity = activity;
		mSpec = spec;
		mGestureDetector = new GestureDetector(activity, new GestureListener(), mHandler);
	}

	public void setSlotRenderer(SlotRenderer renderer) {
		mRenderer = renderer;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setSlotSpec(CLGLConfig.SlotSpec spec) {
		mSpec = spec;
		updateLayout();
	}

	/**
	 * Applied on the UI thread; the renderer hears onItemCountChanged after every call.
	 */
	public void setSlotCount(final int count, boolean animate) {
		mHandler.post(new Runnable() {
			public void run() {
				mSlotCount = count;
				updateLayout();
				SlotRenderer renderer = mRenderer;
				if (renderer != null) {
					renderer.onItemCountChanged();
				}
			}
		});
	}

	/**
	 * Shows the pressed slot for one frame, then runs the end handler on the UI thread.
	 */
	public void startSneezeAnimation(int index, Runnable endHandler) {
		invalidate();
		mHandler.post(endHandler);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		updateLayout();
	}

	private void updateLayout() {
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0 || mSpec == null) {
			return;
		}
		boolean landscape = mActivity.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		int rows = Math.max(1, landscape ? mSpec.rowsLand : mSpec.rowsPort);
		int slotSize = Math.max(1, (height - (rows + 1) * mSpec.vSlotGap) / rows);
		mColumns = Math.max(1, (width - mSpec.hSlotGap) / (slotSize + mSpec.hSlotGap));
		slotSize = Math.max(1, Math.min(slotSize, (width - (mColumns + 1) * mSpec.hSlotGap) / mColumns));
		if (slotSize != mSlotWidth) {
			mSlotWidth = slotSize;
			mSlotHeight = slotSize;
			if (mRenderer != null) {
				mRenderer.onLayoutSizeChanged(mSlotWidth, mSlotHeight);
			}
		}
		setScrollY(mScrollY);
	}

	private int getContentHeight() {
		int rows = (mSlotCount + mColumns - 1) / mColumns;
		return rows * (mSlotHeight + mSpec.vSlotGap) + mSpec.vSlotGap;
	}

	private void setScrollY(int y) {
		int max = Math.max(0, getContentHeight() - getHeight());
		mScrollY = Math.max(0, Math.min(y, max));
		int rowHeight = mSlotHeight + mSpec.vSlotGap;
		int start = 0, end = 0;
		if (rowHeight > 0 && mSlotCount > 0) {
			start = Math.min(mSlotCount, (mScrollY / rowHeight) * mColumns);
			end = Math.min(mSlotCount, ((mScrollY + getHeight()) / rowHeight + 1) * mColumns);
		}
		if (start != mVisibleStart || end != mVisibleEnd) {
			mVisibleStart = start;
			mVisibleEnd = end;
			if (mRenderer != null) {
				mRenderer.onVisibleRangeChanged(start, end);
			}
		}
		if (mListener != null) {
			mListener.onScrollPositionChanged(mScrollY, getContentHeight());
		}
		invalidate();
	}

	private int getSlotIndexByPosition(float x, float y) {
		int column = (int) (x - mSpec.hSlotGap) / (mSlotWidth + mSpec.hSlotGap);
		int row = (int) (y + mScrollY - mSpec.vSlotGap) / (mSlotHeight + mSpec.vSlotGap);
		if (x < mSpec.hSlotGap || column >= mColumns || y + mScrollY < mSpec.vSlotGap) {
			return -1;
		}
		int index = row * mColumns + column;
		return (index < mSlotCount) ? index : -1;
	}

	@Override
	protected void render(GLCanvas canvas) {
		SlotRenderer renderer = mRenderer;
		if (renderer == null || mSlotWidth <= 0) {
			return;
		}
		for (int i = mVisibleStart; i < mVisibleEnd; i++) {
			int left = mSpec.hSlotGap + (i % mColumns) * (mSlotWidth + mSpec.hSlotGap);
			int top = mSpec.vSlotGap + (i / mColumns) * (mSlotHeight + mSpec.vSlotGap) - mScrollY;
			canvas.getCanvas().save();
			canvas.getCanvas().translate(left, top);
			renderer.renderSlot(canvas, i, 0, mSlotWidth, mSlotHeight);
			canvas.getCanvas().restore();
		}
	}

	@Override
	protected boolean onTouch(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mListener != null) {
			mListener.onUp(mLongPressed);
			mLongPressed = false;
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			int index = getSlotIndexByPosition(e.getX(), e.getY());
			if (index != -1 && mListener != null) {
				mListener.onDown(index);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = getSlotIndexByPosition(e.getX(), e.getY());
			if (index != -1 && mListener != null) {
				mListener.onSingleTapUp(index);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = getSlotIndexByPosition(e.getX(), e.getY());
			if (index != -1 && mListener != null) {
				mLongPressed = true;
				mListener.onLongTap(index);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setScrollY(mScrollY + (int) distanceY);
			return true;
		}
	}
}
