package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.TestMedia;
import com.torletro.layout.VideoPlayerController;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MainPage launched by another app for a video (the player's control bar
 * hides itself, the return ends MainPage) or a song (a call pauses it).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleVideoAndCallsTest {
    private PageRun run;

    @Before
    public void setUp() {
        TestMedia.install();
    }

    @After
    public void tearDown() {
        if (run != null)
            run.destroy();
    }

    /** MainPage launched with a VIEW intent for the file, which the engine stand-in plays for a minute. */
    private void open(String path, String mime) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        run = new PageRun(new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MainPage.class)
                .setDataAndType(Uri.fromFile(new File(path)), mime));
    }

    /** The video player MainPage's page started, with its own page loaded and the video prepared. */
    private ActivityController<VideoPlayerController> startedPlayer() throws Exception {
        open(TestMedia.addVideo("v.mp4").path, "video/mp4");
        ShadowActivity.IntentForResult started = shadowOf(run.page).getNextStartedActivityForResult();
        assertEquals(HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE, started.requestCode);
        ActivityController<VideoPlayerController> player =
                Robolectric.buildActivity(VideoPlayerController.class, started.intent).setup();
        assertTrue(run.await("huf.pal.VideoPlayer.onPrepared()", 5000));
        return player;
    }

    /** The main looper's clock moved on by ms, a frame at a time (so that animations end in it). */
    private static void after(long ms) {
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void videoControlBarHidesItselfUnlessAControlIsHeld() throws Exception {
        VideoPlayerController player = startedPlayer().get();
        View back = player.findViewById(R.id.TopBackButton);
        after(1000);
        assertTrue(back.isEnabled());
        // Held while a control is pressed, then hidden a while after it is let go.
        touch(player.findViewById(R.id.seekBar), MotionEvent.ACTION_DOWN);
        after(6000);
        assertTrue(back.isEnabled());
        touch(player.findViewById(R.id.seekBar), MotionEvent.ACTION_UP);
        after(6000);
        assertFalse(back.isEnabled());
    }

    @Test
    public void videoSentByAnotherAppEndsMainPageWhenThePlayerReturns() throws Exception {
        VideoPlayerController player = startedPlayer().get();
        player.findViewById(R.id.TopBackButton).performClick();
        assertTrue(player.isFinishing());
        shadowOf(run.page).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertTrue(run.page.isFinishing());
    }

    @Test
    public void callPausesTheMusic() throws Exception {
        open(TestMedia.addAudio("s.mp3", "Ann", "First").path, "audio/mpeg");
        AudioPlayer music = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        PageRun.idle();
        assertTrue(music.isPlaying());
        TelephonyManager phone = (TelephonyManager) run.page.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        PageRun.idle();
        assertTrue(music.isPaused());
    }
}
