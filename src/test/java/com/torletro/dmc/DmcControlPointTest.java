package com.torletro.dmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dms.DmsPeer;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DmcControlPointTest {
    private static final String DMC_CALLBACK = "huf.pal.onControlPoint";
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

    /** The song played to the app's own renderer from the music browser's bottom bar. */
    private void playToOwnRenderer() throws Exception {
        DmsPeer.openSettings(run);
        DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start");
        run.page.onBackPressed();
        run.page.onBackPressed();
        run.page.findViewById(R.id.buttonMusic).performClick();
        run.songs();
        PageRun.settle(400);
        ViewGroup browser = (ViewGroup) run.page.findViewById(R.id.RootMusicBrowser);
        run.songRow("song").performLongClick();
        assertEquals(MEDIA_RENDERER, new JSONObject(run.take(DMC_CALLBACK, "DeviceAdded")[2]).getString("DeviceType"));

        ((ViewGroup) browser.findViewById(R.id.layout_bottombar)).getChildAt(0).findViewById(R.id.btn_playto).performClick();
        ListView renderers = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.itemlist);
        assertEquals(1, renderers.getAdapter().getCount());
        renderers.performItemClick(null, 0, 0);
    }

    // Jobs 14, 19, 20: the app's own renderer (started in its settings) is found when the music
    // browser's edit mode opens; a long-tapped song is played to it from the bottom bar: the renderer
    // is handed the server's local play-to URL, served while only the HTTP side runs, and plays it
    // once it has the URL; the play-to page's volume bar sets its volume, its back button stops it.
    @Test
    public void playsASongToARendererFromTheBrowser() throws Exception {
        playToOwnRenderer();

        JSONObject sent = new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "SetAVTransportURI")[2]);
        String uri = sent.getString("CurrentURI");
        // With the song's class and title as DIDL-Lite, which the music player shows.
        assertTrue(sent.getString("CurrentURIMetaData").contains("<upnp:class>object.item.audioItem.musicTrack</upnp:class>"));
        assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:\\d+/Music/" + song.id + "\\.mp3\\?lpt=1"));
        int port = new java.net.URL(uri).getPort();
        UPnPDMSWrapper dms = (UPnPDMSWrapper) run.js("HufUPnPDMSPlugin");
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertArrayEquals(Files.readAllBytes(new File(song.path).toPath()), DmsPeer.http(port, "GET " + uri.substring(uri.indexOf("/Music")) + " HTTP/1.1\r\nHOST: 127.0.0.1", null).body);
        assertEquals(500, DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        assertEquals("Success", new JSONObject(run.take(DMC_CALLBACK, "Play")[2]).getString("Status"));
        AudioPlayer player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        assertEquals(uri, player.getPlayingUri());
        assertTrue(player.isPlaying());
        assertEquals("song", ((TextView) run.page.findViewById(R.id.viewMusicPlayer).findViewById(R.id.textViewTitle)).getText().toString());

        View playTo = run.page.findViewById(R.id.RootVideoPlayerDMR);
        playTo.findViewById(R.id.ImageButtonVolume).performClick();
        SeekBar volume = (SeekBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.seekBarVolume);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 25, true);
        assertEquals("25", new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "SetVolume")[2]).getString("DesiredVolume"));
        playTo.findViewById(R.id.TopBackButton).performClick();
        run.take(DmsPeer.DMR_CALLBACK, "Stop");
        assertTrue(player.isStopped());
    }

    // Without a network the media server's HTTP side answers that it cannot start:
    // nothing is sent to the renderer (not even once the server's start is answered), the failure is told.
    @Test
    public void playToWithoutANetworkSendsNothing() throws Exception {
        playToOwnRenderer();
        run.page.AddJSFunction(DmsPeer.DMS_CALLBACK, new String[] { "HTTP Server Start", "{\"Status\":\"Fail\",\"Reason\":\"No available network interface\"}" });
        PageRun.settle(1000);
        assertEquals("No available network interface", ShadowToast.getTextOfLatestToast());
        assertFalse(RecordingWebView.calls().stream().anyMatch(c -> c.contains("SetAVTransportURI")));
    }
}
