package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 26: the photo page's grid as the page feeds it from the library: a folder tap opens it,
 * a long tap checks a photo, a tap unchecks it.
 */
@RunWith(RobolectricTestRunner.class)
public class GridBrowserTest {
	private static final int PAGE = R.id.viewPhotoBrowser;
	private PageRun run;

	@Before
	public void setUp() throws Exception {
		TestMedia.install();
		TestMedia.addImage("a.png");
		TestMedia.addImage("b.png");
		run = new PageRun(null);
	}

	@After
	public void tearDown() {
		// The edit mode has the page search for renderers; MainPage's end leaves the control point alone.
		((UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
		run.destroy();
	}

	/** The pixels (one in four) of about the colour (the thumbnails are JPEG). */
	private static int countColor(GLRootView view, int color) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		int n = 0;
		for (int x = 0; x < bmp.getWidth(); x += 2)
			for (int y = 0; y < bmp.getHeight(); y += 2)
				if (near(bmp.getPixel(x, y), color)) n++;
		return n;
	}

	private static boolean near(int a, int b) {
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 6)
				return false;
		return true;
	}

	/** Runs the main looper and background threads until the condition holds, at most 10 s. */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			PageRun.settle(50);
		assertTrue(what, condition.call());
	}

	@Test
	public void folderTapShowsItsPhotosLongTapChecksATapUnchecks() throws Exception {
		run.page.findViewById(R.id.buttonPhoto).performClick();
		PageRun.settle(300);
		View root = run.page.findViewById(PAGE);
		final GLRootView grid = (GLRootView) ((ViewGroup) root.findViewById(R.id.gl_root_view_layout)).getChildAt(0);
		assertTrue(grid.getWidth() > 0);

		// The library's one folder; its tap opens its two photos, whose thumbnails are drawn.
		run.tapFirst(PAGE, "photo_folder", false);
		final int photo = 0xff3366cc;
		waitFor("a thumbnail is drawn", () -> countColor(grid, photo) > 0);

		// A long tap starts the edit mode with the photo checked: the check mark and the bottom bar show.
		Bitmap check = BitmapFactory.decodeResource(run.page.getResources(), R.drawable.checkbox_check);
		final int checkColor = check.getPixel(check.getWidth() / 2, check.getHeight() / 2);
		final int before = countColor(grid, checkColor);
		run.tapFirst(PAGE, "photo_file", true);
		waitFor("the check mark is drawn", () -> countColor(grid, checkColor) > before);
		assertEquals(1, ((ViewGroup) root.findViewById(R.id.layout_bottombar)).getChildCount());

		run.tapFirst(PAGE, "photo_file", false);
		waitFor("the check mark is gone", () -> countColor(grid, checkColor) == before);

		// The captions the grid took are the titles.
		List<String> captions = new ArrayList<String>();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CLGLGridView"))
			if (log.msg.startsWith("onGetDataPreLoadSync addData "))
				captions.add(log.msg.substring(29, log.msg.lastIndexOf(' ')));
		assertEquals(Arrays.asList("TestMedia", "a", "b"), captions);
	}

	private static String shownText(View page) {
		return page.findViewById(R.id.browserTextViewRoot).getVisibility() != View.VISIBLE ? null
				: ((TextView) page.findViewById(R.id.browserTextView)).getText().toString();
	}

	// An empty view says so in the grid as in the list (the library has no videos); the Playlist
	// tab says there are no playlists.
	@Test
	public void emptyViewsSaySo() throws Exception {
		run.page.findViewById(R.id.buttonVideo).performClick();
		PageRun.settle(500);
		View video = run.page.findViewById(R.id.viewVideoBrowser);
		assertEquals("There are no media items", shownText(video));
		video.findViewById(R.id.TopImageButtonPlaylist).performClick();
		PageRun.settle(500);
		assertEquals("There are no playlists", shownText(video));
	}
}
