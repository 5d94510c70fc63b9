/*
 * Puts the media server's access question on screen by sending a Browse request from a background
 * thread, then presses Back on the dialog. It checks that the dialog closes and that the waiting
 * request gets a reply carrying error code 501.
 */
package com.torletro.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.torletro.dms.DmsPeer;
import com.torletro.huf4android.PageRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: HUFPALWIDGET's dialog as the page opens it for the media server's access question (whose
 * buttons ServerSettingsJoinsTest answers): it cannot be cancelled, so Back answers as its first
 * button, Deny.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private final PageRun run = new PageRun(null);

	@After
	public void tearDown() {
		run.destroy();
	}

	@Test
	public void backOnTheAccessQuestionDeniesTheDevice() throws Exception {
		int port = DmsPeer.startServer(run);
		DmsPeer.Reply[] reply = new DmsPeer.Reply[1];
		// The SOAP call blocks until the question is answered, so it runs on its own thread while
		// the test thread waits for the dialog. The one-slot array carries the reply out of the
		// lambda.
		Thread device = new Thread(() -> {
			try {
				reply[0] = DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("0", "BrowseMetadata"),
						"MacAddress: AA:BB:CC:00:00:02\r\nFriendlyName: Tablet");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		device.start();
		// The dialog is polled for at most 100 rounds of 100 ms, since it appears only after the
		// request reaches the server.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++)
			PageRun.settle(100);
		Dialog question = ShadowDialog.getLatestDialog();
		question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The ten-second bound keeps a lost reply from hanging the test; in that case reply[0]
		// stays null and the last assertion fails.
		device.join(10000);
		assertFalse(question.isShowing());
		assertTrue(reply[0].text().contains("<errorCode>501</errorCode>"));
	}
}
