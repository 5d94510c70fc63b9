package com.torletro.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.torletro.gridview.gl.GLRootView;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.powerdvd.HPP130219_01.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1: the grid browser of the photo page, fed as the page feeds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridBrowserTest {
	private static final String CTL = "huf.PhotoBrowserController";

	private static void touch(GLRootView view, int action, float x, float y, long downTime) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private static int countColor(GLRootView view, int color) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		int n = 0;
		for (int x = 0; x < bmp.getWidth(); x += 2)
			for (int y = 0; y < bmp.getHeight(); y += 2)
				if (bmp.getPixel(x, y) == color) n++;
		return n;
	}

	@Test
	public void gridShowsItemsReportsTapsAndMarksCheckedItems() throws Exception {
		BrowserTestHost host = BrowserTestHost.start(R.layout.view_photobrowser);
		PhotoBrowserController ctl = new PhotoBrowserController(host);
		ctl.onAnimStartBegin();
		ctl.setBrowserType("grid");
		ctl.setType("photo_file");
		ctl.reloadBrowser("3", "false");
		// the grid asks the page for its first items
		assertTrue(host.waitForCall(CTL + ".endOfDataHandler[0, 50]"));
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			String path = host.writeImage("p" + i + ".png", colors[i]).getPath();
			ctl.addData(i == 2, path, "photo" + i, "", "", "photo_file", 0, path, "", "1000", "0", "0", "0", "0", "0");
		}
		ctl.setTotalDataLength(3);
		BrowserTestHost.settle(1500);

		GLRootView glView = (GLRootView) ((ViewGroup) ctl.getRootView().findViewById(R.id.gl_root_view_layout)).getChildAt(0);
		assertTrue(glView.getWidth() > 0);
		for (int color : colors)
			assertTrue("a thumbnail is drawn", countColor(glView, color) > 0);

		// a tap on the first slot, a long tap on it
		int top = ctl.getRootView().findViewById(R.id.gl_topbar_view).getHeight();
		float x = 10 + 5, y = top + 10 + 5;
		long down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(host.waitForCall(CTL + ".onClickedItemByIndex[0, false]"));
		down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(host.waitForCall(CTL + ".onLongClickedItemByIndex[0]"));

		// edit mode: a checked item is reported checked and drawn with the check box
		Bitmap check = BitmapFactory.decodeResource(host.getResources(), R.drawable.checkbox_check);
		int checkColor = check.getPixel(check.getWidth() / 2, check.getHeight() / 2);
		int before = countColor(glView, checkColor);
		ctl.toggleEditMode("true");
		ctl.setCheckedData("0", "true");
		BrowserTestHost.settle(200);
		assertTrue("the check mark is drawn", countColor(glView, checkColor) > before);
		down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(host.waitForCall(CTL + ".onClickedItemByIndex[0, true]"));
	}
}
