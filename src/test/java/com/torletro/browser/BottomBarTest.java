package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torletro.layout.VideoBrowserController;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 4: the bottom bar of the video page in each style, its buttons and its device list popup.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {
	private static final String CTL = "huf.VideoBrowserController";

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

	private static View showBar(VideoBrowserController ctl, String style) throws InterruptedException {
		ctl.setBottomBarStyle(style);
		ctl.showHideBottomBar("true");
		ViewGroup container = (ViewGroup) ctl.getRootView().findViewById(R.id.layout_bottombar);
		assertEquals(1, container.getChildCount());
		return container.getChildAt(0);
	}

	@Test
	public void eachStyleShowsItsButtonsAndTheDeviceListReportsARow() throws Exception {
		VideoBrowserController ctl = (VideoBrowserController) run.js("HUFVIDEOBROWSERCONTROLLER");
		run.show("VideoBrowser");
		RecordingWebView.urls.clear();

		View bar = showBar(ctl, "");
		bar.findViewById(R.id.btn_add_to).performClick();
		bar.findViewById(R.id.btn_shareto).performClick();
		bar = showBar(ctl, "BottomBarPlaylist");
		assertNull(bar.findViewById(R.id.btn_playto));
		bar.findViewById(R.id.btn_rename).performClick();
		bar = showBar(ctl, "BottomBarPlaylistMulti");
		assertNull(bar.findViewById(R.id.btn_rename));
		bar.findViewById(R.id.btn_delete).performClick();
		bar = showBar(ctl, "BottomBarDMS");
		assertNull(bar.findViewById(R.id.btn_delete));
		bar.findViewById(R.id.btn_saveto).performClick();
		bar.findViewById(R.id.btn_playto).performClick();
		assertEquals(java.util.Arrays.asList(
				CTL + ".onBottomBarItemClickListener(\"addPL\")",
				CTL + ".onBottomBarItemClickListener(\"shareTo\")",
				CTL + ".onBottomBarItemClickListener(\"renamePL\")",
				CTL + ".onBottomBarItemClickListener(\"delete\")",
				CTL + ".onBottomBarItemClickListener(\"saveTo\")",
				CTL + ".onBottomBarItemClickListener(\"playTo\")"), RecordingWebView.calls(CTL));

		// the page lists the renderers above the clicked "play to" button
		ctl.setBottomListDataProvider("[\"TV\",\"Laptop\"]");
		ctl.showHideBottomListPopup("true");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.itemlist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Laptop", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertTrue(RecordingWebView.calls().contains(CTL + ".onBottomListViewClickListener(\"1\")"));
		assertTrue(!popup.isShowing() && bar.findViewById(R.id.btn_playto).isEnabled());

		ctl.showHideBottomBar("false");
		assertEquals(0, ((ViewGroup) ctl.getRootView().findViewById(R.id.layout_bottombar)).getChildCount());
	}
}
