/*
 * Renders a slot in layers: border or pressed border, cover, dimming, label, then check box, each
 * painted over the earlier ones. Bitmaps are decoded from the current spec's drawable ids by
 * loadTexture, and the synchronized methods keep setSlotSpec from swapping them during renderSlot.
 */
package com.torletro.gridview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torletro.gridview.gl.GLCanvas;

/**
 * Draws one grid slot on the GLCanvas: the spec's border (or its pressed border), the thumbnail
 * inside the border's content rectangle, the caption label at labelPosition and, in check mode,
 * the check box. Positions in the spec are fractions of the slot size.
 */
public class CLItemRenderer {
	private final Activity mActivity;
	private CLGLConfig.SlotSpec mSpec;
	private boolean mDisableLabel = false;
	private Bitmap mBorder = null;
	private Bitmap mPressed = null;
	private Bitmap mCheckboxBG = null;
	private Bitmap mCheckbox = null;
	/**
	 * Translucent black laid over the frame when a slot is pressed and the spec has no pressed
	 * drawable.
	 */
	private final Paint mPressedPaint = new Paint();
	private final RectF mRect = new RectF();

	public CLItemRenderer(Activity activity, CLGLConfig.SlotSpec spec) {
		mActivity = activity;
		mSpec = spec;
		mPressedPaint.setColor(Color.argb(0x60, 0, 0, 0));
	}

	public void setDisableLabel(boolean disable) {
		mDisableLabel = disable;
	}

	public synchronized void setSlotSpec(CLGLConfig.SlotSpec spec) {
		mSpec = spec;
		recycleTexture();
		loadTexture();
	}

	public synchronized void loadTexture() {
		mBorder = decode(mSpec.borderDrawable);
		mPressed = decode(mSpec.pressedDrawable);
		mCheckboxBG = decode(mSpec.checkboxBGDrawable);
		mCheckbox = decode(mSpec.checkboxDrawable);
	}

	/**
	 * Only drops the references; nothing is drawn for these layers until loadTexture runs again.
	 */
	public synchronized void recycleTexture() {
		mBorder = null;
		mPressed = null;
		mCheckboxBG = null;
		mCheckbox = null;
	}

	public boolean hasPressedEffect() {
		return mSpec.pressedDrawable != -1;
	}

	private Bitmap decode(int res) {
		return (res == -1) ? null : BitmapFactory.decodeResource(mActivity.getResources(), res);
	}

	public synchronized int renderSlot(CLMediaDataRenderSlidingWindow.CLMediaDataEntry entry, GLCanvas glCanvas,
			int index, int pass, int width, int height, boolean checkMode, boolean checked, boolean pressed) {
		Canvas canvas = glCanvas.getCanvas();
		float left = mSpec.borderPaddingLeft * width;
		float top = mSpec.borderPaddingTop * height;
		// With width 200, height 300, paddings 0.05 and contentHeight 0.8, the frame is (10, 15,
		// 190, 255); its bottom is capped at the slot height.
		RectF frame = new RectF(left, top, width - left, Math.min(height, top + mSpec.contentHeight * height));

		Bitmap border = (pressed && mPressed != null) ? mPressed : mBorder;
		if (border != null) {
			canvas.drawBitmap(border, null, frame, null);
		}
		if (entry != null && entry.cover != null && !entry.cover.isRecycled()) {
			mRect.set(frame.left + mSpec.borderContentPos.left * frame.width(),
					frame.top + mSpec.borderContentPos.top * frame.height(),
					frame.left + mSpec.borderContentPos.right * frame.width(),
					frame.top + mSpec.borderContentPos.bottom * frame.height());
			canvas.drawBitmap(entry.cover, null, mRect, null);
		}
		if (pressed && mPressed == null) {
			canvas.drawRect(frame, mPressedPaint);
		}
		if (!mDisableLabel && entry != null && entry.label != null && !entry.label.isRecycled()) {
			// The label is centred on labelPosition but kept inside the slot: height 300, position
			// 0.9 and a 40-pixel label give min(250, 260) = 250, and a negative top is raised to
			// 0.
			float labelTop = Math.min(mSpec.labelPosition * height - entry.label.getHeight() / 2f,
					height - entry.label.getHeight());
			canvas.drawBitmap(entry.label, 0, Math.max(0, labelTop), null);
		}
		// Without a check box background nothing is drawn, even for a checked slot; the tick is
		// drawn at the same corner over it.
		if (checkMode && mCheckboxBG != null) {
			float x = mSpec.checkboxLeft * width, y = mSpec.checkboxTop * height;
			canvas.drawBitmap(mCheckboxBG, x, y, null);
			if (checked && mCheckbox != null) {
				canvas.drawBitmap(mCheckbox, x, y, null);
			}
		}
		return 0;
	}
}
