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

import com.torletro.gridview.CLGLConfig;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.powerdvd.HPP130219_01.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the grid browser of the photo page, fed as the page feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class GridBrowserTest {
	private static final String CTL = "huf.PhotoBrowserController";

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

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

	/** Runs the main looper (its clock moving on) until the page has been sent the call, at most 10 s. */
	private static boolean waitForCall(String call) throws InterruptedException {
		for (int i = 0; i < 100 && !RecordingWebView.calls().contains(call); i++)
			PageRun.settle(50);
		return RecordingWebView.calls().contains(call);
	}

	@Test
	public void gridShowsItemsReportsTapsAndMarksCheckedItems() throws Exception {
		PhotoBrowserController ctl = (PhotoBrowserController) run.js("HUFPHOTOBROWSERCONTROLLER");
		run.show("PhotoBrowser");
		ctl.setBrowserType("grid");
		ctl.setType("photo_file");
		ctl.reloadBrowser("3", "false");
		// the grid asks the page for its first items
		assertTrue(waitForCall(CTL + ".endOfDataHandler(\"0\",\"50\")"));
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			String path = run.png("p" + i + ".png", colors[i]);
			ctl.addData(i == 2, path, "photo" + i, "", "", "photo_file", 0, path, "", "1000", "0", "0", "0", "0", "0");
		}
		ctl.setTotalDataLength(3);
		PageRun.settle(1500);

		GLRootView glView = (GLRootView) ((ViewGroup) ctl.getRootView().findViewById(R.id.gl_root_view_layout)).getChildAt(0);
		assertTrue(glView.getWidth() > 0);
		for (int color : colors)
			assertTrue("a thumbnail is drawn", countColor(glView, color) > 0);

		// a tap on the first slot (past the gaps LayoutManager set for photo files), a long tap on it
		CLGLConfig.SlotSpec spec = CLGLConfig.AlbumSetPage.get(run.page).photoFileSlotViewSpec;
		int top = ctl.getRootView().findViewById(R.id.gl_topbar_view).getHeight();
		float x = spec.hSlotGap + 5, y = top + spec.vSlotGap + 5;
		long down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(waitForCall(CTL + ".onClickedItemByIndex(\"0\",\"false\")"));
		down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(waitForCall(CTL + ".onLongClickedItemByIndex(\"0\")"));

		// edit mode: a checked item is reported checked and drawn with the check box
		Bitmap check = BitmapFactory.decodeResource(run.page.getResources(), R.drawable.checkbox_check);
		int checkColor = check.getPixel(check.getWidth() / 2, check.getHeight() / 2);
		int before = countColor(glView, checkColor);
		ctl.toggleEditMode("true");
		ctl.setCheckedData("0", "true");
		PageRun.settle(200);
		assertTrue("the check mark is drawn", countColor(glView, checkColor) > before);
		down = SystemClock.uptimeMillis();
		touch(glView, MotionEvent.ACTION_DOWN, x, y, down);
		touch(glView, MotionEvent.ACTION_UP, x, y, down);
		assertTrue(waitForCall(CTL + ".onClickedItemByIndex(\"0\",\"true\")"));
	}
}
