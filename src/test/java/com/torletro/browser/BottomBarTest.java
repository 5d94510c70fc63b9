package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 26: the bottom bar of the edit mode on the music page, driven through the page: select all,
 * none, play to a renderer the page found. Its playlist buttons and the styles of the playlists and
 * a media server: BrowserPageJoinsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {
	private PageRun run;

	@After
	public void tearDown() {
		// The edit mode has the page search for renderers; MainPage's end leaves the control point alone.
		((UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
		run.destroy();
	}

	private View bar() {
		ViewGroup container = (ViewGroup) run.page.findViewById(R.id.viewMusicBrowser).findViewById(R.id.layout_bottombar);
		return container.getChildCount() == 0 ? null : container.getChildAt(0);
	}

	private boolean checked(String song) {
		return ((CheckBox) run.songRow(song).findViewById(R.id.musicListViewCheckBox)).isChecked();
	}

	@Test
	public void editBarSelectsAllOrNoneAndPlaysToAFoundRenderer() throws Exception {
		TestMedia.install();
		TestMedia.Item s0 = TestMedia.addAudio("s0.mp3", "Ann", "First");
		TestMedia.Item s1 = TestMedia.addAudio("s1.mp3", "Ann", "First");
		// The renderer plays what it is sent.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		run = new PageRun(null);
		// The app's own renderer, started on the media server settings page.
		for (int id : new int[] { R.id.imageButtonAbout, R.id.AboutPageDMSSettingButton, R.id.checkBoxDMSSettingRendererEnable })
			run.tap(id);
		run.take(null, "DMR Start");
		run.page.onBackPressed();
		run.page.onBackPressed();
		run.tap(R.id.buttonMusic);
		run.songs();
		PageRun.settle(200);

		run.songRow("s0").performLongClick();
		PageRun.settle(200);
		bar().findViewById(R.id.btn_selectall).performClick();
		PageRun.settle(200);
		assertTrue(checked("s0") && checked("s1"));
		bar().findViewById(R.id.btn_deselectall).performClick();
		PageRun.settle(200);
		assertFalse(checked("s0") || checked("s1"));
		run.songRow("s1").findViewById(R.id.musicListViewCheckBox).performClick();
		run.songRow("s0").findViewById(R.id.musicListViewCheckBox).performClick();

		// The edit mode had the page search: its play-to list shows the renderer found, a row plays to it.
		run.take("huf.pal.onControlPoint", "DeviceAdded");
		bar().findViewById(R.id.btn_playto).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.itemlist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Home Media", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertFalse(popup.isShowing());
		assertNull(bar());
		// The renderer (this app's own) is handed the media server's URL of the first checked song.
		assertTrue(renderered().matches("http://127\\.0\\.0\\.1:\\d+/Music/" + s0.id + "\\.mp3.*"));

		// The renderer side opens the music player over the play-to page; back on
		// it, the page asks the renderer for its position again.
		run.take("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", "Play");
		PageRun.settle(1200);
		assertEquals(View.VISIBLE, run.page.findViewById(R.id.viewMusicPlayer).getVisibility());
		run.page.onBackPressed();
		View playTo = run.page.findViewById(R.id.viewVideoPlayerDMR);
		TextView duration = (TextView) playTo.findViewById(R.id.textViewDuration);
		for (int i = 0; i < 30 && !"0:03:00".equals(duration.getText().toString()); i++)
			PageRun.settle(200);
		assertEquals("0:03:00", duration.getText().toString());
		// The songs checked are the renderer's list: Next plays the second, Previous the
		// first; with repeat, Previous on the first wraps to the last.
		playTo.findViewById(R.id.ImageButtonNext).performClick();
		assertTrue(renderered().contains("/Music/" + s1.id + ".mp3"));
		playTo.findViewById(R.id.ImageButtonPrevious).performClick();
		assertTrue(renderered().contains("/Music/" + s0.id + ".mp3"));
		playTo.findViewById(R.id.ImageButtonRepeat).performClick();
		playTo.findViewById(R.id.ImageButtonPrevious).performClick();
		assertTrue(renderered().contains("/Music/" + s1.id + ".mp3"));
	}

	/** The URI the renderer was next sent. */
	private String renderered() throws Exception {
		return new JSONObject(run.take("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", "SetAVTransportURI")[2]).getString("CurrentURI");
	}
}
