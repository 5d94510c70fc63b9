package com.torletro.huf4android;

/**
 * Receives what GestureDetector finds in a touch stream. The status of a two-finger gesture is
 * 0 when it begins, 1 while it changes and 2 when it ends.
 */
public interface IGestureCallback {
	public void detectZoom(int status, float scale);

	public void detectRotate(int status, float degree);

	public void detectFingerDown(float x, float y);

	public void detectFingerUp(float x, float y);

	public void detectMove(float x, float y);

	public void fingerTrace(float xPre, float yPre, float xCurr, float yCurr);

	public void detectGesture(int status, float scale, float rotation, float mid_x, float mid_y);
}
