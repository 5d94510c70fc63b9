package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.VideoBrowserController;
import com.torletro.powerdvd.HPP130219_01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: the list browsers: video rows (CLListView) and music rows grouped by album (ListView).
 */
@RunWith(RobolectricTestRunner.class)
public class ListBrowserTest {

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

	@Test
	public void videoRowsShowDataAndReportClicksAndChecks() throws Exception {
		VideoBrowserController ctl = (VideoBrowserController) run.js("HUFVIDEOBROWSERCONTROLLER");
		run.show("VideoBrowser");
		ctl.setBrowserType("list");
		ctl.setType("video_file");
		ctl.reloadBrowser("3", "false");
		for (int i = 0; i < 2; i++)
			ctl.addData(i == 1, "", "clip" + i, "", "", "video_file", 0, "/v" + i + ".mp4", "00:01:0" + i,
					"1048576", "0", "0", "0", "0", "0");
		ctl.showTextView(null, null); // the page ends the "preparing" text: the list shows
		PageRun.settle(500);

		// the first two of three arrived: the list asks the page for the rest
		assertTrue(RecordingWebView.calls().contains("huf.VideoBrowserController.endOfDataHandler(\"2\",\"3\")"));
		ListView list = (ListView) ctl.getRootView().findViewById(R.id.cllistView);
		assertEquals(3, list.getChildCount());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.clListViewTitle).getVisibility());
		View row1 = list.getChildAt(1);
		assertEquals("clip1", ((TextView) row1.findViewById(R.id.clListViewTitle)).getText().toString());
		assertEquals("00:01:01", ((TextView) row1.findViewById(R.id.clListViewDuration)).getText().toString());
		row1.performClick();
		assertTrue(RecordingWebView.calls().contains("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"false\")"));

		ctl.toggleEditMode("true");
		ctl.setCheckedData("1", "true");
		PageRun.settle(200);
		CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.clListViewCheckBox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());
		box.performClick();
		assertTrue(RecordingWebView.calls().contains("huf.VideoBrowserController.onClickedItemByIndex(\"1\",\"true\")"));
	}

	@Test
	public void musicRowsAreGroupedByAlbum() throws Exception {
		MusicBrowserController ctl = (MusicBrowserController) run.js("HUFMUSICBROWSERCONTROLLER");
		run.show("MusicBrowser");
		// the page sets the list first, then the content type
		ctl.setBrowserType("list");
		ctl.setType("music_file");
		ctl.setTotalDataLength(3);
		ctl.reloadBrowser("3", "false");
		ctl.addData(false, "", "song0", "AlbumA", "ArtistA", "music_file", 0, "/a0.mp3", "", "", "", "", "", "", "");
		ctl.addData(false, "", "song1", "AlbumB", "ArtistB", "music_file", 0, "/b1.mp3", "", "", "", "", "", "", "");
		ctl.addData(true, "", "song2", "AlbumA", "ArtistA", "music_file", 0, "/a2.mp3", "", "", "", "", "", "", "");
		ctl.setOnPlaying("2", "AlbumA");
		ctl.showTextView(null, null);
		PageRun.settle(500);

		ListView list = (ListView) ctl.getRootView().findViewById(R.id.music_listView);
		ViewGroup albumA = (ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists);
		assertEquals(2, albumA.getChildCount());
		View song2 = albumA.getChildAt(1);
		assertEquals("song2", ((TextView) song2.findViewById(R.id.musicListViewTitle)).getText().toString());
		assertEquals(View.VISIBLE, song2.findViewById(R.id.musicListViewPlaying).getVisibility());
		song2.performClick();
		assertTrue(RecordingWebView.calls().contains("huf.MusicBrowserController.onClickedItemByIndex(\"2\",\"false\")"));

		ctl.toggleEditMode("true");
		ctl.setCheckedData("2", "true");
		PageRun.settle(200);
		albumA = (ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists);
		CheckBox box = (CheckBox) albumA.getChildAt(1).findViewById(R.id.musicListViewCheckBox);
		assertTrue(box.isChecked());
		box.performClick();
		assertTrue(RecordingWebView.calls().contains("huf.MusicBrowserController.onClickedItemByIndex(\"2\",\"true\")"));
	}
}
