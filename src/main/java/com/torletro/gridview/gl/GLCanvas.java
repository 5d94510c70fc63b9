package com.torletro.gridview.gl;

import android.graphics.Canvas;

/**
 * GL does not run here: this GLCanvas is a plain wrapper of an android.graphics.Canvas. The slot
 * views pass it through to the item renderer, which draws on the wrapped canvas.
 */
public class GLCanvas {
	private final Canvas mCanvas;

	public GLCanvas(Canvas canvas) {
		mCanvas = canvas;
	}

	public Canvas getCanvas() {
		return mCanvas;
	}
}
