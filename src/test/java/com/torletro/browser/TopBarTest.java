package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.HPP130219_01.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 26: the top bar of the photo page through the page: refresh, grid/list, module, back, home.
 * View-by, the Local/Home/Playlist tabs and the overflow menu reach the page, whose handlers for
 * them are empty (waiting for the page).
 */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
	private PageRun run;
	private View root;

	@Before
	public void setUp() throws Exception {
		TestMedia.install();
		run = new PageRun(null);
		run.page.findViewById(R.id.buttonPhoto).performClick();
		PageRun.settle(300);
		root = run.page.findViewById(R.id.viewPhotoBrowser);
	}

	@After
	public void tearDown() {
		run.destroy();
	}

	/** Opens a popup from its top-bar button and clicks an item of it. */
	private void choose(int button, int item) throws InterruptedException {
		// the bar's buttons stay locked one second after a choice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		root.findViewById(button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		assertFalse(popup.isShowing());
		PageRun.settle(300);
	}

	private String current() {
		return ((LayoutManager) run.js("HUFLAYOUTMANAGER")).getCurrentViewName();
	}

	@Test
	public void moduleRefreshBackListGridAndHomeGoThroughThePage() throws Exception {
		choose(R.id.TopButtonModule, R.id.TopButtonModuleMusic);
		assertEquals("MusicBrowser", current());
		// The library was empty; refresh shows the song added since.
		TestMedia.addAudio("s0.mp3", "Ann", "First");
		View music = run.page.findViewById(R.id.viewMusicBrowser);
		music.findViewById(R.id.TopImageButtonRefresh).performClick();
		PageRun.settle(500);
		run.songRow("s0");
		music.findViewById(R.id.TopBackButton).performClick();
		PageRun.settle(300);
		assertEquals("PhotoBrowser", current());

		choose(R.id.TopButtonViewByListGrid, R.id.TopViewByList);
		assertEquals(View.VISIBLE, root.findViewById(R.id.browserListView).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.browserGridView).getVisibility());
		root.findViewById(R.id.TopImageButtonHomePage).performClick();
		PageRun.settle(300);
		assertEquals("Home", current());
	}

	// Waiting for the page: view-by, tabs and the overflow menu.
	@Test
	public void viewByTabsAndMenuReachThePage() throws Exception {
		final String ctl = "huf.PhotoBrowserController";
		RecordingWebView.urls.clear();
		choose(R.id.TopButtonViewBy, R.id.TopViewByDate);
		choose(R.id.TopButtonSelection, R.id.TopSelectionHome);
		// on Home the view-by popup offers the media server's choices
		choose(R.id.TopButtonViewBy, R.id.TopViewByFolder);
		choose(R.id.TopImageButtonOverFlow, R.id.ToolBtn);
		root.findViewById(R.id.TopImageButtonPlaylist).performClick();
		assertEquals(Arrays.asList(ctl + ".viewBySelected(\"Date\")", ctl + ".drawViewSelected(\"home\")",
				ctl + ".viewBySelected(\"remoteFolder\")", ctl + ".onMenu()", ctl + ".drawViewSelected(\"playlist\")"),
				RecordingWebView.calls(ctl));
		assertEquals(run.page.getString(R.string.Playlists), ((TextView) root.findViewById(R.id.TopSelectionTitle)).getText().toString());
	}
}
