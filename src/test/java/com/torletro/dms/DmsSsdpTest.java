/*
 * Tests the server's SSDP discovery on the loopback interface: its alive announcement, its answers
 * to M-SEARCH, and its byebye when the settings check box stops it. setUp joins the SSDP multicast
 * group on port 1900 with address reuse set, so that its socket can share the port. receive()
 * matches whole header lines and skips any packet that lacks one of them. tearDown destroys the
 * page, then closes the group socket.
 */
package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * Job 16 from an SSDP peer on the loopback interface, the server started and stopped in its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DmsSsdpTest {
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private PageRun run;
    private UPnPDMSWrapper dms;
    private MulticastSocket group;
    private InetSocketAddress ssdp;

    @Before
    public void setUp() throws Exception {
        run = new PageRun(null);
        dms = (UPnPDMSWrapper) run.js("HufUPnPDMSPlugin");
        ssdp = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
        // Created unbound, because address reuse has to be set before the socket is bound.
        group = new MulticastSocket(null);
        group.setReuseAddress(true);
        group.bind(new InetSocketAddress(1900));
        group.joinGroup(ssdp, NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        // Each receive waits at most 500 ms, so receive() can check its 10 s deadline between
        // packets.
        group.setSoTimeout(500);
    }

    @After
    public void tearDown() {
        run.destroy();
        group.close();
    }

    private String call(String fn, String jsonArgs) {
        return dms.callNativeUPnPMethod(fn, jsonArgs);
    }

    /** The next packet on socket that contains all the given lines, within 10 s. */
    private static String receive(DatagramSocket socket, String... lines) throws Exception {
        // A deadline on the wall clock; timeouts only loop back to check it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
            boolean all = true;
            for (String line : lines)
                all &= text.contains("\r\n" + line + "\r\n");
            if (all)
                return text;
        }
        throw new AssertionError("no SSDP packet with " + String.join(", ", lines));
    }

    @Test
    public void advertisesAnswersSearchAndSaysByebye() throws Exception {
        String location = "http://127.0.0.1:" + DmsPeer.startServer(run) + "/";
        String alive = receive(group, "NTS: ssdp:alive", "NT: " + MEDIA_SERVER, "LOCATION: " + location);
        assertTrue(alive.startsWith("NOTIFY * HTTP/1.1\r\n"));
        assertTrue(alive.contains("CACHE-CONTROL: max-age=1800\r\n"));
        // The USN is "<uuid>::<type>"; the text from after "USN: " up to the first "::" is the
        // device's uuid part.
        String uuid = alive.substring(alive.indexOf("USN: ") + 5, alive.indexOf("::", alive.indexOf("USN: ")));

        // A unicast socket on loopback; the server's answers to its searches come back to this
        // address.
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            peer.setSoTimeout(500);
            // MX: 1 lets a responder delay its answer by up to one second.
            String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + MEDIA_SERVER + "\r\n\r\n";
            byte[] data = search.getBytes("UTF-8");
            peer.send(new DatagramPacket(data, data.length, ssdp));
            String answer = receive(peer, "ST: " + MEDIA_SERVER, "LOCATION: " + location);
            assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(answer.contains("\r\nUSN: " + uuid + "::" + MEDIA_SERVER + "\r\n"));
            // A search for a renderer's service goes unanswered; the server's own service is answered.
            for (String st : new String[] { "urn:schemas-upnp-org:service:AVTransport:1", CONTENT_DIRECTORY }) {
                data = search.replace(MEDIA_SERVER, st).getBytes("UTF-8");
                peer.send(new DatagramPacket(data, data.length, ssdp));
            }
            String next = receive(peer, "LOCATION: " + location);
            assertTrue(next, next.contains("\r\nST: " + CONTENT_DIRECTORY + "\r\n"));
        }

        // The enable box is checked since the server started, so this click unchecks it and stops
        // the server.
        run.page.findViewById(R.id.checkBoxDMSSettingEnable).performClick();
        // The byebye carries the same USN as the alive announcement.
        receive(group, "NTS: ssdp:byebye", "NT: " + MEDIA_SERVER, "USN: " + uuid + "::" + MEDIA_SERVER);
        assertEquals("Stopped", call("getDMSStatus", "[]"));
    }
}
