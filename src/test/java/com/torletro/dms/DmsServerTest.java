package com.torletro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DmsServerTest {
    private DmsPage page;

    @Before
    public void setUp() {
        page = new DmsPage();
    }

    @After
    public void tearDown() {
        page.call("stopDMS", "[]");
        page.call("uninit", "[]");
    }

    private int startDMS() throws Exception {
        page.call("startDMS", "[\"Test Server\", \"cb\"]");
        JSONObject start = new JSONObject(page.await("DMS Start")[2]);
        assertEquals("Success", start.getString("Status"));
        URL location = new URL(start.getString("Location"));
        assertEquals("127.0.0.1", location.getHost());
        assertNotEquals(0, location.getPort());
        return location.getPort();
    }

    // Job 1: start, status, restart and stop through the bridge, with the bound port in Location.
    @Test
    public void startStopThroughBridge() throws Exception {
        assertEquals("Stopped", page.call("getDMSStatus", "[]"));
        int port = startDMS();
        assertEquals("Started", page.call("getDMSStatus", "[]"));
        assertEquals("Started", page.call("getHTTPServerStatus", "[]"));
        assertEquals(200, DmsPage.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        page.call("restartDMS", "[\"Renamed\"]");
        page.await("DMS Stop");
        assertEquals("Renamed", new JSONObject(page.await("DMS Start")[2]).getString("Name"));

        page.call("stopDMS", "[]");
        assertEquals("{\"Status\":\"Success\"}", page.await("DMS Stop")[2]);
        assertEquals("Stopped", page.call("getDMSStatus", "[]"));
        // HTTP stays up for local play-to only: other requests get 500.
        assertEquals(500, DmsPage.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        page.call("stopHTTPServer", "[]");
        page.await("HTTP Server Stop");
        assertEquals("Stopped", page.call("getHTTPServerStatus", "[]"));
        assertEquals(null, page.call("noSuchMethod", "[]"));
    }

    // Job 2: device description (UDN, name) and the service descriptions and icons from the assets.
    @Test
    public void descriptionAndScpds() throws Exception {
        int port = startDMS();
        DmsPage.Reply root = DmsPage.http(port, "GET / HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertTrue(root.header("Content-Type").startsWith("text/xml"));
        assertTrue(root.text().contains("<friendlyName>Test Server</friendlyName>"));
        assertTrue(root.text().matches("(?s).*<UDN>uuid:[0-9a-f-]{36}</UDN>.*"));

        DmsPage.Reply cds = DmsPage.http(port, "GET /MediaServer_ContentDirectory/scpd.xml HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals(200, cds.status);
        assertTrue(cds.text().contains("<name>X_GetSharingStatus</name>"));
        assertTrue(DmsPage.http(port, "GET /MediaServer_ConnectionManager/scpd.xml HTTP/1.1\r\nHOST: 127.0.0.1", null)
                .text().contains("<name>GetCurrentConnectionInfo</name>"));
        DmsPage.Reply icon = DmsPage.http(port, "GET /Root_MediaServer_SML.PNG HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals("image/png", icon.header("Content-Type"));
        assertEquals(404, DmsPage.http(port, "GET /nothing.xml HTTP/1.1\r\nHOST: 127.0.0.1", null).status);
        assertEquals(404, DmsPage.http(port, "GET /../DMS.xml HTTP/1.1\r\nHOST: 127.0.0.1", null).status);
        assertEquals(400, DmsPage.http(port, "GET / HTTP/1.1", null).status);
    }

    // Job 3 (the actions that need no media): CMS actions, CDS capabilities, faults.
    @Test
    public void soapActionsAndFaults() throws Exception {
        int port = startDMS();
        DmsPage.Reply info = DmsPage.soap(port, "ConnectionManager", "GetProtocolInfo", "", null);
        assertEquals(200, info.status);
        assertTrue(info.text().contains("<u:GetProtocolInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:ConnectionManager:1\"><Source>http-get:*:video/3gpp:"));
        assertTrue(DmsPage.soap(port, "ConnectionManager", "GetCurrentConnectionIDs", "", null).text().contains("<ConnectionIDs>0</ConnectionIDs>"));
        String conn = DmsPage.soap(port, "ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>0</ConnectionID>", null).text();
        assertTrue(conn.contains("<RcsID>-1</RcsID><AVTransportID>-1</AVTransportID>"));
        assertTrue(conn.contains("<Direction>Output</Direction><Status>Unknown</Status>"));
        DmsPage.Reply bad = DmsPage.soap(port, "ConnectionManager", "GetCurrentConnectionInfo", "<ConnectionID>5</ConnectionID>", null);
        assertEquals(500, bad.status);
        assertTrue(bad.text().contains("<errorCode>706</errorCode><errorDescription>Invalid connection reference.</errorDescription>"));

        assertTrue(DmsPage.soap(port, "ContentDirectory", "GetSortCapabilities", "", null).text().contains("<SortCaps>dc:title,dc:date,"));
        assertTrue(DmsPage.soap(port, "ContentDirectory", "GetSearchCapabilities", "", null).text().contains("<SearchCaps></SearchCaps>"));
        assertTrue(DmsPage.soap(port, "ContentDirectory", "GetSystemUpdateID", "", null).text().contains("<Id>"));
        assertTrue(DmsPage.soap(port, "ContentDirectory", "X_GetSharingStatus", "", null).text()
                .contains("<SharingStatus>1</SharingStatus><Progress>0</Progress>"));
        DmsPage.Reply noAction = DmsPage.soap(port, "ContentDirectory", "NoSuchAction", "", null);
        assertEquals(500, noAction.status);
        assertTrue(noAction.text().contains("<errorCode>401</errorCode>"));
        DmsPage.Reply noMac = DmsPage.soap(port, "ContentDirectory", "Browse", "<ObjectID>0</ObjectID>", null);
        assertTrue(noMac.text().contains("<errorCode>501</errorCode>"));
        page.call("setAutoAllow", "[true]");
        DmsPage.Reply fewArgs = DmsPage.soap(port, "ContentDirectory", "Browse", "<ObjectID>0</ObjectID>", "MacAddress: 00:11:22:33:44:55");
        assertTrue(fewArgs.text().contains("<errorCode>402</errorCode>"));
    }
}
