/*
 * Routes the six media-key codes to whichever page controller is current. onDispatchKeyEvent asks
 * the KeyboardPageControllerManager for its current controller on every key, so a page change
 * needs no re-registration, and calls the matching onMediaKey method. It returns true only when a
 * controller took the key, leaving other keys, or a missing manager or controller, to the caller's
 * default handling.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.KeyEvent;

public class KeyboardManager {
	private static final String TAG="KeyboardManager";
	private KeyboardPageController mController = null;
	private KeyboardPageControllerManager mKeyboardPageControllerManager = null;
	public static interface KeyboardPageControllerManager {
		public KeyboardPageController getCurrentController();
		public String getCurrentViewName();
	}
	public static interface KeyboardPageController {
		public void onMediaKeyPlayPause();
		public void onMediaKeyPause();
		public void onMediaKeyStop();
		public void onMediaKeyPlay();
		public void onMediaKeyNext();
		public void onMediaKeyPrevious();
	}	
	public KeyboardManager(KeyboardPageControllerManager keyboardPageControllerManager) {
		mKeyboardPageControllerManager = keyboardPageControllerManager;
	}
	public void setKeyboardPageControllerManager(KeyboardPageControllerManager keyboardPageControllerManager) {
		mKeyboardPageControllerManager = keyboardPageControllerManager;
	}
	/**
	 * Takes a bare keycode rather than a KeyEvent, so the caller picks which action to forward;
	 * forwarding both down and up would run each command twice.
	 */
	public boolean onDispatchKeyEvent(int keycode) {
		boolean ret = false;	//	return false if not handling the event
		Log.d(TAG,"onDispatchKeyEvent keycode = " + keycode);
		if (mKeyboardPageControllerManager != null) {			
			ret = passKeycodeToController(keycode);
		} else {
			Log.e(TAG,"mKeyboardManagerListener not yet init");
		}
		return ret;
	}
	private boolean passKeycodeToController(int keycode) {
		boolean ret = false;	//	return false if not handling the event
		// Looked up again on each key rather than cached.
		mController = mKeyboardPageControllerManager.getCurrentController();
		if (mController == null) {
			Log.e(TAG,"mController == null");
		} else {
			switch(keycode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					mController.onMediaKeyPlayPause();
					ret = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					mController.onMediaKeyPause();
					ret = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					mController.onMediaKeyStop();
					ret = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					mController.onMediaKeyPlay();
					ret = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					mController.onMediaKeyNext();
					ret = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					mController.onMediaKeyPrevious();
					ret = true;
					break;
				// Any other key, such as a volume key, returns false.
				default:
					break;
			}
		}
		return ret;
	}
	
}
