package com.torletro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: the dialogs of widget/: the page's dialog through HUFPALWIDGET (no page handler opens it
 * yet: issue 13/14), PopupDialog's text input, and the loading, progress and select dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

	@Test
	public void pageDialogAnswersWithTheButtonIndex() throws Exception {
		Widget widget = (Widget) shadowOf(run.webView()).getJavascriptInterface("HUFPALWIDGET");
		widget.showDialog("Delete", "Delete it?<br/>Sure", "false", "[{\"text\":\"Yes\"},{\"text\":\"No\"}]", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(widget.isVisible());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Delete it?\nSure", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.layoutButtons);
		assertEquals("No", ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());

		// a dialog that cannot be cancelled answers the back key as its first button
		widget.showDialog("Note", "Done", "true", "[{\"text\":\"OK\"}]", false);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("huf.pal.onDlgJAVACallback(\"1\")", "huf.pal.onDlgJAVACallback(\"0\")"), RecordingWebView.calls("huf.pal.onDlg"));
	}

	@Test
	public void popupDialogSendsItsTextOnBack() throws Exception {
		PopupDialog dialog = new PopupDialog.Builder(run.page).setTitle("Name").create();
		dialog.setActivity(run.page);
		dialog.setPopView(true);
		EditText edit = new EditText(run.page);
		edit.setText("My list");
		((LinearLayout) dialog.findViewById(R.id.linearLayoutEditText)).addView(edit);
		dialog.show();
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("huf.pal.onDlgCancelCallback(\"My list\")"), RecordingWebView.calls("huf.pal.onDlg"));
	}

	@Test
	public void loadingProgressAndSelectDialogsShowAndReport() throws Exception {
		LoadingDialog loading = new LoadingDialog.Builder(run.page).create();
		loading.show();
		assertTrue(loading.isShowing());
		loading.onBackPressed();
		assertFalse(loading.isShowing());

		final List<Integer> progress = new ArrayList<Integer>();
		ProgressControlDialog progressDialog = new ProgressControlDialog.Builder(run.page).setTitle("Brightness")
				.setProgressMax(100).setProgress(30).setProgressText("30 %")
				.setSeekBar(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar s, int p, boolean fromUser) { progress.add(p); }
					public void onStartTrackingTouch(SeekBar s) {}
					public void onStopTrackingTouch(SeekBar s) {}
				}).create();
		progressDialog.show();
		SeekBar bar = (SeekBar) progressDialog.findViewById(R.id.progressControlBar);
		assertEquals(30, bar.getProgress());
		bar.setProgress(55);
		assertEquals(Arrays.asList(55), progress);
		assertEquals("55 %", ((TextView) progressDialog.findViewById(R.id.progressValue)).getText().toString());

		final List<Integer> picked = new ArrayList<Integer>();
		SelectControlDialog select = new SelectControlDialog.Builder(run.page).setTitle("Audio")
				.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
				.setSingleChoiceItems(new String[] { "English", "French" }, new ArrayList<Integer>(Arrays.asList(1)),
						new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> p, View v, int position, long id) { picked.add(position); }
						})
				.setCancelButton("Close", null).create();
		select.show();
		ListView list = (ListView) select.findViewById(R.id.selectListView);
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(Arrays.asList(0), picked);
		assertEquals("Close", ((TextView) select.findViewById(R.id.selectCloseButton)).getText().toString());
	}
}
