/*
 * Provides raw UPnP client calls for the renderer tests, all on loopback. http writes a request by
 * hand and reads until the server closes; soap builds an envelope for a renderer service and posts
 * it through http. ssdpGroup and receive listen for SSDP datagrams, and mSearch sends a search and
 * collects its answer through receive. Each call opens and closes its own socket, except
 * ssdpGroup, whose socket the caller must close.
 */
package com.torletro.dmr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Test support: raw UPnP peers (HTTP, SOAP, SSDP) on 127.0.0.1. */
public class UPnPPeer {
    /** Sends one request and returns the whole reply (status line, headers, body). */
    public static String http(int port, String head, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Bounds each read at 10 s.
            s.setSoTimeout(10000);
            // A null body is sent as an empty one, with Content-Length 0.
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            // head is the request line plus any extra headers joined by CRLF; Connection: close
            // makes the server end the stream after its reply.
            String req = head + "\r\nHOST: 127.0.0.1:" + port + "\r\nConnection: close\r\nContent-Length: " + b.length + "\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) all.write(buf, 0, n);
            return all.toString("UTF-8");
        }
    }

    /** A SOAP action to /MediaRenderer_&lt;service&gt;/control. */
    public static String soap(int port, String service, String action, String args) throws Exception {
        // Version 1 of the named service: "AVTransport" gives
        // "urn:schemas-upnp-org:service:AVTransport:1".
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        // args go in verbatim, so the caller escapes any XML text in them.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">"
                + args + "</u:" + action + "></s:Body></s:Envelope>";
        // Posted to /MediaRenderer_<service>/control with SOAPACTION "type#action".
        return http(port, "POST /MediaRenderer_" + service + "/control HTTP/1.1\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \""
                + type + "#" + action + "\"", body);
    }

    /** A socket in the SSDP group on the loopback interface. */
    public static MulticastSocket ssdpGroup() throws Exception {
        // Created unbound, so reuse can be set before binding port 1900, which another socket on
        // the host may also hold.
        MulticastSocket s = new MulticastSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(1900));
        s.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900),
                NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        // A short timeout lets receive check its deadline between datagrams.
        s.setSoTimeout(500);
        return s;
    }

    /** The next datagram on the socket containing every one of the texts, within 10 s. */
    public static String receive(MulticastSocket s, String... texts) throws Exception {
        // Timeouts only loop back; the whole wait ends after 10 s.
        long end = System.currentTimeMillis() + 10000;
        // Datagrams longer than 2048 bytes are cut to the buffer.
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
            boolean all = true;
            // Every text must appear; with no texts the first datagram matches.
            for (String t : texts)
                all &= msg.contains(t);
            if (all)
                return msg;
        }
        throw new AssertionError("no SSDP message with " + String.join(", ", texts));
    }

    /** Sends an M-SEARCH for st from 127.0.0.1 and returns the answer that carries location. */
    public static String mSearch(String st, String location) throws Exception {
        // Bound to an ephemeral loopback port, where the answers to the search come back.
        try (MulticastSocket s = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
            s.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
            s.setSoTimeout(500);
            // MX 1 asks devices to answer within one second.
            byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + st + "\r\n\r\n").getBytes("UTF-8");
            s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            // Answers from other devices, or for other types, are skipped until the 10 s deadline.
            return receive(s, "LOCATION: " + location, "ST: " + st);
        }
    }
}
