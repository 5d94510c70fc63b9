/*
 * The content pane is laid out whenever the view, the pane or the bar heights change, drawn in its
 * own coordinates inside onDraw, and fed touch events shifted into those coordinates. Drawing is
 * skipped while paused or during a configuration change, and runs under mRenderLock, which other
 * threads take through lockRenderThread so no frame draws while they hold it.
 */
package com.torletro.gridview.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.util.BitmapEx;

import java.util.concurrent.locks.ReentrantLock;

/**
 * GL does not run here: GLRootView is a plain android View that draws its content pane through a
 * GLCanvas wrapping the Canvas of onDraw. The background bitmap fills the view; the content pane
 * lies between the top and bottom bar heights.
 */
public class GLRootView extends View {
	private GLView mContentPane = null;
	private BitmapEx mBackground = null;
	private final ReentrantLock mRenderLock = new ReentrantLock();
	private final Rect mSrc = new Rect();
	private final Rect mDst = new Rect();
	private int mTopHeight = 0;
	private int mBottomHeight = 0;
	private boolean mPaused = false;
	private boolean mConfigChanging = false;

	public GLRootView(Context context) {
		super(context);
	}

	public void setContentPane(GLView content) {
		// The old pane is detached before the new one is attached, so only one pane points at this
		// root.
		if (mContentPane != null) {
			mContentPane.attachToRoot(null);
		}
		mContentPane = content;
		if (content != null) {
			content.attachToRoot(this);
			layoutContentPane();
		}
		postInvalidate();
	}

	public void onPause() {
		mPaused = true;
	}

	public void onResume() {
		mPaused = false;
		postInvalidate();
	}

	public void lockRenderThread() {
		mRenderLock.lock();
	}

	public void unlockRenderThread() {
		mRenderLock.unlock();
	}

	public void setTopBottomHeight(int top, int bottom) {
		mTopHeight = top;
		mBottomHeight = bottom;
		layoutContentPane();
		postInvalidate();
	}

	public void setBackground(BitmapEx background) {
		mBackground = background;
		postInvalidate();
	}

	public void setOnConfigChangedState(boolean changing) {
		mConfigChanging = changing;
		// Frames skipped during the change are redrawn once it ends.
		if (!changing) {
			postInvalidate();
		}
	}

	private void layoutContentPane() {
		GLView content = mContentPane;
		if (content != null && getWidth() > 0 && getHeight() > 0) {
			// Nothing is laid out before the view has a size; the bottom never goes above the top,
			// so height 100 with bars 60 and 50 gives an empty pane at 60.
			content.layout(0, mTopHeight, getWidth(), Math.max(mTopHeight, getHeight() - mBottomHeight));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutContentPane();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPaused || mConfigChanging) {
			return;
		}
		mRenderLock.lock();
		try {
			Bitmap bg = (mBackground != null) ? mBackground.get() : null;
			if (bg != null && !bg.isRecycled()) {
				mSrc.set(0, 0, bg.getWidth(), bg.getHeight());
				mDst.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(bg, mSrc, mDst, null);
			}
			GLView content = mContentPane;
			if (content != null) {
				canvas.save();
				// Clip then translate so the pane draws from (0, 0) within its bounds; restore
				// undoes both for the next frame.
				canvas.clipRect(content.mBounds);
				canvas.translate(content.mBounds.left, content.mBounds.top);
				content.render(new GLCanvas(canvas));
				canvas.restore();
			}
		} finally {
			mRenderLock.unlock();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		GLView content = mContentPane;
		if (content == null || mPaused) {
			return false;
		}
		// A copy is shifted into pane coordinates and recycled after use, so the caller's event is
		// untouched; every event is consumed while a pane is set and the view is not paused.
		MotionEvent local = MotionEvent.obtain(event);
		local.offsetLocation(-content.mBounds.left, -content.mBounds.top);
		content.onTouch(local);
		local.recycle();
		return true;
	}
}
