/*
 * Tests the browser top bar through the real page: it opens the photo browser, picks the music
 * module from the top bar's popup, refreshes after a song is added to the empty library, goes back
 * to the photo browser and then home. The current view name is checked after each move, and every
 * click is followed by a settle so the page's queued work runs first.
 */
package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.HPP130219_01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 26: the browsers' top bar through the page: module, refresh, back, home. Its view-by, tabs,
 * list switch and overflow menu: BrowserPageJoinsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
	/**
	 * Created inside the test after the library is installed; tearDown destroys it.
	 */
	private PageRun run;

	@After
	public void tearDown() {
		run.destroy();
	}

	/**
	 * Asks the object the page registers as its layout manager for the name of the view it shows.
	 */
	private String current() {
		return ((LayoutManager) run.js("HUFLAYOUTMANAGER")).getCurrentViewName();
	}

	@Test
	public void moduleRefreshBackAndHomeGoThroughThePage() throws Exception {
		TestMedia.install();
		run = new PageRun(null);
		run.page.findViewById(R.id.buttonPhoto).performClick();
		PageRun.settle(300);
		View photo = run.page.findViewById(R.id.viewPhotoBrowser);
		photo.findViewById(R.id.TopButtonModule).performClick();
		// The module menu opens as a popup, so its music item is found in the latest popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.TopButtonModuleMusic).performClick();
		PageRun.settle(300);
		assertEquals("MusicBrowser", current());

		// The library was empty; refresh shows the album of the song added since.
		TestMedia.addAudio("s0.mp3", "Ann", "First");
		View music = run.page.findViewById(R.id.viewMusicBrowser);
		music.findViewById(R.id.TopImageButtonRefresh).performClick();
		PageRun.settle(500);
		// The song's album row is looked up only after the refresh, since the library was empty
		// when the music browser first loaded.
		run.songRow("First");
		music.findViewById(R.id.TopBackButton).performClick();
		PageRun.settle(300);
		assertEquals("PhotoBrowser", current());
		// Reuses the photo browser view found earlier, which shows again after back.
		photo.findViewById(R.id.TopImageButtonHomePage).performClick();
		PageRun.settle(300);
		assertEquals("Home", current());
	}
}
