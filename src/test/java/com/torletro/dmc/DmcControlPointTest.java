package com.torletro.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf.IHufJS;
import com.torletro.huf4android.PageRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmcControlPointTest {
    private static final String CB = "hufUPnPDMC.cb";
    private PageRun run;
    private UPnPDMSWrapper dms;
    private UPnPDMRWrapper dmr;
    private UPnPDMCWrapper dmc;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        TestMedia.addVideo("clip.mp4");
        run = new PageRun(null);
        dms = (UPnPDMSWrapper) run.js("HufUPnPDMSPlugin");
        dmr = (UPnPDMRWrapper) run.js("HufUPnPDMRPlugin");
        dmc = (UPnPDMCWrapper) run.js("HufUPnPDMCPlugin");
    }

    @After
    public void tearDown() {
        // MainPage's onDestroy leaves the control point alone.
        dmc.callNativeUPnPMethod("uninit", "[]");
        run.destroy();
    }

    private String dmc(String fn, String args) {
        return dmc.callNativeUPnPMethod(fn, args);
    }

    /** The control point's answer to an action, which must have succeeded. */
    private JSONObject answer(String action) throws Exception {
        JSONObject json = new JSONObject(run.take(CB, action)[2]);
        assertEquals(json.toString(), "Success", json.getString("Status"));
        return json;
    }

    /** The renderer's report of an action to the page, answered with the state the page's player reaches. */
    private JSONObject rendered(String action, String state) throws Exception {
        JSONObject args = new JSONObject(run.take(IHufJS.JSCallbackForUI, action)[2]);
        if (state != null)
            dmr.callNativeUPnPMethod("updateTransportState", "[\"" + state + "\"]");
        return args;
    }

    // Job 2: the server and the renderer are found, the server browsed, the renderer driven.
    @Test
    public void browsesServerAndDrivesRenderer() throws Exception {
        dms.callNativeUPnPMethod("startDMS", "[\"Test Server\", \"dms\"]");
        assertEquals("Success", new JSONObject(run.take(null, "DMS Start")[2]).getString("Status"));
        dms.callNativeUPnPMethod("setAutoAllow", "[true]");
        dmr.callNativeUPnPMethod("startDMR", "[\"Test Renderer\", \"dmr\"]");
        assertEquals("Success", new JSONObject(run.take(null, "DMR Start")[2]).getString("Status"));

        dmc("searchDevices", "[\"" + CB + "\"]");
        String server = null, renderer = null;
        while (server == null || renderer == null) {
            JSONObject device = new JSONObject(run.take(CB, "DeviceAdded")[2]);
            if (device.getString("DeviceType").equals("urn:schemas-upnp-org:device:MediaServer:1")) {
                assertEquals("Test Server", device.getString("FriendlyName"));
                server = device.getString("UDN");
            } else {
                assertEquals("Test Renderer", device.getString("FriendlyName"));
                renderer = device.getString("UDN");
            }
        }
        assertEquals(2, new JSONArray(dmc("getDeviceList", "[]")).length());

        dmc("browse", "[\"" + server + "\", \"0\", 0, 10, \"" + CB + "\"]");
        JSONObject root = answer("Browse");
        assertEquals("3", root.getString("TotalMatches"));
        JSONArray containers = root.getJSONArray("Items");
        assertEquals(3, containers.length());
        String video = null;
        for (int i = 0; i < containers.length(); i++) {
            assertEquals("0", containers.getJSONObject(i).getString("parentID"));
            if (containers.getJSONObject(i).getString("title").equals("Video"))
                video = containers.getJSONObject(i).getString("id");
        }
        dmc("browse", "[\"" + server + "\", \"" + video + "\", 0, 10, \"" + CB + "\"]");
        JSONObject videos = answer("Browse");
        assertEquals(video, videos.getString("ObjectID"));
        assertEquals("1", videos.getString("NumberReturned"));
        JSONObject clip = videos.getJSONArray("Items").getJSONObject(0);
        assertEquals(video, clip.getString("parentID"));
        assertTrue(clip.getString("protocolInfo").startsWith("http-get:*:video/mp4:"));

        String u = "[\"" + renderer + "\", ";
        dmc("setAVTransportURI", u + JSONObject.quote(clip.getString("url")) + ", \"\", \"" + CB + "\"]");
        answer("SetAVTransportURI");
        assertEquals(clip.getString("url"), rendered("SetAVTransportURI", null).getString("CurrentURI"));
        dmc("play", u + "\"" + CB + "\"]");
        answer("Play");
        rendered("Play", "PLAYING");
        dmc("getTransportInfo", u + "\"" + CB + "\"]");
        assertEquals("PLAYING", answer("GetTransportInfo").getString("CurrentTransportState"));
        dmc("pause", u + "\"" + CB + "\"]");
        answer("Pause");
        rendered("Pause", "PAUSED_PLAYBACK");
        dmc("seek", u + "\"0:00:30\", \"" + CB + "\"]");
        answer("Seek");
        assertEquals("0:00:30", rendered("Seek", null).getString("Target"));
        dmr.callNativeUPnPMethod("updatePosition", "[\"0:00:30\", \"0:01:00\"]");
        dmc("getPositionInfo", u + "\"" + CB + "\"]");
        JSONObject position = answer("GetPositionInfo");
        assertEquals("0:00:30", position.getString("RelTime"));
        assertEquals("0:01:00", position.getString("TrackDuration"));
        dmc("stop", u + "\"" + CB + "\"]");
        answer("Stop");
        rendered("Stop", "STOPPED");
        dmc("pause", u + "\"" + CB + "\"]");
        JSONObject refused = new JSONObject(run.take(CB, "Pause")[2]);
        assertEquals("Fail", refused.getString("Status"));
        assertEquals(701, refused.getInt("ErrorCode"));
        dmc("setVolume", u + "25, \"" + CB + "\"]");
        answer("SetVolume");
        dmc("getVolume", u + "\"" + CB + "\"]");
        assertEquals("25", answer("GetVolume").getString("CurrentVolume"));

        dmr.callNativeUPnPMethod("stopDMR", "[]");
        assertEquals(renderer, new JSONObject(run.take(CB, "DeviceRemoved")[2]).getString("UDN"));
    }
}
