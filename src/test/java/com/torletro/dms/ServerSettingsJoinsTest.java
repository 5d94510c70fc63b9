package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 13, item 8: the media server's access question and the settings page's Clear list and
 * row taps, from the settings page's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsJoinsTest {
    private static final String DMS_CALLBACK = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
    private PageRun run;

    @Before
    public void setUp() throws Exception {
        run = new PageRun(null);
        run.page.findViewById(R.id.imageButtonAbout).performClick();
        PageRun.settle(400);
        run.page.findViewById(R.id.AboutPageDMSSettingButton).performClick();
        PageRun.settle(400);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private String dms(String fn, String args) {
        return ((UPnPDMSWrapper) run.js("HufUPnPDMSPlugin")).callNativeUPnPMethod(fn, args);
    }

    /** A Browse from the device in a thread of its own: it waits for the user's answer. */
    private DmsPeer.Reply[] browse(int port, Thread[] client) {
        DmsPeer.Reply[] reply = new DmsPeer.Reply[1];
        client[0] = new Thread(() -> {
            try {
                reply[0] = DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("0", "BrowseMetadata"),
                        "MacAddress: AA:BB:CC:00:00:01\r\nFriendlyName: Phone");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        client[0].start();
        return reply;
    }

    /** Waits for the page's question and clicks one of its buttons (0 Deny, 1 Allow). */
    private void answer(int button) throws Exception {
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
            PageRun.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("Phone\nAA:BB:CC:00:00:01"));
        ((ViewGroup) dialog.findViewById(R.id.layoutButtons)).getChildAt(button).performClick();
        ShadowDialog.reset();
    }

    // The first Browse of an unknown device asks the user; Allow lets it through. Clear list
    // forgets the device: it is asked again, and Deny answers 501.
    @Test
    public void accessQuestionAndClearList() throws Exception {
        run.page.findViewById(R.id.checkBoxDMSSettingEnable).performClick();
        int port = new URL(new JSONObject(run.take(DMS_CALLBACK, "DMS Start")[2]).getString("Location")).getPort();
        Thread[] client = new Thread[1];
        DmsPeer.Reply[] reply = browse(port, client);
        answer(1);
        client[0].join(10000);
        assertEquals(200, reply[0].status);

        run.page.findViewById(R.id.DMSSettingPageClearListButton).performClick();
        reply = browse(port, client);
        answer(0);
        client[0].join(10000);
        assertTrue(reply[0].text().contains("<errorCode>501</errorCode>"));
    }

    // A row tap does what its check box does, with the state flipped.
    @Test
    public void rowTapsFlipTheirSettings() throws Exception {
        run.page.findViewById(R.id.DMSSettingPageEnableButton).performClick();
        assertEquals("Success", new JSONObject(run.take(DMS_CALLBACK, "DMS Start")[2]).getString("Status"));
        PageRun.idle();
        assertTrue(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingEnable)).isChecked());
        run.page.findViewById(R.id.DMSSettingPageMusicButton).performClick();
        assertEquals("false", dms("getShareAudio", "[true]"));
        run.page.findViewById(R.id.DMSSettingPageRendererButton).performClick();
        assertEquals("Success", new JSONObject(run.take("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", "DMR Start")[2]).getString("Status"));
        PageRun.idle();
        assertTrue(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingRendererEnable)).isChecked());
    }
}
