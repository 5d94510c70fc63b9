package com.torletro.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.DmsPeer;
import com.torletro.huf.IHufJS;
import com.torletro.huf4android.PageRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class DmrRendererTest {
    private static final String INSTANCE = "<InstanceID>0</InstanceID>";
    private PageRun run;
    private UPnPDMRWrapper dmr;

    @Before
    public void setUp() {
        run = new PageRun(null);
        dmr = (UPnPDMRWrapper) run.js("HufUPnPDMRPlugin");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private String startDMR() throws Exception {
        dmr.callNativeUPnPMethod("startDMR", "[\"Test Renderer\", \"cb\"]");
        JSONObject start = new JSONObject(run.take(null, "DMR Start")[2]);
        assertEquals("Success", start.getString("Status"));
        return start.getString("Location");
    }

    // Job 1: found by M-SEARCH, description, SetAVTransportURI and Play reach the page, the page's
    // PLAYING comes back, 701, volume, and "uninit" says byebye.
    @Test
    public void rendererDrivenFromLoopback() throws Exception {
        assertEquals("Stopped", dmr.callNativeUPnPMethod("getDMRStatus", "[]"));
        String location = startDMR();
        assertEquals("Started", dmr.callNativeUPnPMethod("getDMRStatus", "[]"));
        int port = new URL(location).getPort();

        String found = UPnPPeer.mSearch("urn:schemas-upnp-org:device:MediaRenderer:1", location);
        String uuid = found.replaceAll("(?s).*USN: (uuid:[^:\\r]+).*", "$1");
        String description = UPnPPeer.http(port, "GET / HTTP/1.1", null);
        assertTrue(description.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
        assertTrue(description.contains("<friendlyName>Test Renderer</friendlyName>"));
        assertTrue(description.contains("<UDN>" + uuid + "</UDN>"));
        assertTrue(UPnPPeer.http(port, "GET /MediaRenderer_AVTransport/scpd.xml HTTP/1.1", null).contains("<name>SetAVTransportURI</name>"));

        String noMedia = UPnPPeer.soap(port, "AVTransport", "Play", INSTANCE + "<Speed>1</Speed>");
        assertTrue(noMedia.startsWith("HTTP/1.1 500"));
        assertTrue(noMedia.contains("<errorCode>701</errorCode>"));

        String meta = "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;A &amp;amp; B&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
        assertTrue(UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE
                + "<CurrentURI>http://127.0.0.1:9/v.mp4?a=1&amp;b=2</CurrentURI><CurrentURIMetaData>" + meta + "</CurrentURIMetaData>")
                .startsWith("HTTP/1.1 200"));
        String[] set = run.take(null, "SetAVTransportURI");
        assertEquals(IHufJS.JSCallbackForUI, set[0]);
        assertEquals("http://127.0.0.1:9/v.mp4?a=1&b=2", new JSONObject(set[2]).getString("CurrentURI"));
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetMediaInfo", INSTANCE).contains("<CurrentURI>http://127.0.0.1:9/v.mp4?a=1&amp;b=2</CurrentURI>"));
        assertTrue(UPnPPeer.soap(port, "AVTransport", "Play", INSTANCE + "<Speed>1</Speed>").startsWith("HTTP/1.1 200"));
        assertEquals("1", new JSONObject(run.take(null, "Play")[2]).getString("Speed"));
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).contains("<CurrentTransportState>STOPPED</CurrentTransportState>"));

        assertEquals("true", dmr.callNativeUPnPMethod("updateTransportState", "[\"PLAYING\"]"));
        dmr.callNativeUPnPMethod("updatePosition", "[\"0:00:07\", \"0:01:00\"]");
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetTransportInfo", INSTANCE).contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
        assertTrue(UPnPPeer.soap(port, "AVTransport", "GetPositionInfo", INSTANCE).contains("<TrackDuration>0:01:00</TrackDuration>"));

        String setVolume = UPnPPeer.soap(port, "RenderingControl", "SetVolume", INSTANCE + "<Channel>Master</Channel><DesiredVolume>30</DesiredVolume>");
        assertTrue(setVolume.startsWith("HTTP/1.1 200"));
        assertEquals("30", new JSONObject(run.take(null, "SetVolume")[2]).getString("DesiredVolume"));
        assertTrue(UPnPPeer.soap(port, "RenderingControl", "GetVolume", INSTANCE + "<Channel>Master</Channel>").contains("<CurrentVolume>30</CurrentVolume>"));

        try (MulticastSocket group = UPnPPeer.ssdpGroup()) {
            dmr.callNativeUPnPMethod("uninit", "[]");
            UPnPPeer.receive(group, "NTS: ssdp:byebye", "USN: " + uuid + "::urn:schemas-upnp-org:device:MediaRenderer:1");
        }
        assertEquals("{\"Status\":\"Success\"}", run.take(null, "DMR Stop")[2]);
        assertEquals("Stopped", dmr.callNativeUPnPMethod("getDMRStatus", "[]"));
        try {
            new Socket("127.0.0.1", port).close();
            fail("the renderer still listens");
        } catch (ConnectException expected) {
        }
    }

    // Transitions and arguments the services refuse, each with its table's code.
    @Test
    public void faultsOfTheServices() throws Exception {
        int port = new URL(startDMR()).getPort();
        UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE + "<CurrentURI>http://127.0.0.1:9/a.mp3</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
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
            assertTrue(f[2] + ": " + reply, reply.contains("<errorCode>" + f[0] + "</errorCode>"));
        }
        assertTrue(UPnPPeer.soap(port, "ConnectionManager", "GetProtocolInfo", "").contains("<Sink>rtsp-rtp-udp:*:audio/aac:"));
        assertEquals("false", dmr.callNativeUPnPMethod("updateTransportState", "[\"RUNNING\"]"));
        assertEquals(null, dmr.callNativeUPnPMethod("noSuchMethod", "[]"));
    }

    // The page's reports are evented to a subscriber as LastChange.
    @Test
    public void pageReportsEventedAsLastChange() throws Exception {
        int port = new URL(startDMR()).getPort();
        try (ServerSocket peer = new ServerSocket(0)) {
            peer.setSoTimeout(10000);
            String sub = UPnPPeer.http(port, "SUBSCRIBE /MediaRenderer_AVTransport/event HTTP/1.1\r\nCALLBACK: <http://127.0.0.1:"
                    + peer.getLocalPort() + "/ev>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800", null);
            assertTrue(sub, sub.startsWith("HTTP/1.1 200") && sub.contains("SID: uuid:"));
            String initial = DmsPeer.serveOne(peer);
            assertTrue(initial, initial.startsWith("NOTIFY /ev HTTP/1.1") && initial.contains("&lt;TransportState val=&quot;NO_MEDIA_PRESENT&quot;"));

            UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", INSTANCE + "<CurrentURI>http://127.0.0.1:9/a.mp3</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
            assertTrue(DmsPeer.serveOne(peer).contains("&lt;TransportState val=&quot;STOPPED&quot;"));
            dmr.callNativeUPnPMethod("updateTransportState", "[\"PLAYING\"]");
            String playing = DmsPeer.serveOne(peer);
            assertTrue(playing, playing.contains("&lt;TransportState val=&quot;PLAYING&quot;")
                    && playing.contains("&lt;CurrentTransportActions val=&quot;Pause,Stop,Seek&quot;"));
        }
    }
}
