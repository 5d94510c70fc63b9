package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 26: the list browsers as the page feeds them from the library: music rows grouped by album,
 * and video rows (CLListView); a long press checks a row, a tap on its box unchecks it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListBrowserTest {
	private PageRun run;

	@Before
	public void setUp() {
		TestMedia.install();
		run = new PageRun(null);
	}

	@After
	public void tearDown() {
		// The edit mode has the page search for renderers; MainPage's end leaves the control point alone.
		((UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
		run.destroy();
	}

	private static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.musicListViewCheckBox);
	}

	/** The music list's groups: for each, whether its art shows, its artwork's album and artist names and its rows' titles. */
	private List<String> groups() throws InterruptedException {
		PageRun.settle(500);
		ListView list = (ListView) run.page.findViewById(R.id.music_listView);
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View group = list.getChildAt(i);
			if (group.findViewById(R.id.musicListViewRowLists) == null)
				continue;
			String text = (group.findViewById(R.id.musicListViewArtwork).getVisibility() == View.VISIBLE ? "art " : "")
					+ text(group, R.id.musicListViewArtworkAlbums) + "/" + text(group, R.id.musicListViewArtworkArtists) + ":";
			ViewGroup rows = (ViewGroup) group.findViewById(R.id.musicListViewRowLists);
			for (int k = 0; k < rows.getChildCount(); k++)
				text += " " + text(rows.getChildAt(k), R.id.musicListViewTitle);
			groups.add(text);
		}
		return groups;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A choice of the music browser's view-by. */
	private void viewBy(int item) {
		run.page.findViewById(R.id.viewMusicBrowser).findViewById(R.id.TopButtonViewBy).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	// The music browser opens on the view its top bar names, the albums: each album (and in the
	// artists' view each artist) is a group of its own. Songs are grouped by album.
	@Test
	public void musicRowsAreGroupedByAlbumAndCheckedThroughThePage() throws Exception {
		TestMedia.addAudio("s0.mp3", "Ann", "AlbumA");
		TestMedia.addAudio("s1.mp3", "Bob", "AlbumB");
		TestMedia.addAudio("s2.mp3", "Ann", "AlbumA");
		run.page.findViewById(R.id.buttonMusic).performClick();
		assertEquals(Arrays.asList("art AlbumA/: AlbumA", "art AlbumB/: AlbumB"), groups());
		assertEquals(run.page.getString(R.string.Album),
				text(run.page.findViewById(R.id.viewMusicBrowser), R.id.TopViewByTitle));
		viewBy(R.id.TopViewByArtists);
		assertEquals(Arrays.asList("art /Ann: Ann", "art /Bob: Bob"), groups());
		viewBy(R.id.TopViewBySongs);
		assertEquals(Arrays.asList("art AlbumA/Ann: s0 s2", "art AlbumB/Bob: s1"), groups());

		View s2 = run.songRow("s2");
		ViewGroup albumA = (ViewGroup) s2.getParent();
		assertEquals(2, albumA.getChildCount());
		assertEquals("s0", ((TextView) albumA.getChildAt(0).findViewById(R.id.musicListViewTitle)).getText().toString());
		assertEquals(View.GONE, box(s2).getVisibility());

		// A long press starts the edit mode with that song checked (its box's tap: BottomBarTest).
		s2.performLongClick();
		PageRun.settle(200);
		s2 = run.songRow("s2");
		assertEquals(View.VISIBLE, box(s2).getVisibility());
		assertTrue(box(s2).isChecked());
		assertFalse(box(run.songRow("s1")).isChecked());
	}

	private boolean marked(String song) {
		return run.songRow(song).findViewById(R.id.musicListViewPlaying).getVisibility() == View.VISIBLE;
	}

	// The song playing is marked in the list: shown again after the player, as the next one starts,
	// and in its album's list.
	@Test
	public void thePlayingSongIsMarked() throws Exception {
		for (String name : new String[] { "s0.mp3", "s1.mp3" }) {
			String path = TestMedia.addAudio(name, "Ann", "First").path;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.page, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		run.tap(R.id.buttonMusic);
		run.songs();
		assertFalse(marked("s0"));
		run.songRow("s0").performClick();
		PageRun.settle(300);
		run.page.onBackPressed();
		PageRun.settle(300);
		assertTrue(marked("s0"));
		// Shown again, the top bar names the list it shows.
		assertEquals(run.page.getString(R.string.Songs), text(run.page.findViewById(R.id.viewMusicBrowser), R.id.TopViewByTitle));
		run.page.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		PageRun.settle(300);
		assertTrue(marked("s1"));
		assertFalse(marked("s0"));
		// Marked too under its album, whose rows carry other ids for the same songs.
		viewBy(R.id.TopViewByAlbums);
		PageRun.settle(500);
		run.songRow("First").performClick();
		PageRun.settle(300);
		assertTrue(marked("s1"));
		assertFalse(marked("s0"));
	}

	// The video list as the page feeds it after the list switch: a folder's rows show title and
	// duration (the library's ms as time); a long press checks a row's box, a tap on the box unchecks it.
	@Test
	public void videoRowsShowTheirDataAndBoxesThroughThePage() throws Exception {
		TestMedia.addVideo("clip0.mp4");
		TestMedia.addVideo("clip1.mp4");
		run.tap(R.id.buttonVideo);
		View page = run.page.findViewById(R.id.viewVideoBrowser);
		page.findViewById(R.id.TopButtonViewByListGrid).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.TopViewByList).performClick();
		PageRun.settle(300);
		ListView list = (ListView) page.findViewById(R.id.cllistView);
		list.getChildAt(0).performClick();
		PageRun.settle(300);

		View row1 = list.getChildAt(1);
		assertEquals("clip1", ((TextView) row1.findViewById(R.id.clListViewTitle)).getText().toString());
		assertEquals("0:10", ((TextView) row1.findViewById(R.id.clListViewDuration)).getText().toString());
		row1.performLongClick();
		PageRun.settle(200);
		CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.clListViewCheckBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());
		box.performClick();
		PageRun.settle(200);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.clListViewCheckBox)).isChecked());
	}
}
