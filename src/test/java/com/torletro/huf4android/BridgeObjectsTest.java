/*
 * Drives the page's broadcast monitor and preferences bridge objects through a launched MainPage,
 * and checks what destroying the page releases. Each test installs the test media store, builds a
 * fresh PageRun and destroys it afterwards. Broadcasts go to the application, and the main looper
 * is idled so receivers and the page calls they post have run before asserting. The broadcast test
 * reads the music browser's rows and RecordingWebView's log of page calls. The destroy test first
 * opens the relay port, the wifi lock and both UPnP servers, then checks each is gone.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torletro.TestMedia;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.wonton.BroadcastMonitor;
import com.torletro.wonton.PreferencesMeneger;

import java.net.Socket;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 6 and 7: HUFBROADCASTMONITOR and HUFPREFERENCESMENEGER as the page meets them, and what
 * MainPage releases when it is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeObjectsTest {
    /**
     * Built in setUp and destroyed in tearDown; destroyReleasesEveryPlugin destroys it itself too,
     * which is harmless because PageRun.destroy acts only once.
     */
    private PageRun run;

    @Before
    public void setUp() {
        // Installed before PageRun launches the page, so the page starts against the test media
        // store.
        TestMedia.install();
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    /**
     * Sends to every receiver registered on the application, then idles the main looper so their
     * work is done before the caller asserts.
     */
    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        PageRun.idle();
    }

    /**
     * A wifi network-state broadcast whose shadow NetworkInfo is TYPE_WIFI, available, and
     * CONNECTED or DISCONNECTED in both its detailed and coarse state.
     */
    private static Intent wifiState(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** The songs the music browser shows, in the rows of its first album. */
    private int songsShown() {
        // Both test songs share artist Ann and album First, so they sit in the list's first group
        // and its row count equals the number of songs.
        ListView list = (ListView) run.page.findViewById(R.id.music_listView);
        return ((ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists)).getChildCount();
    }

    @Test
    public void broadcastsReachThePageCallback() throws Exception {
        // The page's setup set its callback; the scanner's end reloads the browser shown.
        TestMedia.addAudio("s1.mp3", "Ann", "First");
        run.tap(R.id.buttonMusic);
        run.songs();
        // Gives the browser's background loading time to fill the list before its rows are
        // counted.
        PageRun.settle(500);
        assertEquals(1, songsShown());
        // Only the store gains the song; the list still shows one row until the scanner-finished
        // broadcast makes the page reload.
        TestMedia.addAudio("s2.mp3", "Ann", "First");
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        PageRun.settle(500);
        assertEquals(2, songsShown());

        // Read before the broadcast so the expected JSON holds the same wifiState the monitor
        // reports; the JSON is passed as an escaped JS string argument.
        int wifi = ((WifiManager) run.page.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState();
        broadcast(wifiState(true));
        assertEquals("huf.pal.onBroadcastReceived(\"" + WifiManager.NETWORK_STATE_CHANGED_ACTION
                + "\",\"{\\\"isConnected\\\":true,\\\"wifiState\\\":" + wifi + "}\")", run.lastCall());

        // After unset (no page handler asks it), broadcasts no longer reach the page.
        ((BroadcastMonitor) run.js("HUFBROADCASTMONITOR")).unsetBroadcastReceivedCallback("huf.pal.onBroadcastReceived");
        // An unchanged count of recorded page calls after the mounted broadcast shows nothing
        // reached the page.
        int before = RecordingWebView.calls().size();
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertEquals(before, RecordingWebView.calls().size());
    }

    @Test
    public void preferencesKeepThePlayedPathsByType() {
        // No page handler keeps these (VideoPlayerControllerTest keeps a resume point through its page).
        PreferencesMeneger prefs = (PreferencesMeneger) run.js("HUFPREFERENCESMENEGER");
        prefs.savePlayedPath(prefs.getPlayedFolderKey(), "/sdcard/DCIM");
        // This value is expected back under getPlayedDateKey(), so the test requires that key to
        // reach the slot written under "other".
        prefs.savePlayedPath("other", "2026-12-15");
        assertEquals("/sdcard/DCIM", prefs.getPlayedPath(prefs.getPlayedFolderKey()));
        assertEquals("2026-12-15", prefs.getPlayedPath(prefs.getPlayedDateKey()));
        prefs.deletePlayedPath(prefs.getPlayedFolderKey());
        // "-1" is what getPlayedPath answers once the path is deleted.
        assertEquals("-1", prefs.getPlayedPath(prefs.getPlayedFolderKey()));
    }

    @Test
    public void destroyReleasesEveryPlugin() throws Exception {
        // Connecting and closing once proves the relay listens before destroy; the same connect
        // must fail afterwards.
        int relayPort = ((HufHost.HufPalCore) run.js("HUFPALCORE")).getTcpRelayPort();
        new Socket("127.0.0.1", relayPort).close();
        WifiManager wifi = (WifiManager) run.page.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // At least one wifi lock is held while the page lives; zero are expected after destroy.
        assertTrue(shadowOf(wifi).getActiveLockCount() > 0);
        // The media server and renderer, started from the settings page's check boxes.
        run.tap(R.id.imageButtonAbout);
        run.tap(R.id.AboutPageDMSSettingButton);
        run.tap(R.id.checkBoxDMSSettingEnable);
        // take waits up to 10 s for the server's start answer; port() checks its Status and reads
        // the Location's port.
        int serverPort = port(run.take(DMS, "DMS Start"));
        run.tap(R.id.checkBoxDMSSettingRendererEnable);
        int rendererPort = port(run.take(DMR, "DMR Start"));
        new Socket("127.0.0.1", serverPort).close();
        new Socket("127.0.0.1", rendererPort).close();

        // Captured before destroy so the checks afterwards look at the same WebView and
        // application.
        android.webkit.WebView webView = run.webView();
        Application app = RuntimeEnvironment.getApplication();

        // Pauses, stops and destroys the activity; tearDown's later destroy then does nothing.
        run.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Only the manifest's receiver stays.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            assertTrue(receiver.getBroadcastReceiver() instanceof HufHost.MediaButtonIntentReceiver);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // A connection that succeeds fails the test, naming the port; IOException is the expected
        // outcome.
        for (int port : new int[] { relayPort, serverPort, rendererPort }) {
            try {
                new Socket("127.0.0.1", port).close();
                assertTrue("still listening on " + port, false);
            } catch (java.io.IOException expected) {
            }
        }
    }

    /**
     * Callback functions the page's UPnP server and renderer are called with; take matches the
     * text before the opening bracket.
     */
    private static final String DMS = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
    private static final String DMR = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

    /** The port in a server's successful start answer to the page. */
    private static int port(String[] call) throws Exception {
        // call[0] is the function, call[1] its first argument such as "DMS Start", call[2] the
        // JSON answer.
        JSONObject answer = new JSONObject(call[2]);
        assertEquals("Success", answer.getString("Status"));
        return Uri.parse(answer.getString("Location")).getPort();
    }
}
