/*
 * Tests the media server's start and stop, its device and service descriptions, its SOAP actions
 * and faults, its eventing and its settings, each through the paths a user or control point would
 * take. setUp creates a PageRun and gets the DMS plugin object from it; call() uses that object to
 * invoke native methods by name with a JSON argument array. Most tests start the server with
 * DmsPeer.startServer, then exchange raw HTTP with it. wifi() sends fake connectivity broadcasts.
 * rename() drives the name dialog, and friendlyName() reads the name back by parsing the
 * description as XML.
 */
package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.NativeDialog;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class DmsServerTest {
    private PageRun run;
    private UPnPDMSWrapper dms;

    @Before
    public void setUp() {
        run = new PageRun(null);
        // The object run.js returns under this name is used as the wrapper that call() goes
        // through.
        dms = (UPnPDMSWrapper) run.js("HufUPnPDMSPlugin");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private String call(String fn, String jsonArgs) {
        // jsonArgs is a JSON array in text, such as "[]" or "[\"<callback>\", false]", and the
        // result comes back as a string.
        return dms.callNativeUPnPMethod(fn, jsonArgs);
    }

    private String text(int id) {
        return ((TextView) run.page.findViewById(id)).getText().toString();
    }

    private static void wifi(boolean connected) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A Wi-Fi NetworkInfo with subtype 0 that is available, and whose state is either
        // connected or disconnected.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Sent to the application's receivers; the test then waits with run.take for the callback
        // that the change causes.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // Job 11: the settings page's check box starts the server (its Location on the page), Wi-Fi
    // leaving and coming back restarts it, the check box stops it; HTTP stays for local play-to.
    @Test
    public void settingsStartStopAndWifiRestart() throws Exception {
        DmsPeer.openSettings(run);
        String location = DmsPeer.click(run, R.id.checkBoxDMSSettingEnable, DmsPeer.DMS_CALLBACK, "DMS Start").getString("Location");
        int port = new URL(location).getPort();
        // The location must be on loopback and must name a real, non-zero port.
        assertTrue(location, location.startsWith("http://127.0.0.1:") && port != 0);
        assertEquals(location, text(R.id.textViewDMSSettingPageEnableResult));
        assertEquals(200, DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        wifi(false);
        // Blocks until the page gets "DMS Stop" for the Wi-Fi loss; after that, the enable box
        // must show unchecked.
        run.take(DmsPeer.DMS_CALLBACK, "DMS Stop");
        assertFalse(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingEnable)).isChecked());
        wifi(true);
        // The restarted server can be on another port, so the port is read again from the new
        // Location.
        port = new URL(new JSONObject(run.take(DmsPeer.DMS_CALLBACK, "DMS Start")[2]).getString("Location")).getPort();
        assertTrue(((CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingEnable)).isChecked());
        assertEquals(200, DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        DmsPeer.click(run, R.id.checkBoxDMSSettingEnable, DmsPeer.DMS_CALLBACK, "DMS Stop");
        // Stopping clears the location shown on the settings page.
        assertEquals("", text(R.id.textViewDMSSettingPageEnableResult));
        assertEquals("Stopped", call("getDMSStatus", "[]"));
        // Getting a status at all, rather than a refused connection, shows that the HTTP listener
        // is still open; the 500 shows the description is no longer served.
        assertEquals(500, DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);
    }

    // Play-to's HTTP start asked while an earlier start is still pending finds the server open:
    // it stays Started, so the next start is answered at once.
    @Test
    public void aStartWhileAnotherIsPendingLeavesTheServerStarted() throws Exception {
        // Arguments are the callback name and false.
        String start = "[\"" + DmsPeer.DMS_CALLBACK + "\", false]";
        call("startHTTPServer", start);
        call("startHTTPServer", start);
        // Each start call gets its own answer, so the test takes two answers before checking the
        // status.
        run.take(DmsPeer.DMS_CALLBACK, "HTTP Server Start");
        run.take(DmsPeer.DMS_CALLBACK, "HTTP Server Start");
        assertEquals("Started", call("getHTTPServerStatus", "[]"));
    }

    // Job 12: device description (UDN, name) and the service descriptions and icons from the assets.
    @Test
    public void descriptionAndScpds() throws Exception {
        int port = DmsPeer.startServer(run);
        DmsPeer.Reply root = DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertTrue(root.header("Content-Type").startsWith("text/xml"));
        assertTrue(root.text().contains("<friendlyName>Home Media</friendlyName>"));
        // The UDN is "uuid:" followed by 36 characters of lower-case hex digits and dashes, the
        // 8-4-4-4-12 form.
        assertTrue(root.text().matches("(?s).*<UDN>uuid:[0-9a-f-]{36}</UDN>.*"));

        DmsPeer.Reply cds = DmsPeer.http(port, "GET /MediaServer_ContentDirectory/scpd.xml HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals(200, cds.status);
        assertTrue(cds.text().contains("<name>X_GetSharingStatus</name>"));
        assertTrue(DmsPeer.http(port, "GET /MediaServer_ConnectionManager/scpd.xml HTTP/1.1\r\nHOST: 127.0.0.1", null)
                .text().contains("<name>GetCurrentConnectionInfo</name>"));
        DmsPeer.Reply icon = DmsPeer.http(port, "GET /Root_MediaServer_SML.PNG HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals("image/png", icon.header("Content-Type"));
        // An unknown path gets 404, and so does a path that climbs above the root with "..".
        assertEquals(404, DmsPeer.http(port, "GET /nothing.xml HTTP/1.1\r\nHOST: 127.0.0.1", null).status);
        assertEquals(404, DmsPeer.http(port, "GET /../DMS.xml HTTP/1.1\r\nHOST: 127.0.0.1", null).status);
        // An HTTP/1.1 request without a HOST header is refused with 400.
        assertEquals(400, DmsPeer.http(port, "GET / HTTP/1.1", null).status);
    }

    // Job 13, the actions that need no media: CMS actions, CDS capabilities, faults.
    @Test
    public void soapActionsAndFaults() throws Exception {
        int port = DmsPeer.startServer(run);
        // ConnectionManager actions are sent without a MacAddress header and are still answered.
        DmsPeer.Reply info = DmsPeer.soap(port, "ConnectionManager", "GetProtocolInfo", "", null);
        assertEquals(200, info.status);
        assertTrue(info.text().contains("<u:GetProtocolInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:ConnectionManager:1\"><Source>http-get:*:video/3gpp:"));
        assertTrue(DmsPeer.soap(port, "ConnectionManager", "GetCurrentConnectionIDs", "", null).text().contains("<ConnectionIDs>0</ConnectionIDs>"));
        String conn = DmsPeer.soap(port, "ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>", null).text();
        // Connection 0 has no rendering control or AV transport, hence the -1 ids.
        assertTrue(conn.contains("<RcsID>-1</RcsID><AVTransportID>-1</AVTransportID>"));
        assertTrue(conn.contains("<Direction>Output</Direction><Status>Unknown</Status>"));
        // Only connection 0 exists, so asking for 5 gives error 706.
        DmsPeer.Reply bad = DmsPeer.soap(port, "ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>", null);
        assertEquals(500, bad.status);
        assertTrue(bad.text().contains("<errorCode>706</errorCode><errorDescription>Invalid connection reference.</errorDescription>"));

        assertTrue(DmsPeer.soap(port, "ContentDirectory", "GetSortCapabilities", "", null).text().contains("<SortCaps>dc:title,dc:date,"));
        assertTrue(DmsPeer.soap(port, "ContentDirectory", "GetSearchCapabilities", "", null).text().contains("<SearchCaps></SearchCaps>"));
        assertTrue(DmsPeer.soap(port, "ContentDirectory", "GetSystemUpdateID", "", null).text().contains("<Id>"));
        assertTrue(DmsPeer.soap(port, "ContentDirectory", "X_GetSharingStatus", "", null).text()
                .contains("<SharingStatus>1</SharingStatus><Progress>0</Progress>"));
        DmsPeer.Reply noAction = DmsPeer.soap(port, "ContentDirectory", "NoSuchAction", "", null);
        assertEquals(500, noAction.status);
        assertTrue(noAction.text().contains("<errorCode>401</errorCode>"));
        // A Browse without a MacAddress fails with 501.
        DmsPeer.Reply noMac = DmsPeer.soap(port, "ContentDirectory", "Browse", "<ObjectID>0</ObjectID>", null);
        assertTrue(noMac.text().contains("<errorCode>501</errorCode>"));
        DmsPeer.asked(port, "00:11:22:33:44:55", 1);
        // Once the MAC is allowed, the same short Browse reaches the argument check and fails with
        // 402 for its missing arguments.
        DmsPeer.Reply fewArgs = DmsPeer.soap(port, "ContentDirectory", "Browse", "<ObjectID>0</ObjectID>", "MacAddress: 00:11:22:33:44:55");
        assertTrue(fewArgs.text().contains("<errorCode>402</errorCode>"));
    }

    // Job 15: SUBSCRIBE with a callback on 127.0.0.1 gets a SID and the initial NOTIFY; renew; UNSUBSCRIBE.
    @Test
    public void subscribeRenewUnsubscribe() throws Exception {
        int port = DmsPeer.startServer(run);
        String event = "/MediaServer_ContentDirectory/event HTTP/1.1\r\nHOST: 127.0.0.1:" + port;
        // Port 0 takes a free port on loopback, with a backlog of 5; the server's NOTIFY is sent
        // to it.
        try (ServerSocket callback = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            callback.setSoTimeout(10000);
            // A new subscription carries both CALLBACK and NT: upnp:event, and asks for 1800
            // seconds.
            DmsPeer.Reply sub = DmsPeer.http(port, "SUBSCRIBE " + event + "\r\nCALLBACK: <http://127.0.0.1:"
                    + callback.getLocalPort() + "/cds>\r\nNT: upnp:event\r\nTIMEOUT: Second-1800", null);
            assertEquals(200, sub.status);
            String sid = sub.header("SID");
            assertTrue(sid.startsWith("uuid:"));
            assertEquals("Second-1800", sub.header("TIMEOUT"));
            // Accepts the server's initial NOTIFY and answers it 200; this waits up to the 10 s
            // accept timeout.
            String notify = DmsPeer.serveOne(callback);
            assertTrue(notify.startsWith("NOTIFY /cds HTTP/1.1\r\n"));
            assertTrue(notify.contains("SID: " + sid + "\r\n"));
            // The initial event has sequence number 0.
            assertTrue(notify.contains("SEQ: 0\r\n"));
            assertTrue(notify.contains("<e:property><SystemUpdateID>"));
            // ContainerUpdateIDs is sent empty in the initial event.
            assertTrue(notify.contains("<e:property><ContainerUpdateIDs></ContainerUpdateIDs></e:property>"));

            // A renewal sends only SID and TIMEOUT; the same SID comes back with the new timeout.
            DmsPeer.Reply renew = DmsPeer.http(port, "SUBSCRIBE " + event + "\r\nSID: " + sid + "\r\nTIMEOUT: Second-300", null);
            assertEquals(200, renew.status);
            assertEquals(sid, renew.header("SID"));
            assertEquals("Second-300", renew.header("TIMEOUT"));
            // A SID sent together with NT mixes renewal and subscription headers, and is refused
            // with 400.
            assertEquals(400, DmsPeer.http(port, "SUBSCRIBE " + event + "\r\nSID: " + sid + "\r\nNT: upnp:event", null).status);
            // An NT other than upnp:event fails with 412.
            assertEquals(412, DmsPeer.http(port, "SUBSCRIBE " + event + "\r\nCALLBACK: <http://127.0.0.1:1/>\r\nNT: other", null).status);
            assertEquals(200, DmsPeer.http(port, "UNSUBSCRIBE " + event + "\r\nSID: " + sid, null).status);
            // The SID was removed by the first UNSUBSCRIBE, so a second one fails with 412.
            assertEquals(412, DmsPeer.http(port, "UNSUBSCRIBE " + event + "\r\nSID: " + sid, null).status);
        }
    }

    // Job 17 through the settings page: the video check box shows the share the started server
    // keeps, and unchecked it unshares the video container; the name button's dialog names the server
    // (and the renderer) before it starts and renames it while it runs, each name escaped in the description.
    @Test
    public void settingsShareTypesAndRename() throws Exception {
        DmsPeer.openSettings(run);
        // Naming the server before its start; the name is expected in the description once it
        // starts.
        rename("Mum & Dad");
        int port = new URL(DmsPeer.click(run, R.id.checkBoxDMSSettingEnable, DmsPeer.DMS_CALLBACK, "DMS Start").getString("Location")).getPort();
        assertEquals("Mum & Dad", friendlyName(port));
        // The renderer takes the same name, escaped too.
        assertEquals("Mum & Dad", friendlyName(new URL(DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start").getString("Location")).getPort()));
        // Lets this MAC in so that the Browses below are answered rather than faulted.
        DmsPeer.asked(port, "01:02:03:04:05:06", 1);
        CheckBox video = (CheckBox) run.page.findViewById(R.id.checkBoxDMSSettingVideoEnable);
        assertTrue(video.isChecked());
        // Unchecking the video box stops video sharing on the running server.
        video.performClick();
        // The share flag now reads "false" through the native method.
        assertEquals("false", call("getShareVideo", "[true]"));
        DmsPeer.Reply browse = DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("3", "BrowseMetadata"), "MacAddress: 01:02:03:04:05:06");
        // The Video container, id 3, is no longer found (701), and the root lists two containers
        // instead of three.
        assertTrue(browse.text().contains("<errorCode>701</errorCode>"));
        assertTrue(DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("0", "BrowseDirectChildren"), "MacAddress: 01:02:03:04:05:06")
                .text().contains("<NumberReturned>2</NumberReturned><TotalMatches>2</TotalMatches>"));

        // A name with "<" and ">" given while the server runs must show on the page and parse back
        // unchanged from the description.
        rename("<Kids>");
        assertEquals("<Kids>", text(R.id.textViewDMSSettingPageFriendlyName));
        assertEquals("<Kids>", friendlyName(port));
    }

    private void rename(String name) {
        run.page.findViewById(R.id.DMSSettingPageFriendlyNameButton).performClick();
        // Lets the click open the name dialog before it is looked up.
        PageRun.idle();
        NativeDialog dialog = (NativeDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.linearLayoutEditText)).getChildAt(0)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The friendlyName of the device description, as a control point parses it. */
    private static String friendlyName(int port) throws Exception {
        byte[] description = DmsPeer.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).body;
        // A DOM parser decodes entities, so an escaped "&amp;" reads back as "&"; an unescaped "&"
        // or "<" would make the parse fail.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(description))
                .getElementsByTagName("friendlyName").item(0).getTextContent();
    }
}
