package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.VideoBrowserController;
import com.torletro.powerdvd.HPP130219_01.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: the list browsers: music rows grouped by album as the page feeds them from the library,
 * and video rows (CLListView), fed here as the page should feed them once grid/list switches
 * refeed the browser (waiting for the page).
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

	@Test
	public void musicRowsAreGroupedByAlbumAndCheckedThroughThePage() throws Exception {
		TestMedia.addAudio("s0.mp3", "Ann", "AlbumA");
		TestMedia.addAudio("s1.mp3", "Bob", "AlbumB");
		TestMedia.addAudio("s2.mp3", "Ann", "AlbumA");
		run.page.findViewById(R.id.buttonMusic).performClick();
		PageRun.settle(500);

		View s2 = run.songRow("s2");
		ViewGroup albumA = (ViewGroup) s2.getParent();
		assertEquals(2, albumA.getChildCount());
		assertEquals("s0", ((TextView) albumA.getChildAt(0).findViewById(R.id.musicListViewTitle)).getText().toString());
		assertEquals(View.GONE, box(s2).getVisibility());

		// A long press starts the edit mode with the song checked; a tap on its box unchecks it.
		s2.performLongClick();
		PageRun.settle(200);
		s2 = run.songRow("s2");
		assertEquals(View.VISIBLE, box(s2).getVisibility());
		assertTrue(box(s2).isChecked());
		assertFalse(box(run.songRow("s1")).isChecked());
		box(s2).performClick();
		PageRun.settle(200);
		assertFalse(box(run.songRow("s2")).isChecked());
	}

	@Test
	public void videoRowsShowDataAndReportClicksAndChecks() throws Exception {
		VideoBrowserController ctl = (VideoBrowserController) run.js("HUFVIDEOBROWSERCONTROLLER");
		run.page.findViewById(R.id.buttonVideo).performClick();
		PageRun.settle(300);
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
}
