/*
 * Runs the app's UPnP media renderer end to end under Robolectric. Each test starts the renderer
 * through the settings page, talks to it over loopback with the raw SSDP, HTTP and SOAP calls of
 * UPnPPeer, and checks what reaches the page, the local audio player, the video player activity
 * and the renderer's own answers. setUp gives every shadow media stream a 60 s duration, so
 * durations and seeks have known values, and tearDown destroys the run. Each action follows the
 * same order: send the SOAP call, then take the matching DMR callback from the run, so the page
 * has handled it before any state is read back.
 */
package com.torletro.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.DmsPeer;
import com.torletro.layout.VideoPlayerController;
import com.torletro.huf4android.PageRun;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ConnectException;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class DmrRendererTest {
    /**
     * Argument prefix for actions on instance 0; the refused-actions table swaps in instance 1 to
     * get 718.
     */
    private static final String INSTANCE = "<InstanceID>0</InstanceID>";
    /**
     * Searched for by M-SEARCH, checked in the description and matched in the byebye's USN.
     */
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Created fresh in each setUp; gives access to the page, its script objects and its callbacks.
     */
    private PageRun run;
    /**
     * The renderer plugin as the page's script sees it, used to call native methods such as
     * getDMRStatus directly.
     */
    private UPnPDMRWrapper dmr;

    @Before
    public void setUp() {
        // Robolectric's player knows no stream: each plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        run = new PageRun(null);
        // Looks the plugin up by its script name; the cast fails at once if that name is bound to
        // another type.
        dmr = (UPnPDMRWrapper) run.js("HufUPnPDMRPlugin");
    }

    @After
    public void tearDown() {
        // Destroyed after each test so the next setUp starts from a new run.
        run.destroy();
    }

    /** The renderer started in its settings, as a user starts it; its location. */
    private String startRenderer() throws Exception {
        // The settings page must be open before its checkbox can be clicked.
        DmsPeer.openSettings(run);
        // The click waits for the "DMR Start" callback; the Location field of its JSON is the
        // description URL, whose port the tests use for every HTTP and SOAP call.
        return DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start").getString("Location");
    }

    /**
     * Asserts a 200 status and returns the reply, so a call can be wrapped inline.
     */
    private static String ok(String reply) {
        // The reply is the failure message, so any other status shows the whole response.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        return reply;
    }

    /** The next NOTIFY to the subscriber that has the text, read within 5 of them. */
    private static String notified(ServerSocket subscriber, String text) throws Exception {
        // Reads up to five NOTIFYs and skips those without the text, since a change may be
        // preceded by other events, such as the one sent on subscription.
        for (int i = 0; i < 5; i++) {
            String notify = DmsPeer.serveOne(subscriber);
            if (notify.contains(text))
                return notify;
        }
        // Reached only when five NOTIFYs in a row lacked the text.
        throw new AssertionError("no NOTIFY with " + text);
    }

    // Job 18: the renderer, started in the settings, found by M-SEARCH and described; a control
    // point's actions reach the page, which plays them with the local audio player; the states it
    // reports (the song's position too) come back in the answers and as LastChange events;
    // unchecked, it says byebye.
    @Test
    public void controlPointActionsPlayThroughThePage() throws Exception {
        String location = startRenderer();
        // The settings page shows the same location that the callback reported.
        assertEquals(location, ((TextView) run.page.findViewById(R.id.textViewDMSSettingPageMediaRendererResult)).getText().toString());
        int port = new URL(location).getPort();
        // The answer must carry both this location and the searched type, so answers from other
        // devices are skipped.
        String found = UPnPPeer.mSearch(MEDIA_RENDERER, location);
        // Keeps the uuid from the USN header, stopping at the first colon or CR: "USN:
        // uuid:x1::urn:..." gives "uuid:x1".
        String uuid = found.replaceAll("(?s).*USN: (uuid:[^:\\r]+).*", "$1");
        // The device description is served at the root path.
        String description = UPnPPeer.http(port, "GET / HTTP/1.1", null);
        assertTrue(description.contains("<deviceType>" + MEDIA_RENDERER + "</deviceType>"));
        assertTrue(description.contains("<friendlyName>Home Media</friendlyName>"));
        assertTrue(description.contains("<UDN>" + uuid + "</UDN>"));
        // The AVTransport service description lists its actions.
        assertTrue(UPnPPeer.http(port, "GET /MediaRenderer_AVTransport/scpd.xml HTTP/1.1", null).contains("<name>SetAVTransportURI</name>"));

        // The page's audio player, read back to see what the page did with each action.
        AudioPlayer player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        // Port 0 picks a free port; the socket closes before the SSDP part, so it takes no more
        // events.
        try (ServerSocket subscriber = new ServerSocket(0)) {
            // Bounds each wait for a NOTIFY at 10 s.
            subscriber.setSoTimeout(10000);
            // The callback points at the local socket; the first event reports NO_MEDIA_PRESENT
            // because no URI is set yet.
            ok(UPnPPeer.http(port, "SUBSCRIBE /MediaRenderer_AVTransport/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:"
                    + subscriber.getLocalPort() + "/ev>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800", null));
            notified(subscriber, "&lt;TransportState val=&quot;NO_MEDIA_PRESENT&quot;");

            // Escaped twice: once as SOAP argument text, and once more inside the DIDL, so after
            // both decodes the title is "A & B".
            String meta = "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;A &amp;amp; B&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
            // The ampersand arrives escaped in the SOAP body and must reach the page decoded.
            ok(UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE
                    + "<CurrentURI>http://127.0.0.1:9/a.mp3?a=1&amp;b=2</CurrentURI><CurrentURIMetaData>" + meta + "</CurrentURIMetaData>"));
            // The callback's third element is a JSON string holding the arguments.
            assertEquals("http://127.0.0.1:9/a.mp3?a=1&b=2", new JSONObject(run.take(DmsPeer.DMR_CALLBACK, "SetAVTransportURI")[2]).getString("CurrentURI"));
            // GetMediaInfo escapes the ampersand again in its XML answer.
            assertTrue(UPnPPeer.soap(port, "AVTransport", "GetMediaInfo", INSTANCE).contains("<CurrentURI>http://127.0.0.1:9/a.mp3?a=1&amp;b=2</CurrentURI>"));

            ok(UPnPPeer.soap(port, "AVTransport", "Play", INSTANCE + "<Speed>1</Speed>"));
            // Taking the callback first lets the page start the player before it is checked.
            run.take(DmsPeer.DMR_CALLBACK, "Play");
            assertEquals("http://127.0.0.1:9/a.mp3?a=1&b=2", player.getPlayingUri());
            assertTrue(player.isPlaying());
            assertTrue(UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
            // LastChange carries the state, escaped inside the event, with the actions allowed
            // while playing.
            assertTrue(notified(subscriber, "&lt;TransportState val=&quot;PLAYING&quot;").contains("&lt;CurrentTransportActions val=&quot;Pause,Stop,Seek&quot;"));
            // While the song plays the page reports the player's position, which GetPositionInfo reads.
            String position = "<RelTime>0:00:00</RelTime>";
            // Polls up to 50 times at 200 ms, about 10 s, until RelTime leaves 0:00:00; the
            // starting value makes the first check pass.
            for (int i = 0; i < 50 && position.contains("<RelTime>0:00:00</RelTime>"); i++) {
                PageRun.settle(200);
                position = UPnPPeer.soap(port, "AVTransport", "GetPositionInfo", INSTANCE);
            }
            // 0:01:00 is the 60000 ms duration set in setUp.
            assertTrue(position, position.contains("<TrackDuration>0:01:00</TrackDuration>") && !position.contains("<RelTime>0:00:00</RelTime>"));
            // The music player shows the metadata's title.
            assertEquals("A & B", ((TextView) run.page.findViewById(R.id.viewMusicPlayer).findViewById(R.id.textViewTitle)).getText().toString());
            // A pause and a play on this device are reported.
            key(KeyEvent.KEYCODE_MEDIA_PAUSE);
            // A key on this device changes the state without any control point action.
            assertTrue(UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).contains("<CurrentTransportState>PAUSED_PLAYBACK</CurrentTransportState>"));
            key(KeyEvent.KEYCODE_MEDIA_PLAY);
            assertTrue(player.isPlaying());
            assertTrue(UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));

            // Pause from the control point, checked on the player and in the event.
            ok(UPnPPeer.soap(port, "AVTransport", "Pause", INSTANCE));
            run.take(DmsPeer.DMR_CALLBACK, "Pause");
            assertTrue(player.isPaused());
            notified(subscriber, "&lt;TransportState val=&quot;PAUSED_PLAYBACK&quot;");
            // REL_TIME 0:00:30 must land the player at 30000 ms.
            ok(UPnPPeer.soap(port, "AVTransport", "Seek", INSTANCE + "<Unit>REL_TIME</Unit><Target>0:00:30</Target>"));
            run.take(DmsPeer.DMR_CALLBACK, "Seek");
            assertEquals(30000, player.getCurrentPos());
            // The UPnP volume 30 of 100 reaches the audio player as 0.3 through its onVolumeChange
            // callback, and GetVolume reads 30 back.
            ok(UPnPPeer.soap(port, "RenderingControl", "SetVolume", INSTANCE + "<Channel>Master</Channel><DesiredVolume>30</DesiredVolume>"));
            run.take(DmsPeer.DMR_CALLBACK, "SetVolume");
            assertEquals("0.3", run.take("huf.pal.AudioPlayer.onVolumeChange", null)[1]);
            assertTrue(UPnPPeer.soap(port, "RenderingControl", "GetVolume", INSTANCE + "<Channel>Master</Channel>").contains("<CurrentVolume>30</CurrentVolume>"));
            // Stop ends in STOPPED on both the player and the event.
            ok(UPnPPeer.soap(port, "AVTransport", "Stop", INSTANCE));
            run.take(DmsPeer.DMR_CALLBACK, "Stop");
            assertTrue(player.isStopped());
            notified(subscriber, "&lt;TransportState val=&quot;STOPPED&quot;");
        }

        // The group is joined before unchecking, so the byebye sent at stop is not missed.
        try (MulticastSocket group = UPnPPeer.ssdpGroup()) {
            DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Stop");
            // The byebye's USN joins the uuid and the device type with "::".
            UPnPPeer.receive(group, "NTS: ssdp:byebye", "USN: " + uuid + "::" + MEDIA_RENDERER);
        }
        // The native status reads "Stopped" once the renderer is off.
        assertEquals("Stopped", dmr.callNativeUPnPMethod("getDMRStatus", "[]"));
        try {
            // A successful connect fails the test; only a refused connection shows the server
            // socket is closed.
            new Socket("127.0.0.1", port).close();
            fail("the renderer still listens");
        } catch (ConnectException expected) {
        }
    }

    private void key(int code) {
        // Sends the key-up to the page, then lets the run go idle so the page has handled it
        // before the renderer is asked.
        run.page.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        PageRun.idle();
    }

    private String transport(int port) throws Exception {
        // Reduces the answer to its state word: "...<CurrentTransportState>PLAYING</..." gives
        // "PLAYING"; without the tag the whole reply comes back and the caller's equals fails.
        return UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).replaceAll("(?s).*<CurrentTransportState>(\\w+)<.*", "$1");
    }

    // A video sent after a song plays in the video player, which the page cannot
    // reach: Pause and Stop leave it PLAYING, the song's duration is not reported for it, and it
    // stops when the player returns.
    @Test
    public void aVideoFromAControlPointStaysPlayingUntilThePlayerReturns() throws Exception {
        int port = new URL(startRenderer()).getPort();
        // A song first, without metadata, so it plays in the audio player and its duration is
        // reported.
        UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE + "<CurrentURI>http://127.0.0.1:9/a.mp3</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        UPnPPeer.soap(port, "AVTransport", "Play", INSTANCE + "<Speed>1</Speed>");
        run.take(DmsPeer.DMR_CALLBACK, "Play");
        // Gives the page 1.5 s to report the song's position.
        PageRun.settle(1500);
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetPositionInfo", INSTANCE).contains("<TrackDuration>0:01:00</TrackDuration>"));

        // The videoItem class in the metadata sends this URI to the video player instead.
        UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE + "<CurrentURI>http://127.0.0.1:9/v.mp4</CurrentURI><CurrentURIMetaData>"
                + "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;upnp:class&gt;object.item.videoItem&lt;/upnp:class&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>");
        UPnPPeer.soap(port, "AVTransport", "Play", INSTANCE + "<Speed>1</Speed>");
        run.take(DmsPeer.DMR_CALLBACK, "Play");
        // Play starts the video activity for a result; its intent is kept to answer it later.
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerController.class.getName(), started.getComponent().getClassName());
        assertEquals("PLAYING", transport(port));
        // Pause and Stop are still accepted with 200 while the video plays.
        ok(UPnPPeer.soap(port, "AVTransport", "Pause", INSTANCE));
        run.take(DmsPeer.DMR_CALLBACK, "Pause");
        ok(UPnPPeer.soap(port, "AVTransport", "Stop", INSTANCE));
        run.take(DmsPeer.DMR_CALLBACK, "Stop");
        // After 1.5 s the state is still PLAYING, so neither action reached the video.
        PageRun.settle(1500);
        assertEquals("PLAYING", transport(port));
        // The song's 0:01:00 is not carried over to the video.
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetPositionInfo", INSTANCE).contains("<TrackDuration>0:00:00</TrackDuration>"));

        // Returning a result from the video activity is what moves the renderer to STOPPED.
        shadowOf(run.page).receiveResult(started, Activity.RESULT_OK, null);
        PageRun.idle();
        assertEquals("STOPPED", transport(port));
    }

    // Transitions and arguments the services refuse, each with its table's code; a state the page
    // may not report.
    @Test
    public void refusedActionsAndReports() throws Exception {
        int port = new URL(startRenderer()).getPort();
        // A URI is set but nothing plays, so Pause below is a transition that is not available
        // (701).
        UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE + "<CurrentURI>http://127.0.0.1:9/a.mp3</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        // Each row: expected UPnP error code, service, action, arguments.
        String[][] faults = {
            {"701", "AVTransport", "Pause", INSTANCE},
            {"718", "AVTransport", "Stop", "<InstanceID>1</InstanceID>"},
            {"710", "AVTransport", "Seek", INSTANCE + "<Unit>TRACK_NR</Unit><Target>1</Target>"},
            {"711", "AVTransport", "Seek", INSTANCE + "<Unit>REL_TIME</Unit><Target>soon</Target>"},
            {"712", "AVTransport", "SetPlayMode", INSTANCE + "<NewPlayMode>SHUFFLE</NewPlayMode>"},
            {"402", "RenderingControl", "GetVolume", INSTANCE + "<Channel>LF</Channel>"},
            {"402", "RenderingControl", "SetVolume", INSTANCE + "<Channel>Master</Channel><DesiredVolume>101</DesiredVolume>"},
            {"701", "RenderingControl", "SelectPreset", INSTANCE + "<PresetName>Loud</PresetName>"},
            {"706", "ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>"},
            {"401", "AVTransport", "NoSuchAction", INSTANCE},
        };
        for (String[] f : faults) {
            String reply = UPnPPeer.soap(port, f[1], f[2], f[3]);
            // The message names the action and shows the reply when its code is wrong.
            assertTrue(f[2] + ": " + reply, reply.contains("<errorCode>" + f[0] + "</errorCode>"));
        }
        // ConnectionManager's sink list includes an RTSP AAC entry.
        assertTrue(UPnPPeer.soap(port, "ConnectionManager", "GetProtocolInfo", "").contains("<Sink>rtsp-rtp-udp:*:audio/aac:"));
        // The page may not report a state outside the transport state table; RUNNING is refused
        // with "false".
        assertEquals("false", dmr.callNativeUPnPMethod("updateTransportState", "[\"RUNNING\"]"));
    }
}
