package com.torletro.gridview.gl;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * GL does not run here: a GLView is a plain component drawn on an android.graphics.Canvas (through
 * GLCanvas) by its GLRootView. It keeps its bounds in the root's coordinates and its children.
 */
public class GLView {
	protected final Rect mBounds = new Rect();
	private GLRootView mRoot = null;
	private final ArrayList<GLView> mComponents = new ArrayList<GLView>();

	public GLView() {
	}

	void attachToRoot(GLRootView root) {
		mRoot = root;
		for (GLView component : mComponents) {
			component.attachToRoot(root);
		}
	}

	protected GLRootView getGLRootView() {
		return mRoot;
	}

	public void addComponent(GLView component) {
		mComponents.add(component);
		component.attachToRoot(mRoot);
	}

	public int getWidth() {
		return mBounds.width();
	}

	public int getHeight() {
		return mBounds.height();
	}

	public void layout(int left, int top, int right, int bottom) {
		boolean changed = left != mBounds.left || top != mBounds.top
				|| right != mBounds.right || bottom != mBounds.bottom;
		mBounds.set(left, top, right, bottom);
		onLayout(changed, left, top, right, bottom);
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	/**
	 * May be called from any thread; the root redraws on the UI thread.
	 */
	public void invalidate() {
		GLRootView root = mRoot;
		if (root != null) {
			root.postInvalidate();
		}
	}

	/**
	 * Draws this view and its children; the canvas origin is this view's parent origin.
	 */
	protected void render(GLCanvas canvas) {
		for (GLView component : mComponents) {
			canvas.getCanvas().save();
			canvas.getCanvas().translate(component.mBounds.left, component.mBounds.top);
			component.render(canvas);
			canvas.getCanvas().restore();
		}
	}

	/**
	 * The event is in this view's coordinates; children get it in theirs.
	 */
	protected boolean onTouch(MotionEvent event) {
		for (int i = mComponents.size() - 1; i >= 0; i--) {
			GLView component = mComponents.get(i);
			MotionEvent local = MotionEvent.obtain(event);
			local.offsetLocation(-component.mBounds.left, -component.mBounds.top);
			boolean handled = component.onTouch(local);
			local.recycle();
			if (handled) {
				return true;
			}
		}
		return false;
	}
}
