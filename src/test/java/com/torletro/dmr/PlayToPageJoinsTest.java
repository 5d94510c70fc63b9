/*
 * Drives the app's control point against a stand-alone renderer, Tv, which serves a device
 * description and SOAP actions on loopback and announces itself by SSDP NOTIFY. The test plays a
 * video from the app's own media server through the video browser's play-to button, then reads the
 * play-to page's views and the Tv's recorded state. The Tv's serving threads and the test share
 * only the volatile uri, seekTarget and playing fields and the action list, which waitFor polls.
 * setUp installs test media with one video; tearDown uninitialises the control point before
 * destroying the run.
 */
package com.torletro.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dms.DmsPeer;
import com.torletro.huf4android.PageRun;
import com.torletro.layout.VideoBrowserController;
import com.torletro.layout.VideoPlayerDMRController;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The play-to page driving a renderer through the app's control point (the app's renderer
 * reporting its player's position is in DmrRendererTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayToPageJoinsTest {
    private PageRun run;

    @Before
    public void setUp() throws Exception {
        // The media server started in the test serves this clip.
        TestMedia.install();
        TestMedia.addVideo("clip.mp4");
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        // MainPage's onDestroy leaves the control point alone.
        ((UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
        // Destroyed after the control point, so no control point work runs against a destroyed
        // page.
        run.destroy();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, then checks once more so the failure names
        // what never happened.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            PageRun.settle(100);
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * A renderer on 127.0.0.1 announced by NOTIFY: its description and the actions the page sends.
     * It takes a URI 300 ms after it is sent and refuses Play without one (701), as a real one may.
     */
    static class Tv extends Thread {
        /**
         * Used in the NOTIFY's NT and USN and in the description.
         */
        static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
        /**
         * Port 0 picks a free port; bound to loopback only, with a backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Appended by each connection's thread while the test reads it, hence a copy-on-write
         * list.
         */
        final List<String> actions = new CopyOnWriteArrayList<String>();
        /**
         * Written by serving threads and read by the test, hence volatile.
         */
        volatile String uri, seekTarget;
        volatile boolean playing;

        Tv() throws IOException {
            // The server socket is already bound by the field initialisers when the accept thread
            // starts.
            start();
        }

        public void run() {
            try {
                // Each connection gets its own thread, so the 300 ms SetAVTransportURI answer
                // holds up no other request; closing the server socket ends the loop through the
                // caught IOException.
                while (true) {
                    final Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
            }
        }

        void announce() throws IOException {
            // Sends from loopback with loopback as the multicast interface, so the datagram stays
            // on this host.
            try (MulticastSocket s = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
                s.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
                // The USN joins uuid:tv, the description's UDN, with the device type.
                byte[] msg = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nLOCATION: http://127.0.0.1:" + server.getLocalPort()
                        + "/\r\nNT: " + TYPE + "\r\nNTS: ssdp:alive\r\nUSN: uuid:tv::" + TYPE + "\r\n\r\n").getBytes("UTF-8");
                s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            }
        }

        private static String arg(String body, String name) {
            // Non-greedy, first match only, null when the tag is absent:
            // "<Target>0:01:00</Target>" gives "0:01:00".
            Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
            return m.find() ? m.group(1) : null;
        }

        private void serve(Socket s) {
            try (Socket c = s) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // Reads the head one byte at a time until the blank line; ISO-8859-1 maps each
                // byte to one char.
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                    head.write(in.read());
                String text = head.toString("ISO-8859-1");
                // Matched case-insensitively; without a Content-Length the body is empty.
                Matcher len = Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
                byte[] b = new byte[len.find() ? Integer.parseInt(len.group(1)) : 0];
                // A read may return fewer bytes than asked, so it loops until the body is full.
                for (int off = 0; off < b.length; )
                    off += in.read(b, off, b.length - off);
                String body = new String(b, "UTF-8"), status = "200 OK", out;
                // Group 1 is the service type, reused as the response's namespace; group 2 is the
                // action name.
                Matcher soap = Pattern.compile("(?i)soapaction: *\"(.*)#(\\w+)\"").matcher(text);
                if (!soap.find()) {
                    // Any request without SOAPACTION gets the description, whatever its path; it
                    // names /avt and /rcs as control URLs.
                    out = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + TYPE + "</deviceType>"
                            + "<friendlyName>Test TV</friendlyName><UDN>uuid:tv</UDN><serviceList>"
                            + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt</controlURL></service>"
                            + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rcs</controlURL></service>"
                            + "</serviceList></device></root>";
                } else {
                    String action = soap.group(2), result = "";
                    actions.add(action);
                    if (action.equals("SetAVTransportURI")) {
                        // The URI is stored only after 300 ms, before the answer is written, so a
                        // Play sent without waiting for this answer finds uri null.
                        Thread.sleep(300);
                        uri = arg(body, "CurrentURI");
                    } else if (action.equals("Play") && uri == null) {
                        // Play with no URI is refused with a 500 and UPnP error 701.
                        status = "500 Internal Server Error";
                    } else if (action.equals("Play") || action.equals("Pause")) {
                        // Play sets playing and Pause clears it; no other action changes it.
                        playing = action.equals("Play");
                    } else if (action.equals("Seek")) {
                        seekTarget = arg(body, "Target");
                    } else if (action.equals("GetPositionInfo")) {
                        // A fixed position, 30 s of 2 min, which the page shows as 25 on the seek
                        // bar.
                        result = "<Track>1</Track><TrackDuration>0:02:00</TrackDuration><RelTime>0:00:30</RelTime>";
                    } else if (action.equals("GetVolume")) {
                        // Volume 0, which the page shows with the mute icon.
                        result = "<CurrentVolume>0</CurrentVolume>";
                    }
                    // A 500 status selects the fault body; otherwise the action's response
                    // element, with any result inside it.
                    out = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + (status.startsWith("500")
                            ? "<s:Fault><detail><UPnPError><errorCode>701</errorCode><errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>"
                            : "<u:" + action + "Response xmlns:u=\"" + soap.group(1) + "\">" + result + "</u:" + action + "Response>")
                            + "</s:Body></s:Envelope>";
                }
                byte[] reply = out.getBytes("UTF-8");
                // Content-Length and Connection: close; the try closes the socket after the body.
                c.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                c.getOutputStream().write(reply);
            } catch (Exception e) {
                // A failed request is only printed; the test sees it through the waits that then
                // time out.
                e.printStackTrace();
            }
        }
    }

    // A video played to a renderer from the video browser's bottom bar: the play-to page in
    // the video layout with its titles, Play after the URI's answer, position and volume from the
    // renderer, the seek bar's fraction as a time, Pause, and no more asking once the page is left.
    // The video is a media server's (this app's own, on the Home tab), sent with its URL.
    @Test
    public void playToPageDrivesTheRenderer() throws Exception {
        // The Tv listens from construction; the finally closes its server socket, ending its
        // accept thread.
        Tv tv = new Tv();
        try {
            // The app's own media server is the video's source.
            DmsPeer.startServer(run);
            run.page.onBackPressed();
            run.page.onBackPressed();
            run.tap(R.id.buttonVideo);
            run.page.findViewById(R.id.viewVideoBrowser).findViewById(R.id.TopImageButtonHome).performClick();
            // The app's server is found by the control point before it is opened.
            run.take("huf.pal.onControlPoint", "DeviceAdded");
            PageRun.settle(500);
            run.tapFirst(R.id.viewVideoBrowser, "dms", false);
            // The server asks whether this device may browse it: Allow.
            run.take(DmsPeer.DMS_CALLBACK, "AccessNotification");
            PageRun.idle();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutButtons)).getChildAt(1).performClick();
            // All its items: the root's answer, then those of its three containers.
            for (int i = 0; i < 4; i++)
                run.take("huf.pal.onControlPoint", "Browse");
            // Gives the browser time to list the items.
            PageRun.settle(500);
            run.tapFirst(R.id.viewVideoBrowser, "video_dms_file", true);
            PageRun.settle(500);
            // Announced only after browsing; the test waits for its own DeviceAdded.
            tv.announce();
            run.take("huf.pal.onControlPoint", "DeviceAdded");
            // The play-to button sits in the first child of the browser's bottom bar.
            View bar = ((ViewGroup) ((VideoBrowserController) run.js("HUFVIDEOBROWSERCONTROLLER")).getRootView()
                    .findViewById(R.id.layout_bottombar)).getChildAt(0);
            bar.findViewById(R.id.btn_playto).performClick();
            // Play-to opens a popup listing renderers; its first row is taken to be the Tv.
            ListView renderers = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.itemlist);
            renderers.performItemClick(null, 0, 0);

            VideoPlayerDMRController ctl = (VideoPlayerDMRController) run.js("HUFVIDEOPLAYERDMRCONTROLLER");
            View page = ctl.getRootView();
            // playing turns true only after a Play that followed the URI's answer, since an
            // earlier Play is refused.
            waitFor("the renderer plays", () -> tv.playing);
            // The URI is the media server's URL for the video, by its numeric id.
            assertTrue(tv.uri, tv.uri.matches("http://127\\.0\\.0\\.1:\\d+/Video/\\d+\\.mp4"));
            assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutSeekBar).getVisibility());
            assertEquals(View.VISIBLE, page.findViewById(R.id.ImageButtonVolume).getVisibility());
            // The source shown is this device, by its model name.
            assertEquals(Build.MODEL, ((TextView) page.findViewById(R.id.textViewPlayFromDevice)).getText().toString());
            assertEquals("Test TV", ((TextView) page.findViewById(R.id.textViewPlayToDevice)).getText().toString());
            // The "from" image is a bitmap, not left empty.
            assertTrue(((ImageView) page.findViewById(R.id.playFromImageView)).getDrawable() instanceof BitmapDrawable);
            assertEquals(View.VISIBLE, page.findViewById(R.id.ImageButtonPause).getVisibility());

            TextView duration = (TextView) page.findViewById(R.id.textViewDuration);
            // The duration and position come from the Tv's GetPositionInfo answer.
            waitFor("the renderer's position shows", () -> "0:02:00".equals(duration.getText().toString()));
            assertEquals("0:00:30", ((TextView) page.findViewById(R.id.textViewCurrent)).getText().toString());
            SeekBar time = (SeekBar) page.findViewById(R.id.seekBarTime);
            // 30 s of 120 s gives progress 25.
            assertEquals(25, time.getProgress());
            ImageView volume = (ImageView) page.findViewById(R.id.ImageButtonVolume);
            // The Tv's volume 0 is shown with the mute drawable.
            waitFor("the renderer's volume 0 shows muted", () ->
                    shadowOf(volume.getDrawable()).getCreatedFromResId() == R.drawable.state_controller_volume_mute);

            // A user change to 50 is half of 120 s, so the Seek target must be 0:01:00.
            shadowOf(time).getOnSeekBarChangeListener().onProgressChanged(time, 50, true);
            waitFor("seek to half of 2 minutes", () -> "0:01:00".equals(tv.seekTarget));
            page.findViewById(R.id.ImageButtonPause).performClick();
            // Once Pause is answered the page swaps its Pause button for Play.
            waitFor("paused", () -> page.findViewById(R.id.ImageButtonPlay).getVisibility() == View.VISIBLE);
            assertFalse(tv.playing);

            page.findViewById(R.id.TopBackButton).performClick();
            PageRun.settle(1200);
            // 1.2 s after leaving the page, the last GetPositionInfo is noted; if none comes in
            // the next 2 s, the page has stopped asking.
            int asked = tv.actions.lastIndexOf("GetPositionInfo");
            PageRun.settle(2000);
            assertEquals(asked, tv.actions.lastIndexOf("GetPositionInfo"));
        } finally {
            // Closing the server socket stops the Tv even when an assertion fails.
            tv.server.close();
        }
    }
}
