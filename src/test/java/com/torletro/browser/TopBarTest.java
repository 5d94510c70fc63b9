package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.layout.PhotoBrowserController;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3: the top bar of the photo page: its popups and buttons report to the page's controller.
 */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
	private static final String CTL = "huf.PhotoBrowserController";

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

	/** Opens a popup from its top-bar button and clicks an item of it. */
	private static void choose(View root, int button, int item) {
		// the bar's buttons stay locked one second after a choice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		root.findViewById(button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void popupsAndButtonsReportToThePage() throws Exception {
		PhotoBrowserController ctl = (PhotoBrowserController) run.js("HUFPHOTOBROWSERCONTROLLER");
		run.show("PhotoBrowser");
		RecordingWebView.urls.clear();
		ctl.resetTopBar();
		ctl.setTitle("<b>Camera</b> roll");
		View root = ctl.getRootView();
		assertEquals("Camera roll", ((TextView) root.findViewById(R.id.TopTextViewTitle)).getText().toString());
		assertEquals(run.page.getString(R.string.Photo), ((TextView) root.findViewById(R.id.TopTextViewModuleName)).getText().toString());

		choose(root, R.id.TopButtonModule, R.id.TopButtonModuleMusic);
		choose(root, R.id.TopButtonViewBy, R.id.TopViewByDate);
		choose(root, R.id.TopButtonSelection, R.id.TopSelectionHome);
		// on Home the view-by popup offers the media server's choices
		choose(root, R.id.TopButtonViewBy, R.id.TopViewByFolder);
		choose(root, R.id.TopButtonViewByListGrid, R.id.TopViewByList);
		choose(root, R.id.TopImageButtonOverFlow, R.id.ToolBtn);
		root.findViewById(R.id.TopImageButtonPlaylist).performClick();
		root.findViewById(R.id.TopBackButton).performClick();
		root.findViewById(R.id.TopImageButtonHomePage).performClick();
		root.findViewById(R.id.TopImageButtonRefresh).performClick();

		assertEquals(java.util.Arrays.asList(
				CTL + ".moduleSelected(\"Music\")",
				CTL + ".viewBySelected(\"Date\")",
				CTL + ".drawViewSelected(\"home\")",
				CTL + ".viewBySelected(\"remoteFolder\")",
				CTL + ".viewByListGridSelected(\"list\")",
				CTL + ".onMenu()",
				CTL + ".drawViewSelected(\"playlist\")",
				CTL + ".backBtnClicked()",
				CTL + ".homeBtnClicked()",
				CTL + ".refreshBtnClicked()"), RecordingWebView.calls(CTL));
		assertEquals(run.page.getString(R.string.List_view), ((TextView) root.findViewById(R.id.TopViewByListGridTitle)).getText().toString());
		assertEquals(run.page.getString(R.string.Playlists), ((TextView) root.findViewById(R.id.TopSelectionTitle)).getText().toString());

		// the page hides a top-bar element by its dom name
		ctl.setDomVisibility("this.doms.topRefreshBtn", false);
		assertEquals(View.GONE, root.findViewById(R.id.TopImageButtonRefresh).getVisibility());
	}
}
