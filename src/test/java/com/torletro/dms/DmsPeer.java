/*
 * Test helpers that drive the app's pages as a user would and talk to the started servers over
 * plain sockets. openSettings and click press views on the PageRun's page, then idle the main
 * looper or wait for the page's callback. startServer chains the two and returns the port taken
 * from the Location the server reports. http, soap and browseArgs build requests to the server,
 * serveOne answers one request as an event subscriber's callback server, and asked runs a Browse
 * on a background thread while the calling thread waits for the page's access dialog and answers
 * it.
 */
package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Test support: a raw HTTP/SOAP peer of the media server on 127.0.0.1, and the servers started as a user starts them. */
public class DmsPeer {
    /**
     * Callback names that the page's answers arrive under; run.take matches on one of them
     * together with an event name such as "DMS Start".
     */
    public static final String DMS_CALLBACK = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
    public static final String DMR_CALLBACK = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

    /** Home's About button, then About's media-server settings: the settings page shown. */
    public static void openSettings(PageRun run) {
        run.page.findViewById(R.id.imageButtonAbout).performClick();
        // Lets 400 ms of main-looper time pass so the page opened by the click is shown before the
        // next view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        run.page.findViewById(R.id.AboutPageDMSSettingButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The settings page's check box clicked: the answer the page got (event on callback), which must be a success. */
    public static JSONObject click(PageRun run, int checkBox, String callback, String event) throws Exception {
        run.page.findViewById(checkBox).performClick();
        // take returns an array whose element 2 is the answer's JSON text.
        JSONObject answer = new JSONObject(run.take(callback, event)[2]);
        assertEquals(answer.toString(), "Success", answer.getString("Status"));
        return answer;
    }

    /** The media server started as a user starts it (settings, "enable"); its port. */
    public static int startServer(PageRun run) throws Exception {
        openSettings(run);
        // Location is a URL; its port is where the server's HTTP is served.
        return new java.net.URL(click(run, R.id.checkBoxDMSSettingEnable, DMS_CALLBACK, "DMS Start").getString("Location")).getPort();
    }

    /** A response read by the peer. */
    public static class Reply {
        public int status;
        /**
         * Keeps headers in arrival order. A name that appears twice keeps only its last value,
         * because put replaces the earlier one.
         */
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;
        public String text() { return new String(body, java.nio.charset.StandardCharsets.UTF_8); }
        /**
         * Matches the name case-insensitively, so header("content-type") finds "Content-Type";
         * returns null when no header has the name.
         */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }
    }

    /** Sends one request (head lines without the ending blank line, then body) and reads the reply to the end. */
    public static Reply http(int port, String head, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A 15 s read timeout makes a server that hangs fail the test instead of blocking it.
            s.setSoTimeout(15000);
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Connection: close makes the server end the reply by closing the socket, which is
            // what stops the read loop below. Content-Length is added only when there is a body.
            String req = head + "\r\nConnection: close\r\n" + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) all.write(buf, 0, n);
            byte[] data = all.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so an index in text is the same
            // offset in data, and split + 4 is where the body starts in bytes.
            String text = new String(data, "ISO-8859-1");
            int split = text.indexOf("\r\n\r\n");
            Reply r = new Reply();
            String[] lines = text.substring(0, split).split("\r\n");
            // The status is the second space-separated token of the status line; for example,
            // "HTTP/1.1 206 Partial Content" gives 206.
            r.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int idx = lines[i].indexOf(':');
                // Splits at the first colon only, so values holding colons, such as a URL in
                // LOCATION, stay whole.
                r.headers.put(lines[i].substring(0, idx).trim(), lines[i].substring(idx + 1).trim());
            }
            r.body = java.util.Arrays.copyOfRange(data, split + 4, data.length);
            return r;
        }
    }

    /**
     * RequestedCount 0 asks for all matches from index 0. Callers may replace the empty
     * SortCriteria element by string replacement.
     */
    public static String browseArgs(String id, String flag) {
        return "<ObjectID>" + id + "</ObjectID><BrowseFlag>" + flag + "</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>";
    }

    /** Reads one request (head and Content-Length body) from a peer's connection and answers 200. */
    public static String serveOne(java.net.ServerSocket server) throws Exception {
        try (Socket s = server.accept()) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
            String text = head.toString("ISO-8859-1");
            // Finds Content-Length case-insensitively; without one, the body is taken as empty.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
            int len = m.find() ? Integer.parseInt(m.group(1)) : 0;
            byte[] body = new byte[len];
            // read may return fewer bytes than asked for, so the loop continues until len bytes
            // are in.
            for (int off = 0; off < len; ) off += in.read(body, off, len - off);
            // An empty 200 reply lets the server's request complete.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
            return text + new String(body, "UTF-8");
        }
    }

    public static Reply soap(int port, String service, String action, String args, String extraHeaders) throws Exception {
        // The service type URN is used both as the action's namespace and, joined to the action by
        // "#", in the SOAPACTION header.
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">"
                + args + "</u:" + action + "></s:Body></s:Envelope>";
        // Posts to /MediaServer_<service>/control. extraHeaders is appended as further head lines,
        // and several lines can be joined by \r\n.
        return http(port, "POST /MediaServer_" + service + "/control HTTP/1.1\r\nHOST: 127.0.0.1:" + port
                + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \"" + type + "#" + action + "\""
                + (extraHeaders == null ? "" : "\r\n" + extraHeaders), body);
    }

    /**
     * A Browse of the root from a device not let in yet (MAC mac, named Phone): the page asks the
     * user, who presses button (0 Deny, 1 Allow) of its question; the Browse's reply.
     */
    public static Reply asked(int port, String mac, int button) throws Exception {
        // A one-element array lets the lambda hand its result back to this thread.
        Reply[] reply = new Reply[1];
        Thread client = new Thread(() -> {
            try {
                // This Browse does not return until the user has answered, so it runs on its own
                // thread.
                reply[0] = soap(port, "ContentDirectory", "Browse", browseArgs("0", "BrowseMetadata"), "MacAddress: " + mac + "\r\nFriendlyName: Phone");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Clears the latest dialog so that the one found below is the one this Browse opens, not
        // one left from earlier.
        ShadowDialog.reset();
        client.start();
        // Polls for up to 100 rounds of PageRun.settle(100) until a dialog is showing.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
            PageRun.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The question's message begins with the FriendlyName header's value, a newline, then the
        // MAC.
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("Phone\n" + mac));
        ((ViewGroup) dialog.findViewById(R.id.layoutButtons)).getChildAt(button).performClick();
        // Waits up to 10 s for the Browse; if the thread has not finished or threw, reply[0] is
        // still null.
        client.join(10000);
        return reply[0];
    }
}
