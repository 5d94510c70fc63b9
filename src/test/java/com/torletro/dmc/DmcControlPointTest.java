package com.torletro.dmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dms.DmsPeer;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DmcControlPointTest {
    private static final String DMC_CALLBACK = "huf.pal.onControlPoint";
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private PageRun run;
    private TestMedia.Item song;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        song = TestMedia.addAudio("song.mp3", "Artist", "Album");
        // Robolectric's player knows no stream: each plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        // MainPage's onDestroy leaves the control point alone.
        ((UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
        run.destroy();
    }

    /** The next n devices the page was told of: UDN by device type. */
    private Map<String, String> found(int n) throws Exception {
        Map<String, String> devices = new HashMap<String, String>();
        while (devices.size() < n) {
            JSONObject device = new JSONObject(run.take(DMC_CALLBACK, "DeviceAdded")[2]);
            devices.put(device.getString("DeviceType"), device.getString("UDN"));
        }
        return devices;
    }

    private JSONObject answer(String action) throws Exception {
        JSONObject json = new JSONObject(run.take(DMC_CALLBACK, action)[2]);
        assertEquals(json.toString(), "Success", json.getString("Status"));
        return json;
    }

    // Jobs 14, 19: the app's own renderer (started in its settings) is found when the music browser's
    // edit mode opens; a long-tapped song is played to it from the bottom bar: the renderer is handed
    // the server's local play-to URL, served while only the HTTP side runs.
    @Test
    public void playsASongToARendererFromTheBrowser() throws Exception {
        DmsPeer.openSettings(run);
        DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start");
        run.page.onBackPressed();
        run.page.onBackPressed();
        run.page.findViewById(R.id.buttonMusic).performClick();
        PageRun.settle(400);
        ViewGroup browser = (ViewGroup) run.page.findViewById(R.id.RootMusicBrowser);
        ListView list = (ListView) browser.findViewById(R.id.music_listView);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists)).getChildAt(0).performLongClick();
        assertTrue(found(1).containsKey(MEDIA_RENDERER));

        ((ViewGroup) browser.findViewById(R.id.layout_bottombar)).getChildAt(0).findViewById(R.id.btn_playto).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView renderers = (ListView) popup.getContentView().findViewById(R.id.itemlist);
        assertEquals(1, renderers.getAdapter().getCount());
        renderers.performItemClick(null, 0, 0);

        String uri = new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "SetAVTransportURI")[2]).getString("CurrentURI");
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:\\d+/Music/" + song.id + "\\.mp3\\?lpt=1"));
        int port = new java.net.URL(uri).getPort();
        UPnPDMSWrapper dms = (UPnPDMSWrapper) run.js("HufUPnPDMSPlugin");
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertArrayEquals(Files.readAllBytes(new File(song.path).toPath()), DmsPeer.http(port, "GET " + uri.substring(uri.indexOf("/Music")) + " HTTP/1.1\r\nHOST: 127.0.0.1", null).body);
        assertEquals(500, DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        // The page sends Play with SetAVTransportURI at once, and it may arrive first (701: the
        // page's ordering waits for issue 13); the play-to page's play button, pressed here, plays.
        run.take(DMC_CALLBACK, "Play");
        View playTo = run.page.findViewById(R.id.RootVideoPlayerDMR);
        playTo.findViewById(R.id.ImageButtonPlay).performClick();
        assertEquals("Success", new JSONObject(run.take(DMC_CALLBACK, "Play")[2]).getString("Status"));
        AudioPlayer player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        assertEquals(uri, player.getPlayingUri());
        assertTrue(player.isPlaying());

        // Its pause button, then its back button (stop); pause is then refused.
        playTo.findViewById(R.id.ImageButtonPause).performClick();
        run.take(DmsPeer.DMR_CALLBACK, "Pause");
        assertTrue(player.isPaused());
        playTo.findViewById(R.id.TopBackButton).performClick();
        run.take(DmsPeer.DMR_CALLBACK, "Stop");
        assertTrue(player.isStopped());
        playTo.findViewById(R.id.ImageButtonPause).performClick();
        assertEquals("Success", new JSONObject(run.take(DMC_CALLBACK, "Pause")[2]).getString("Status"));
        JSONObject refused = new JSONObject(run.take(DMC_CALLBACK, "Pause")[2]);
        assertEquals("Fail", refused.getString("Status"));
        assertEquals(701, refused.getInt("ErrorCode"));
    }

    // Job 19, what the page doesn't reach yet (issue 13): a server browsed (the page ignores servers
    // and answers); a renderer's seek, volume and position (the play-to page's time bar sends a
    // fraction, its volume bar stays hidden, it asks for no position).
    @Test
    public void browsesAServerSeeksAndSetsVolume() throws Exception {
        TestMedia.addVideo("clip.mp4");
        UPnPDMCWrapper dmc = (UPnPDMCWrapper) run.js("HufUPnPDMCPlugin");
        DmsPeer.startServer(run);
        DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start");
        // Nor does it ask the user about an unknown client.
        ((UPnPDMSWrapper) run.js("HufUPnPDMSPlugin")).callNativeUPnPMethod("setAutoAllow", "[true]");
        dmc.callNativeUPnPMethod("searchDevices", "[\"" + DMC_CALLBACK + "\"]");
        Map<String, String> devices = found(2);
        dmc.callNativeUPnPMethod("browse", "[\"" + devices.get(MEDIA_SERVER) + "\", \"3\", 0, 10, \"" + DMC_CALLBACK + "\"]");
        JSONObject videos = answer("Browse");
        assertEquals("1", videos.getString("NumberReturned"));
        JSONObject clip = videos.getJSONArray("Items").getJSONObject(0);
        assertEquals("3", clip.getString("parentID"));
        assertTrue(clip.getString("protocolInfo").startsWith("http-get:*:video/mp4:"));

        String u = "[\"" + devices.get(MEDIA_RENDERER) + "\", ";
        dmc.callNativeUPnPMethod("setAVTransportURI", u + JSONObject.quote(clip.getString("url")) + ", \"\", \"" + DMC_CALLBACK + "\"]");
        answer("SetAVTransportURI");
        dmc.callNativeUPnPMethod("seek", u + "\"0:00:30\", \"" + DMC_CALLBACK + "\"]");
        answer("Seek");
        assertEquals("0:00:30", new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "Seek")[2]).getString("Target"));
        dmc.callNativeUPnPMethod("setVolume", u + "25, \"" + DMC_CALLBACK + "\"]");
        answer("SetVolume");
        dmc.callNativeUPnPMethod("getVolume", u + "\"" + DMC_CALLBACK + "\"]");
        assertEquals("25", answer("GetVolume").getString("CurrentVolume"));
        dmc.callNativeUPnPMethod("getPositionInfo", u + "\"" + DMC_CALLBACK + "\"]");
        assertEquals(clip.getString("url"), answer("GetPositionInfo").getString("TrackURI"));
    }
}
