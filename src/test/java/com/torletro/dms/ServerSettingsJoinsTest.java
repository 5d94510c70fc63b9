package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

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

/**
 * The media server's access question and the settings page's Clear list and
 * row taps, from the settings page's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsJoinsTest {
    private PageRun run;

    @Before
    public void setUp() throws Exception {
        run = new PageRun(null);
        DmsPeer.openSettings(run);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private String dms(String fn, String args) {
        return ((UPnPDMSWrapper) run.js("HufUPnPDMSPlugin")).callNativeUPnPMethod(fn, args);
    }

    // Job 17: the first Browse of an unknown device asks the user; Allow lets it through, and the
    // device (its MAC in any case) is let in without asking from then on. Clear list forgets it:
    // it is asked again, and Deny answers 501.
    @Test
    public void accessQuestionAndClearList() throws Exception {
        int port = new URL(DmsPeer.click(run, R.id.checkBoxDMSSettingEnable, DmsPeer.DMS_CALLBACK, "DMS Start").getString("Location")).getPort();
        assertEquals(200, DmsPeer.asked(port, "AA:BB:CC:00:00:01", 1).status);
        assertEquals(200, DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("0", "BrowseMetadata"),
                "MacAddress: aa:bb:cc:00:00:01").status);

        run.page.findViewById(R.id.DMSSettingPageClearListButton).performClick();
        assertTrue(DmsPeer.asked(port, "AA:BB:CC:00:00:01", 0).text().contains("<errorCode>501</errorCode><errorDescription>Access Denied</errorDescription>"));
    }

    // A row tap does what its check box does, with the state flipped.
    @Test
    public void rowTapsFlipTheirSettings() throws Exception {
        run.page.findViewById(R.id.DMSSettingPageEnableButton).performClick();
        assertEquals("Success", new JSONObject(run.take(DmsPeer.DMS_CALLBACK, "DMS Start")[2]).getString("Status"));
        PageRun.idle();
        assertTrue(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingEnable)).isChecked());
        run.page.findViewById(R.id.DMSSettingPageMusicButton).performClick();
        assertEquals("false", dms("getShareAudio", "[true]"));
        run.page.findViewById(R.id.DMSSettingPageRendererButton).performClick();
        assertEquals("Success", new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "DMR Start")[2]).getString("Status"));
        PageRun.idle();
        assertTrue(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingRendererEnable)).isChecked());
    }
}
