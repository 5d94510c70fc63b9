package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.network.kernel.UPnPNetworkWrapper;
import com.torletro.widget.Widget;
import com.torletro.wonton.BroadcastMonitor;
import com.torletro.wonton.PreferencesMeneger;

import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Issue 9, jobs 5 and 6: HUFBROADCASTMONITOR, HUFPREFERENCESMENEGER, HufUPnPNetworkPlugin and
 * HUFPALWIDGET as the page calls them, and what MainPage releases when it is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeObjectsTest {
    private PageRun run;

    @Before
    public void setUp() {
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        PageRun.idle();
    }

    private static Intent wifiState(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void broadcastsReachThePageCallback() {
        BroadcastMonitor monitor = (BroadcastMonitor) run.js("HUFBROADCASTMONITOR");
        monitor.setBroadcastReceivedCallback("huf.pal.onBroadcastReceived");
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        assertEquals("huf.pal.onBroadcastReceived(\"android.intent.action.MEDIA_SCANNER_FINISHED\")", run.lastCall());

        int wifi = ((WifiManager) run.page.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState();
        broadcast(wifiState(true));
        assertEquals("huf.pal.onBroadcastReceived(\"" + WifiManager.NETWORK_STATE_CHANGED_ACTION
                + "\",\"{\\\"isConnected\\\":true,\\\"wifiState\\\":" + wifi + "}\")", run.lastCall());

        // After unset, broadcasts no longer reach the page.
        monitor.unsetBroadcastReceivedCallback("huf.pal.onBroadcastReceived");
        int before = RecordingWebView.calls().size();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertEquals(before, RecordingWebView.calls().size());
    }

    @Test
    public void preferencesKeepResumePointsAndPlayedPaths() {
        PreferencesMeneger prefs = (PreferencesMeneger) run.js("HUFPREFERENCESMENEGER");
        prefs.saveResumePoint("/sdcard/a.mp4", 1024, 60000, 5000);
        assertEquals(5000, prefs.getResumePoint("/sdcard/a.mp41024"));
        assertTrue(prefs.isRecordExist("/sdcard/a.mp41024"));
        // Position 0 removes the point; positions up to 1000 leave it unchanged.
        prefs.saveResumePoint("/sdcard/a.mp4", 1024, 60000, 800);
        assertEquals(5000, prefs.getResumePoint("/sdcard/a.mp41024"));
        prefs.saveResumePoint("/sdcard/a.mp4", 1024, 60000, 0);
        assertEquals(-1, prefs.getResumePoint("/sdcard/a.mp41024"));

        prefs.savePlayedPath(prefs.getPlayedFolderKey(), "/sdcard/DCIM");
        prefs.savePlayedPath("other", "2026-12-15");
        assertEquals("/sdcard/DCIM", prefs.getPlayedPath(prefs.getPlayedFolderKey()));
        assertEquals("2026-12-15", prefs.getPlayedPath(prefs.getPlayedDateKey()));
        prefs.deletePlayedPath(prefs.getPlayedFolderKey());
        assertEquals("-1", prefs.getPlayedPath(prefs.getPlayedFolderKey()));

        assertEquals("/sdcard/a.mp4", Uri.parse(prefs.getFilePathByUri("file:///sdcard/a.mp4")).getPath());
    }

    @Test
    public void networkPluginIsTheOneRegistered() throws Exception {
        // The plugin's answers are tested in network.UPnPNetworkWrapperTest; here the page's object.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        UPnPNetworkWrapper network = (UPnPNetworkWrapper) run.js("HufUPnPNetworkPlugin");
        assertEquals("192.168.1.5", network.callNativeUPnPMethod("getIpAddress", "[]"));
    }

    @Test
    public void widgetDialogAnswersWithTheButtonIndex() {
        Widget widget = (Widget) run.js("HUFPALWIDGET");
        widget.showDialog("Delete", "Delete the playlist?", "false",
                "[{\"text\":\"Yes\"},{\"text\":\"No\"}]", true);
        PageRun.idle();
        assertTrue(widget.isVisible());
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.LinearLayout buttons = (android.widget.LinearLayout) dialog.findViewById(
                com.torletro.powerdvd.HPP130219_01.R.id.layoutButtons);
        buttons.getChildAt(1).performClick();
        assertEquals("huf.pal.onDlgJAVACallback(\"1\")", run.lastCall());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyReleasesEveryPlugin() throws Exception {
        int relayPort = ((HufHost.HufPalCore) run.js("HUFPALCORE")).getTcpRelayPort();
        new Socket("127.0.0.1", relayPort).close();
        WifiManager wifi = (WifiManager) run.page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(shadowOf(wifi).getActiveLockCount() > 0);
        // The media server and renderer, started as the settings page starts them.
        ((UPnPDMSWrapper) run.js("HufUPnPDMSPlugin")).callNativeUPnPMethod("startDMS", "[\"Home Media\",\"" + DMS + "\"]");
        int serverPort = port(run.take(DMS, "DMS Start"));
        ((UPnPDMRWrapper) run.js("HufUPnPDMRPlugin")).callNativeUPnPMethod("startDMR", "[\"Home Media\",\"" + DMR + "\"]");
        int rendererPort = port(run.take(DMR, "DMR Start"));
        new Socket("127.0.0.1", serverPort).close();
        new Socket("127.0.0.1", rendererPort).close();

        android.webkit.WebView webView = run.webView();
        Application app = RuntimeEnvironment.getApplication();

        run.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Only the manifest's receiver stays.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            assertTrue(receiver.getBroadcastReceiver() instanceof HufHost.MediaButtonIntentReceiver);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        for (int port : new int[] { relayPort, serverPort, rendererPort }) {
            try {
                new Socket("127.0.0.1", port).close();
                assertTrue("still listening on " + port, false);
            } catch (java.io.IOException expected) {
            }
        }
    }

    private static final String DMS = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
    private static final String DMR = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

    /** The port in a server's successful start answer to the page. */
    private static int port(String[] call) throws Exception {
        JSONObject answer = new JSONObject(call[2]);
        assertEquals("Success", answer.getString("Status"));
        return Uri.parse(answer.getString("Location")).getPort();
    }
}
