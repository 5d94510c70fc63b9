/*
 * Launches MainPage with its default intent and checks it from the page's side: the bridge objects
 * on the WebView, the page load and its setup call, the licence check inside and after the trial,
 * the activation and server-name dialogs, menu, Back, media-button and rotation events, the
 * welcome and saving dialogs, and HUFPALCORE's HTTP requests. The state is read back through
 * HUFLAYOUTMANAGER's current view name, activity views, Robolectric's latest dialog and
 * RecordingWebView's log of calls Java made on the page. Most steps settle or idle the main looper
 * first, because the page answers through posted work and background threads.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.layout.LayoutManager;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.wonton.ProductActivation;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 1, 3, 4 and 8: MainPage as launched and its page's setup, the system events it forwards to
 * the page, HUFPALCORE and the licence check as the page drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * Fresh for each test; anExpiredTrialOffersOnlyActivationAndCancelLeaves destroys it and
     * assigns a second run.
     */
    private PageRun run;

    @Before
    public void setUp() {
        // Installed before the page is launched, so it starts against the test media store.
        TestMedia.install();
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    /**
     * The name HUFLAYOUTMANAGER reports for the view shown, such as "Home", "About" or
     * "MusicPlayer".
     */
    private String shown() {
        return ((LayoutManager) run.js("HUFLAYOUTMANAGER")).getCurrentViewName();
    }

    private String text(int id) {
        return ((TextView) run.page.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so a dialog whose showing was posted is on screen; otherwise the previous dialog
     * could be returned.
     */
    private Dialog latestDialog() {
        PageRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The text field is the first child of the linearLayoutEditText group; the activation and name
     * dialogs are both read this way.
     */
    private EditText field(Dialog dialog) {
        return (EditText) ((LinearLayout) dialog.findViewById(R.id.linearLayoutEditText)).getChildAt(0);
    }

    @Test
    public void startRegistersObjectsAndThePageShowsHomeInsideTheTrial() throws Exception {
        // Every bridge object the page uses; the name is the assertion message, so a failure tells
        // which one is missing.
        String[] names = { "HUFPALCORE", "HUFPALWIDGET", "HUFLANGUAGESET", "HUFPALAUDIOPLAYER",
                "HUFPALLOCALDEVICEBROWSE", "HUFPALSYSUTIL", "HufUPnPDMCPlugin", "HufUPnPDMRPlugin",
                "HufUPnPDMSPlugin", "HUFPHOTOPLAYER", "HUFDOWNLOADMANAGER", "HUFPIPEMANAGER", "HUFUPDATE",
                "HUFBROADCASTMONITOR", "HUFPALDMRCONTROLLER", "HUFPIPECONTROLLER", "HUFPRODUCTACTIVATION",
                "HUFANDROIDPROFILE", "HUFLAYOUTMANAGER", "HufUPnPNetworkPlugin", "HUFPREFERENCESMENEGER" };
        for (String name : names)
            assertNotNull(name, run.js(name));
        // The WebView must sit directly in the webviewLayer container.
        assertSame(run.page.findViewById(R.id.webviewLayer), run.webView().getParent());
        // A plain launch loads the page asset first and calls setupPage with an empty string
        // parameter.
        assertEquals("file:///android_asset/MainPage.html", RecordingWebView.urls.get(0));
        assertEquals("huf.setupPage(\"\")", RecordingWebView.calls("huf.setupPage").get(0));

        // The page's setup asked the licence check (inside the trial, not activated) and showed Home.
        PageRun.settle(300);
        // After 300 ms the page's setup has run the licence check and shown Home.
        assertEquals("Home", shown());
        assertEquals(View.VISIBLE, run.page.findViewById(R.id.viewHome).getVisibility());
        ProductActivation activation = (ProductActivation) run.js("HUFPRODUCTACTIVATION");
        // 0 means not activated; 30 remaining days is what a fresh trial reports here.
        assertEquals(0, activation.isActivated());
        assertEquals(30, activation.checkRemainingDays());
    }

    @Test
    public void anExpiredTrialOffersOnlyActivationAndCancelLeaves() throws Exception {
        // The first run is destroyed because the trial times must be stored before the page
        // launches again.
        run.destroy();
        // Start 1000 ms and end 2000 ms, both long past, so the trial reads as expired and 0 days
        // remain.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("trialStartTime", 1000L).putLong("trialEndTime", 2000L).commit();
        // The trial's second copy is kept at a path fixed when the class loads, shared by the
        // tests that follow: its content is put back at the end.
        Field folder = ProductActivation.class.getDeclaredField("TRIAL_FOLDER");
        folder.setAccessible(true);
        File copy = new File((String) folder.get(null), "my.cache");
        // null records that no copy existed, so the finally block deletes rather than rewrites it.
        byte[] kept = copy.isFile() ? Files.readAllBytes(copy.toPath()) : null;
        try {
            // The relaunched page reads the expired times during its setup.
            run = new PageRun(null);
            PageRun.settle(300);
            assertEquals(0, ((ProductActivation) run.js("HUFPRODUCTACTIVATION")).checkRemainingDays());
            ActivateDialog activate = (ActivateDialog) latestDialog();
            assertTrue(activate.isShowing());
            assertEquals("Free Trial has expired", ((TextView) activate.findViewById(R.id.message)).getText().toString());
            // With the trial expired Home stays hidden and only the activation dialog is offered.
            assertEquals(View.GONE, run.page.findViewById(R.id.viewHome).getVisibility());
            // Cancel when expired finishes the activity, unlike Back inside the trial, which
            // leaves it running.
            activate.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            assertTrue(run.page.isFinishing());
        } finally {
            // Restoring in finally keeps the shared copy the same for later tests even when an
            // assertion fails.
            if (kept != null)
                Files.write(copy.toPath(), kept);
            else
                copy.delete();
        }
    }

    @Test
    public void aboutOffersActivationAndAKeyIsRefused() {
        // tap idles 300 ms before and after, so the About page and its cross-fade are done.
        run.tap(R.id.imageButtonAbout);
        assertEquals("About", shown());
        // Shows the same 30 days checkRemainingDays gave at launch.
        assertEquals("30", text(R.id.AboutPageActivationDays));

        run.tap(R.id.AboutPageActivationButton);
        ActivateDialog activate = (ActivateDialog) latestDialog();
        assertEquals("Free version activation", ((TextView) activate.findViewById(R.id.title)).getText().toString());
        assertEquals("Please enter your serial number", ((TextView) activate.findViewById(R.id.message)).getText().toString());
        // OK stays disabled while the field is empty.
        assertFalse(activate.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        field(activate).setText("ABCD-EFGH");
        // HUFPRODUCTACTIVATION refuses this key, so activation stays at 0 below.
        activate.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The page handed the key to HUFPRODUCTACTIVATION: refused, the dialog is offered again.
        ActivateDialog again = (ActivateDialog) latestDialog();
        // A new dialog instance is shown, not the first one updated.
        assertNotSame(activate, again);
        assertTrue(again.isShowing());
        assertEquals("You did not enter a valid serial number. Please re-enter the number.",
                ((TextView) again.findViewById(R.id.message)).getText().toString());
        assertEquals(0, ((ProductActivation) run.js("HUFPRODUCTACTIVATION")).isActivated());

        // Back cancels; inside the trial the page stays.
        again.onBackPressed();
        // Cancelling answers the page's cancel callback with an empty argument.
        assertTrue(RecordingWebView.calls().contains("huf.pal.onDlgCancelCallback(\"\")"));
        assertFalse(run.page.isFinishing());
    }

    @Test
    public void systemEventsReachThePage() throws Exception {
        TestMedia.Item song = TestMedia.addAudio("s1.mp3", "Ann", "First");
        // A 60000 ms duration is registered for the song's data source, so the shadow player can
        // prepare it and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.page, Uri.parse(song.path)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Menu: the page shows About; Back: the page goes back to Home.
        PageRun.settle(300);
        // Handing the activity a menu is how the menu key reaches the page, which then shows
        // About.
        run.page.onCreateOptionsMenu(new RoboMenu(run.page));
        PageRun.settle(300);
        assertEquals("About", shown());
        // Back is forwarded to the page, which returns to Home.
        run.page.onBackPressed();
        PageRun.settle(300);
        assertEquals("Home", shown());

        // A media button goes to the page shown: the music player, playing the song, pauses.
        run.tap(R.id.buttonMusic);
        run.songs();
        PageRun.settle(500);
        // The row is found by its title in the song list.
        run.songRow("s1").performClick();
        PageRun.settle(300);
        assertEquals("MusicPlayer", shown());
        AudioPlayer player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        assertTrue(player.isPlaying());
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // An ACTION_UP pause key; the receiver is called directly with the page as its context.
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        new HufHost.MediaButtonIntentReceiver().onReceive(run.page, button);
        PageRun.idle();
        assertTrue(player.isPaused());

        // Rotation: the WebView stays in its layer; the page hears of it.
        Configuration rotated = new Configuration(run.page.getResources().getConfiguration());
        // Flips whichever orientation is current, so the new configuration always differs.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // Afterwards the WebView must still sit in webviewLayer and the page must have been told
        // the new side.
        run.controller.configurationChange(rotated);
        assertSame(run.page.findViewById(R.id.webviewLayer), run.webView().getParent());
        String side = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        assertTrue(RecordingWebView.calls().contains("HUFPALNATIVECALLBACK(\"_onOrientationChanged\",\"" + side + "\")"));

        // Back from the player, the browser, then Home: the page leaves.
        for (int i = 0; i < 3; i++) {
            assertFalse(run.page.isFinishing());
            run.page.onBackPressed();
            PageRun.settle(300);
        }
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void aboutOpensTheUserGuideAndTheServerNameDialog() {
        run.tap(R.id.imageButtonAbout);
        run.tap(R.id.AboutPageUserGuideButton);
        // The user guide is started for a result and opens PureWebView.
        Intent guide = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals(PureWebView.class.getName(), guide.getComponent().getClassName());

        // The name dialog shows the server's name; its OK button follows the minimum length (1).
        run.tap(R.id.AboutPageDMSSettingButton);
        run.tap(R.id.DMSSettingPageFriendlyNameButton);
        NativeDialog input = (NativeDialog) latestDialog();
        // The server's name as the dialog shows it.
        assertEquals("Home Media", field(input).getText().toString());
        field(input).setText("");
        // With the minimum length 1, an empty name disables OK and one of three characters enables
        // it.
        assertFalse(input.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        field(input).setText("Den");
        assertTrue(input.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void welcomeAndSavingDialogsAnswerThePage() {
        // No page handler opens these; they answer the page's own callbacks.
        HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");
        // The fifth argument, "later", is the id the negative button hands back to
        // onDlgCancelCallback.
        core.showWelcomeNativeDialog("Welcome", "Trial", "", "false", "later", 0, 0, "Buy", "Continue Trial", false);
        WelcomeDialog welcome = (WelcomeDialog) latestDialog();
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.welcomedialog_title)).getText().toString());
        welcome.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("huf.pal.onDlgCancelCallback(\"later\")", run.lastCall());

        // Saving: shown only when show is "true"; the ignore button answers 1.
        core.showSaveNativeDialog("Save", "Saving", "50%", "50", "OK", "Ignore", "Cancel", "false", "true");
        // With show "false" nothing new appears: the latest dialog is still the welcome one.
        assertSame(welcome, latestDialog());
        core.showSaveNativeDialog("Save", "Saving", "50%", "50", "OK", "Ignore", "Cancel", "true", "true");
        SaveDialog save = (SaveDialog) latestDialog();
        // The progress argument "50" becomes the bar's progress.
        assertEquals(50, ((android.widget.ProgressBar) save.findViewById(R.id.progressBar)).getProgress());
        save.findViewById(R.id.ignoreButton).performClick();
        assertEquals("huf.pal.onDlgJAVACallback(\"1\")", run.lastCall());
    }

    @Test
    public void httpRequestAnswersThroughHttpCallback() throws Exception {
        // No page handler sends a request; the answer goes to the page's _httpCallback.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Thread serve = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    // One read takes the request without parsing it; the reply is fixed whatever
                    // was asked.
                    in.read(buf);
                    OutputStream out = s.getOutputStream();
                    // Content-Length 8 matches the eight bytes of the body.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 8\r\n\r\nhi there".getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                }
            }
        };
        serve.start();
        try {
            HufHost.HufPalCore core = (HufHost.HufPalCore) run.js("HUFPALCORE");
            // Request id 7 comes back as the first argument, then the status and the body with its
            // space escaped as %20.
            core.sendXmlHttpRequest(7, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET", "", "", "{}");
            assertTrue(run.await("huf.pal._httpCallback(\"7\",\"200\",\"hi%20there\")", 5000));

            // Nothing listens on the port any more: status 500 and no body.
            serve.join(5000);
            server.close();
            core.sendXmlHttpRequest(8, "http://127.0.0.1:" + server.getLocalPort() + "/", "GET", "", "", "{}");
            // A failed connection is answered with status 500 and an empty body.
            assertTrue(run.await("huf.pal._httpCallback(\"8\",\"500\",\"\")", 5000));
        } finally {
            // Closes again when an assertion failed early; closing an already closed ServerSocket
            // has no effect.
            server.close();
        }
    }
}
