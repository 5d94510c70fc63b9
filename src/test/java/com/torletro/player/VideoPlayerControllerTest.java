package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.VideoPlayerController;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.wonton.PreferencesMeneger;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 31: a video list handed to MainPage's HUFPALCORE.playVideo starts VideoPlayerController,
 * whose page gets the list and drives HUFVIDEOCONTROLLER; its result goes back to MainPage's page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {
    private PageRun run;
    private MainPage host;
    private String video;

    @Before
    public void setUp() throws Exception {
        run = new PageRun(null);
        host = run.page;
        File f = new File(host.getFilesDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[64]);
        out.close();
        video = f.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page has been called with the function (the player works on its own thread). */
    static void awaitCall(String function) throws InterruptedException {
        for (int i = 0; i < 100 && RecordingWebView.calls(function).isEmpty(); i++) {
            idle();
            Thread.sleep(30);
        }
        assertFalse(function + " in " + RecordingWebView.urls, RecordingWebView.calls(function).isEmpty());
    }

    /** Starts the player the way HUFPALCORE.playVideo does and lets its page finish loading. */
    static ActivityController<VideoPlayerController> startPlayer(PageRun run, String json) {
        ((HufHost.HufPalCore) run.js("HUFPALCORE")).playVideo(json);
        MainPage host = run.page;
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE, started.requestCode);
        ActivityController<VideoPlayerController> controller =
                Robolectric.buildActivity(VideoPlayerController.class, started.intent).setup();
        WebView page = pageOf(controller.get());
        assertTrue(RecordingWebView.urls.contains("file:///android_asset/VideoPlayer.html"));
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/VideoPlayer.html");
        return controller;
    }

    static WebView pageOf(Activity player) {
        return (WebView) ((ViewGroup) player.findViewById(R.id.webviewLayer)).getChildAt(0);
    }

    @Test
    public void playsPausesSeeksStopsAndReturnsWithAResumePoint() throws Exception {
        String json = "[{\"mediaResource\":\"" + video + "\"}]";
        ActivityController<VideoPlayerController> started = startPlayer(run, json);
        VideoPlayerController player = started.get();
        assertEquals(1, RecordingWebView.calls("huf.setupPage").size());
        String setup = RecordingWebView.calls("huf.setupPage").get(0);
        assertTrue(setup, setup.contains("mediaResource") && setup.contains("clip.mp4"));

        WebView page = pageOf(player);
        VideoPlayerController controller = (VideoPlayerController) shadowOf(page).getJavascriptInterface("HUFVIDEOCONTROLLER");
        PreferencesMeneger prefs = (PreferencesMeneger) shadowOf(page).getJavascriptInterface("HUFPREFERENCESMENEGER");
        assertNotNull(shadowOf(page).getJavascriptInterface("HUFPIPEMANAGER"));

        controller.playVideo(video, video);
        awaitCall("huf.pal.VideoPlayer.onPrepared");
        awaitCall("huf.pal.VideoPlayer.onStatusChange(\"PLAYING\")");
        assertEquals(10000, controller.getDuration());
        assertTrue(controller.isPlaying());

        controller.pauseVideo();
        idle();
        assertEquals("PAUSED", controller.getCurState());
        controller.seekTo(5000);
        awaitCall("huf.pal.VideoPlayer.onSeekComplete");
        controller.playPauseVideo();
        idle();
        assertEquals("PLAYING", controller.getCurState());

        // Back: the page is asked to keep the resume point, which it hands to HUFPREFERENCESMENEGER.
        player.onBackPressed();
        String save = RecordingWebView.calls("huf.pal.VideoPlayer.saveResumePoint").get(0);
        assertTrue(save, save.contains("clip.mp4\",\"10000\",\"5000\")"));
        long size = new File(video).length();
        prefs.saveResumePoint(video, size, 10000, 5000);
        assertEquals(5000, prefs.getResumePoint(video + size));
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        controller.stopVideo();
        idle();
        assertEquals("DESTROY", controller.getCurState());

        // MainPage gets the player's result (request 101) and tells its page.
        shadowOf(host).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertTrue(RecordingWebView.calls().contains("HUFPALNATIVECALLBACK(\"_onVideoPlayerFinish\")"));
    }
    @Test
    public void screenZoomBrightnessTrackDialogsAndUiLock() throws Exception {
        FileOutputStream srt = new FileOutputStream(new File(host.getFilesDir(), "clip.srt"));
        srt.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
        srt.close();
        final List<MediaPlayer> engines = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                ReflectionHelpers.setField(shadow, "videoWidth", 1920);
                ReflectionHelpers.setField(shadow, "videoHeight", 1080);
                engines.add(mp);
            }
        });
        VideoPlayerController player = startPlayer(run, "{\"mediaResource\":\"" + video + "\"}").get();
        player.playVideo(video, video);
        awaitCall("huf.pal.VideoPlayer.onStatusChange(\"PLAYING\")");
        // The cue of the .srt beside the video shows on the subtitle view at its time.
        TextView subtitle = (TextView) player.findViewById(R.id.timedTextView);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        for (int i = 0; i < 150 && !"\nHello\n".equals(subtitle.getText().toString()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("\nHello\n", subtitle.getText().toString());

        // The engine reports the size of the picture.
        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(engines.get(0), "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(engines.get(0), 1920, 1080);

        Point screen = new Point();
        player.getWindowManager().getDefaultDisplay().getRealSize(screen);
        TextureView video = (TextureView) player.findViewById(R.id.videoTextureView);
        assertEquals(screen.x, video.getLayoutParams().width);
        assertEquals(screen.x * 1080 / 1920, video.getLayoutParams().height);

        // Overflow menu -> zoom menu: full screen covers the screen, stretch fills it.
        player.findViewById(R.id.videoOverFlowBtn).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.getLatestPopupWindow().getContentView().findViewById(R.id.VideoZoom).performClick();
        PopupWindow zoomMenu = app.getLatestPopupWindow();
        zoomMenu.getContentView().findViewById(R.id.VideoFullScreen).performClick();
        assertEquals(screen.y * 1920 / 1080, video.getLayoutParams().width);
        assertEquals(screen.y, video.getLayoutParams().height);
        zoomMenu.getContentView().findViewById(R.id.VideoStretch).performClick();
        assertEquals(screen.x, video.getLayoutParams().width);
        assertEquals(screen.y, video.getLayoutParams().height);
        // Zoom dialog: progress 100 is 150 %, centred with negative margins.
        zoomMenu.getContentView().findViewById(R.id.ScaleVideoWindow).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressControlBar)).setProgress(100);
        assertEquals((int) (1.5 * screen.x), video.getLayoutParams().width);
        assertEquals((screen.x - (int) (1.5 * screen.x)) / 2, ((ViewGroup.MarginLayoutParams) video.getLayoutParams()).leftMargin);

        // Brightness dialog sets the window's brightness.
        player.findViewById(R.id.videoOverFlowBtn).performClick();
        app.getLatestPopupWindow().getContentView().findViewById(R.id.VideoBrightness).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressControlBar)).setProgress(60);
        assertEquals(0.6f, player.getWindow().getAttributes().screenBrightness, 0.001f);

        // Audio tracks: the engine reports none. Subtitle tracks: the .srt beside the video, then None.
        player.findViewById(R.id.ImageButtonSelectAudio).performClick();
        ListView audio = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectListView);
        assertEquals(1, audio.getAdapter().getCount());
        assertEquals("None", audio.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();
        player.findViewById(R.id.ImageButtonSelectSubtitle).performClick();
        ListView subtitles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectListView);
        assertEquals(2, subtitles.getAdapter().getCount());
        assertEquals("clip.srt", subtitles.getAdapter().getItem(0));
        subtitles.performItemClick(subtitles.getAdapter().getView(1, null, subtitles), 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertEquals("", subtitle.getText().toString());

        // UI lock hides the controls; unlocking shows them again.
        View controls = player.findViewById(R.id.layerBottomController);
        player.findViewById(R.id.videoUILockBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, controls.getVisibility());
        player.findViewById(R.id.videoUILockBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controls.getVisibility());
    }
    @Test
    public void aFileThatCannotOpenReachesThePageAsError1() throws Exception {
        File bad = new File(host.getFilesDir(), "broken.mp4");
        new FileOutputStream(bad).close();
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, Uri.parse(bad.getPath())),
                new java.io.IOException("not a video"));
        VideoPlayerController player = startPlayer(run, "{\"mediaResource\":\"" + bad.getPath() + "\"}").get();
        player.playVideo(bad.getPath(), bad.getPath());
        awaitCall("huf.pal.VideoPlayer.onError(\"1\")");
        assertEquals("ERROR", player.getCurState());
        assertFalse(player.isPlaying());
    }
}
