package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.VideoPlayerController;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.wonton.PreferencesMeneger;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 2: a video list handed to HUFPALCORE.playVideo starts VideoPlayerController, whose page gets
 * the list and drives HUFVIDEOCONTROLLER.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VideoPlayerControllerTest {
    private HufHost host;
    private String video;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.urls.clear();
        host = Robolectric.buildActivity(HufHost.class).setup().get();
        File f = new File(host.getFilesDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[64]);
        out.close();
        video = f.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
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
    static ActivityController<VideoPlayerController> startPlayer(HufHost host, String json) {
        host.getHufPalCore().playVideo(json);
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
        ActivityController<VideoPlayerController> started = startPlayer(host, json);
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
    }
}
