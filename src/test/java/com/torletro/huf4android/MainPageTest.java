package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.wonton.ProductActivation;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 9, jobs 1, 3 and 4: MainPage as launched, its page's load, the system events it forwards
 * to the page, and HUFPALCORE as the page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private PageRun run;

    @Before
    public void setUp() {
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private boolean called(String call) {
        return RecordingWebView.calls().contains(call);
    }

    @Test
    public void startRegistersObjectsLoadsPageAndChecksTrial() {
        String[] names = { "HUFPALCORE", "HUFPALWIDGET", "HUFLANGUAGESET", "HUFPALAUDIOPLAYER",
                "HUFPALLOCALDEVICEBROWSE", "HUFPALSYSUTIL", "HufUPnPDMCPlugin", "HufUPnPDMRPlugin",
                "HufUPnPDMSPlugin", "HUFPHOTOPLAYER", "HUFDOWNLOADMANAGER", "HUFPIPEMANAGER", "HUFUPDATE",
                "HUFBROADCASTMONITOR", "HUFPALDMRCONTROLLER", "HUFPIPECONTROLLER", "HUFPRODUCTACTIVATION",
                "HUFANDROIDPROFILE", "HUFLAYOUTMANAGER", "HufUPnPNetworkPlugin", "HUFPREFERENCESMENEGER" };
        for (String name : names)
            assertNotNull(name, run.js(name));
        assertSame(run.page.findViewById(R.id.webviewLayer), run.webView().getParent());
        assertEquals("file:///android_asset/MainPage.html", RecordingWebView.urls.get(0));

        assertEquals("huf.setupPage(\"\")", run.lastCall());

        // What the page's setup asks: inside the trial, not activated; a key is refused.
        ProductActivation activation = (ProductActivation) run.js("HUFPRODUCTACTIVATION");
        assertEquals(0, activation.isActivated());
        assertEquals(30, activation.checkRemainingDays());
        assertEquals(0, activation.validateActivationKey("ABCD-EFGH-1234"));
        assertEquals(0, activation.isActivated());
    }

    @Test
    public void systemEventsReachThePage() throws Exception {
        run.page.onBackPressed();
        assertEquals("HUFPALNATIVECALLBACK(\"_onBack\")", run.lastCall());
        run.page.onCreateOptionsMenu(new RoboMenu(run.page));
        assertEquals("HUFPALNATIVECALLBACK(\"_onMenu\")", run.lastCall());

        run.page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(called("HUFPALNATIVECALLBACK(\"_onVolumeChange\")"));
        assertEquals("huf.pal.onVolumeChangeCallback()", run.lastCall());

        // The page's setup shows Home; a media button goes to the page controller shown.
        ((com.torletro.layout.LayoutManager) run.js("HUFLAYOUTMANAGER")).setNewView("Home");
        PageRun.idle();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        new HufHost.MediaButtonIntentReceiver().onReceive(run.page, button);
        assertTrue(run.await("huf.MusicPlayerController.onNextButtonClick()", 1000));

        Configuration rotated = new Configuration(run.page.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        run.controller.configurationChange(rotated);
        assertSame(run.page.findViewById(R.id.webviewLayer), run.webView().getParent());
        String side = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        assertTrue(called("HUFPALNATIVECALLBACK(\"_onOrientationChanged\",\"" + side + "\")"));
        assertTrue(run.lastCall().startsWith("HUFPALNATIVECALLBACK(\"_onSizeChanged\","));

        run.controller.pause();
        assertEquals("huf.pal.onPlayerStopCallback()", run.lastCall());
        run.controller.resume();

        // The video player's result: HUFPALCORE.playVideo starts it for request 101.
        HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");
        core.playVideo("[{\"mediaResource\":\"/sdcard/a.mp4\"}]");
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals("com.torletro.layout.VideoPlayerController", started.getComponent().getClassName());
        shadowOf(run.page).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals("HUFPALNATIVECALLBACK(\"_onVideoPlayerFinish\")", run.lastCall());
        shadowOf(run.page).receiveResult(started, Activity.RESULT_CANCELED,
                new Intent().putExtra(HufHost.VIDEOPLAYBACK_EXTRA_IS_STORAGE_UNMOUNTED, true));
        assertEquals("HUFPALNATIVECALLBACK(\"_onVideoPlayerError\")", run.lastCall());
    }

    @Test
    public void settingsScreensAnswerTheirCallbacks() {
        com.torletro.spark.powercinema.kernel.SysUtil sys =
                (com.torletro.spark.powercinema.kernel.SysUtil) run.js("HUFPALSYSUTIL");
        sys.startMiracastSettings("huf.pal.onSettingsResult");
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        shadowOf(run.page).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("huf.pal.onSettingsResult()", run.lastCall());
    }

    @Test
    public void coreConfigToastAndStrings() {
        HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");
        assertFalse(core.isCLDMSOnly());
        assertTrue(core.isEnabledDMS());
        assertTrue(core.isEnabledDMR());
        assertTrue(core.isEnabledDMC());

        core.showToast("Saved", 0);
        PageRun.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        assertEquals("Free Trial has expired", core.getStringFromResource("Free Trial has expired"));
        assertEquals("", core.getStringFromResource("No such text here"));

        core.openUserGuide();
        Intent guide = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals(PureWebView.class.getName(), guide.getComponent().getClassName());
    }

    private Dialog latestDialog() {
        PageRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    private EditText field(Dialog dialog) {
        return (EditText) ((LinearLayout) dialog.findViewById(R.id.linearLayoutEditText)).getChildAt(0);
    }

    @Test
    public void nativeDialogsAnswerThePage() {
        HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");

        // Input: the OK button follows the minimum length.
        core.showNativeDialog("Name", "Server name", "false", "ab", 3, 10, "OK", "Cancel", true);
        NativeDialog input = (NativeDialog) latestDialog();
        assertFalse(input.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        field(input).setText("abc");
        assertTrue(input.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        input.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("huf.pal.onDlgCallback(\"abc\")", run.lastCall());
        assertFalse(input.isShowing());

        // Activation: the key goes to the page, which asks HUFPRODUCTACTIVATION: refused.
        core.showActivateNativeDialog("Activation", "Free Trial has expired", "<a href=\"#\">How</a>", "",
                "false", "", 1, 64, "Activate", "Cancel", true);
        ActivateDialog activate = (ActivateDialog) latestDialog();
        field(activate).setText("ABCD-EFGH");
        activate.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("huf.pal.onDlgCallback(\"ABCD-EFGH\")", run.lastCall());
        assertEquals(0, ((ProductActivation) run.js("HUFPRODUCTACTIVATION")).validateActivationKey("ABCD-EFGH"));

        // Back on a dialog shown with needPopView cancels with its text.
        core.showActivateNativeDialog("Activation", "", "", "", "true", "KEY", 1, 64, "Activate", "Cancel", true);
        latestDialog().onBackPressed();
        assertEquals("huf.pal.onDlgCancelCallback(\"KEY\")", run.lastCall());

        core.showWelcomeNativeDialog("Welcome", "Trial", "", "false", "later", 0, 0, "Buy", "Continue Trial", false);
        WelcomeDialog welcome = (WelcomeDialog) latestDialog();
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.welcomedialog_title)).getText().toString());
        welcome.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("huf.pal.onDlgCancelCallback(\"later\")", run.lastCall());

        // Saving: shown only when show is "true"; the ignore button answers 1.
        core.showSaveNativeDialog("Save", "Saving", "50%", "50", "OK", "Ignore", "Cancel", "false", "true");
        assertSame(welcome, latestDialog());
        core.showSaveNativeDialog("Save", "Saving", "50%", "50", "OK", "Ignore", "Cancel", "true", "true");
        SaveDialog save = (SaveDialog) latestDialog();
        assertEquals(50, ((android.widget.ProgressBar) save.findViewById(R.id.progressBar)).getProgress());
        save.findViewById(R.id.ignoreButton).performClick();
        assertEquals("huf.pal.onDlgJAVACallback(\"1\")", run.lastCall());

        core.showNetworkNativeDialog("home", "192.168.1.5", "", "192.168.1.1");
        Dialog network = latestDialog();
        assertEquals("192.168.1.5", ((TextView) network.findViewById(R.id.network_info_dialog_ip_address)).getText().toString());
        assertEquals("Unknown", ((TextView) network.findViewById(R.id.network_info_dialog_mac_address)).getText().toString());
        network.findViewById(R.id.network_info_dialog_closeButton).performClick();
        assertFalse(network.isShowing());
    }

    @Test
    public void httpRequestAnswersThroughHttpCallback() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Thread serve = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    in.read(buf);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 8\r\n\r\nhi there".getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                }
            }
        };
        serve.start();
        try {
            HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");
            core.sendXmlHttpRequest(7, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET", "", "", "{}");
            assertTrue(run.await("huf.pal._httpCallback(\"7\",\"200\",\"hi%20there\")", 5000));

            // Nothing listens on the port any more: status 500 and no body.
            serve.join(5000);
            server.close();
            core.sendXmlHttpRequest(8, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET", "", "", "{}");
            assertTrue(run.await("huf.pal._httpCallback(\"8\",\"500\",\"\")", 5000));
        } finally {
            server.close();
        }
    }
}
