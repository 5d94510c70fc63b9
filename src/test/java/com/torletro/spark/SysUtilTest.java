package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.powercinema.kernel.SysUtil;
import com.torletro.util.MiscUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 10: HUFPALSYSUTIL, through the page's buttons where the page calls it, else its registered object. */
@RunWith(RobolectricTestRunner.class)
public class SysUtilTest {
    /** A function every page has: callbacks that no page handler asks for yet are sent to it. */
    private static final String LOG = "console.log";
    private PageRun run;
    private SysUtil sys;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        run = new PageRun(null);
        sys = (SysUtil) run.js("HUFPALSYSUTIL");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    @Test
    public void reportsAddressesAndNetworkState() {
        System.setProperty("huf.host", "127.0.0.1");
        assertEquals("[\"127.0.0.1\"]", sys.getLocalIPList());
        assertTrue(sys.isNetworkConnected());
        WifiManager wifi = (WifiManager) run.page.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(sys.isWifiEnabled());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, sys.getWifiState());
        wifi.setWifiEnabled(true);
        assertTrue(sys.isWifiEnabled());
        ConnectivityManager cm = (ConnectivityManager) run.page.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(sys.isWifiConnected());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(sys.isNetworkConnected());
        assertFalse(sys.isWifiApEnabled());
    }

    @Test
    public void scansAMediaFileAndCallsBack() throws Exception {
        // No page handler scans yet (the photo save, issue 13/14): the answer goes to the page's console.
        File file = TestMedia.writePng(new File(TestMedia.dir(), "new.png"), 64, 48, 0x00ff00);
        sys.scanMedia(file.getAbsolutePath(), LOG);
        String[] call = run.take(LOG, null);
        JSONObject scanned = new JSONObject(call[1]);
        assertEquals(file.getAbsolutePath(), scanned.getString("path"));
        assertTrue(scanned.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(new File(scanned.getString("albumArtURI")).isFile());
    }

    @Test
    public void checksHttpStatusOnLoopback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // No page handler asks it; the answers go to the page's console, told apart by ticket.
            sys.getHTTPStatus("t1", base + "/ok", LOG);
            sys.getHTTPStatus("t2", base + "/missing", LOG);
            sys.getHTTPStatus("t3", "http://127.0.0.1:" + closedPort + "/", LOG);
            java.util.Map<String, JSONObject> answers = new java.util.HashMap<String, JSONObject>();
            for (int i = 0; i < 3; i++) {
                JSONObject answer = new JSONObject(run.take(LOG, null)[1]);
                answers.put(answer.getString("ticket"), answer);
            }
            JSONObject ok = answers.get("t1");
            assertEquals(base + "/ok", ok.getString("url"));
            assertEquals(200, ok.getInt("statusCode"));
            assertTrue(ok.getString("status").contains("200"));
            assertEquals(404, answers.get("t2").getInt("statusCode"));
            assertEquals(-2, answers.get("t3").getInt("statusCode"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deletesAnImageThumbnail() throws Exception {
        TestMedia.Item img = TestMedia.addImage("a.png");
        String thumb = ThumbnailCacheService.getThumbnailPath(run.page.getContentResolver(), img.id, img.path, 3);
        assertTrue(new File(thumb).isFile());
        sys.deleteImageThumbnail("id_medialibrary_image_localmedia_1_" + img.id);
        assertFalse(new File(thumb).exists());
    }

    private void addActivityFor(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "Camera";
        shadowOf(run.page.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void startsCameraAndSettingsAndCallsBackOnTheirResults() throws Exception {
        ShadowActivity shadow = shadowOf(run.page);
        assertFalse(sys.capture());
        assertFalse(sys.isPhotoCameraAvailable());
        addActivityFor(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        assertTrue(sys.isPhotoCameraAvailable());
        assertFalse(sys.isVideoRecorderAvailable());

        // The video browser's camera button: no video recorder, so the photo camera; its end
        // reaches the page (whose handler is empty: issue 13/14).
        run.tap(R.id.buttonVideo);
        run.page.findViewById(R.id.viewVideoBrowser).findViewById(R.id.imageButtonCamera).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.intent.getAction());
        assertEquals(100, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("huf.pal.onCameraFinish()", run.lastCall());

        // About's Miracast settings button.
        run.page.onBackPressed();
        PageRun.settle(300);
        run.tap(R.id.imageButtonAbout);
        run.tap(R.id.AboutPageMiracastSettingButton);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("huf.pal.onSettingsResult()", run.lastCall());

        // No page handler opens the Wi-Fi settings yet; they answer the page's settings callback.
        sys.startWifiSettings("huf.pal.onSettingsResult");
        started = shadow.getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(102, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("huf.pal.onSettingsResult()", run.lastCall());
    }

    @Test
    public void answersTheFileHelpers() throws Exception {
        TestMedia.Item img = TestMedia.addImage("a.png");
        assertEquals("file://" + img.path, sys.getFilePathByUri(img.uri.toString()));
        assertTrue(sys.isFileExist(img.path));
        assertFalse(sys.isFileExist(img.path + ".gone"));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertFalse(sys.isUnmountedExternalStoragePath(img.path));
        MiscUtils.externalStorageUnmounted("file://" + root);
        assertTrue(sys.isUnmountedExternalStoragePath(img.path));
        MiscUtils.externalStorageMounted("file://" + root);
        assertEquals(Build.MODEL, sys.getDeviceModelName());
    }
}
