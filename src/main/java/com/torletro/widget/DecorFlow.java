package com.torletro.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Gallery;

/**
 * The album-art cover flow of the music player: a Gallery that the player moves one item at a time.
 */
@SuppressWarnings("deprecation")
public class DecorFlow extends Gallery {
	public DecorFlow(Context context) {
		super(context);
	}

	/**
	 * 0 moves to the next item, 1 to the previous one, as the D-pad would.
	 */
	public void scroll(int direction) {
		int keyCode = (direction == 0) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}
}
