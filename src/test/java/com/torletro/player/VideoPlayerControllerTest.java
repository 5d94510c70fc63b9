/*
 * Robolectric tests that take a video from MainPage's video browser into VideoPlayerController and
 * check playback, the player's own controls, errors and the result handed back to MainPage. setUp
 * adds one clip to the test media store before the page starts, so the browser can list it.
 * tapTheVideo opens the browser, taps the folder and then the file, checks that an activity was
 * started for result with the video request code, and builds the player from that intent. playable
 * registers a 10000 ms duration for the clip so the shadow engine can prepare it, and the playback
 * tests call it before tapping. Each step is paired with run.take on the page callback it should
 * raise before any state is read. The two eject tests send the mount broadcast again in finally.
 */
package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.TestMedia;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 31: a video tap in the video browser has the page hand its list to HUFPALCORE.playVideo; the
 * VideoPlayerController started loads VideoPlayer.html, whose setup plays the list and whose
 * handlers drive HUFVIDEOCONTROLLER; the result goes back to MainPage's page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {
    /**
     * Drives MainPage; made fresh in setUp and destroyed in tearDown, so no page state passes
     * between tests.
     */
    private PageRun run;
    private MainPage host;
    /**
     * Absolute path of the clip, which is both the data source key for ShadowMediaPlayer and the
     * start of the resume point key.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        // Installed before the clip is added and before PageRun is built, so the library already
        // holds the clip when the page first browses.
        TestMedia.install();
        video = TestMedia.addVideo("clip.mp4").path;
        run = new PageRun(null);
        host = run.page;
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    /** The video's folder, then the video, tapped in the video browser; the player it starts. */
    private VideoPlayerController tapTheVideo() throws Exception {
        // Each settle gives the browser time to show the rows that the next tapFirst looks for;
        // without it the folder or file row may not be there yet.
        host.findViewById(R.id.buttonVideo).performClick();
        PageRun.settle(300);
        run.tapFirst(R.id.viewVideoBrowser, "video_folder", false);
        PageRun.settle(300);
        run.tapFirst(R.id.viewVideoBrowser, "video_file", false);
        // The file tap must start an activity for result; its request code is what MainPage
        // matches when the result comes back through receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE, started.requestCode);
        // setup() takes the player through create, start and resume with the started intent, which
        // carries the list the page handed over.
        return Robolectric.buildActivity(VideoPlayerController.class, started.intent).setup().get();
    }

    private void playable() {
        // Without this info the shadow engine has no media for the clip's URI; 10000 ms is the
        // duration that half of the seek bar turns into 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void aTappedVideoPlaysPausesSeeksAndItsBackButtonKeepsItsResumePoint() throws Exception {
        playable();
        VideoPlayerController player = tapTheVideo();
        // Duration and isPlaying are read only after the page reports PLAYING, because preparing
        // and starting run asynchronously.
        run.take("huf.pal.VideoPlayer.onStatusChange", "PLAYING");
        assertEquals(10000, player.getDuration());
        assertTrue(player.isPlaying());
        // The page's first time, before the engine's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of main-looper time the label still shows the page's initial time, not a
        // value read from the engine.
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.textViewCurrent)).getText().toString());

        player.findViewById(R.id.ImageButtonPause).performClick();
        // Lets the pause click's queued work run before the state is read.
        PageRun.idle();
        assertEquals("PAUSED", player.getCurState());
        // The start's seek, to the resume point.
        run.take("huf.pal.VideoPlayer.onSeekComplete", null);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // Half the bar's maximum with fromUser true seeks to 5000 of the 10000 ms; the second
        // onSeekComplete belongs to this seek, not the resume seek taken just before.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        run.take("huf.pal.VideoPlayer.onSeekComplete", null);
        assertEquals(5000, player.getPosition());
        player.findViewById(R.id.ImageButtonPlay).performClick();
        PageRun.idle();
        assertEquals("PLAYING", player.getCurState());

        // The on-screen Back: the page keeps the resume point in HUFPREFERENCESMENEGER.
        player.findViewById(R.id.TopBackButton).performClick();
        // Runs the Back click's page work so that the resume point is saved and finish() is called
        // before the asserts.
        PageRun.idle();
        assertTrue(player.isFinishing());
        // The page's JavaScript interface is reached through the WebView that pageOf finds in the
        // player's layout.
        PreferencesMeneger prefs = (PreferencesMeneger) shadowOf(pageOf(player)).getJavascriptInterface("HUFPREFERENCESMENEGER");
        // The key is the video path with the file's byte length appended, so a changed file of the
        // same name does not reuse an old point.
        assertEquals(5000, prefs.getResumePoint(video + new File(video).length()));
        // Back from the on-screen button ends with RESULT_OK, unlike the error path below, which
        // ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        // MainPage gets the player's result (request 101) and tells its page.
        shadowOf(host).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // RecordingWebView keeps the scripts evaluated on MainPage's page; the finish callback
        // must be among them once the result is received.
        assertTrue(RecordingWebView.calls().contains("HUFPALNATIVECALLBACK(\"_onVideoPlayerFinish\")"));
    }

    // Next stops the video and opens the list's next one on the same player.
    @Test
    public void nextPlaysTheListsNextVideo() throws Exception {
        playable();
        String second = TestMedia.addVideo("next.mp4").path;
        // The second video needs its own media info or Next would have nothing to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(second)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final List<String> opened = new ArrayList<String>();
        // The listener counts every engine created; two means Next made a new engine for the
        // second video.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                opened.add("engine");
            }
        });
        VideoPlayerController player = tapTheVideo();
        run.take("huf.pal.VideoPlayer.onStatusChange", "PLAYING");
        player.findViewById(R.id.ImageButtonNext).performClick();
        run.take("huf.pal.VideoPlayer.onStatusChange", "PLAYING");
        assertEquals(2, opened.size());
        assertTrue(player.isPlaying());
        // Next stays in the same player activity rather than finishing and starting another.
        assertFalse(player.isFinishing());
    }

    // Back from the video player, MainPage's media keys reach the music again.
    @Test
    public void mediaKeysReachTheMusicAgainOnceTheVideoPlayerHasReturned() throws Exception {
        playable();
        String song = TestMedia.addAudio("s.mp3", "Ann", "First").path;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A song is started from the music browser first, so that MainPage's audio player has
        // something to pause and resume.
        run.tap(R.id.buttonMusic);
        run.songs();
        run.songRow("s").performClick();
        PageRun.settle(300);
        // Two Backs leave the music pages before the video browser is opened.
        host.onBackPressed();
        host.onBackPressed();
        PageRun.settle(300);
        VideoPlayerController player = tapTheVideo();
        // Pausing and stopping MainPage's controller stands for the host going into the background
        // while the player is on top.
        run.controller.pause().stop();
        player.findViewById(R.id.TopBackButton).performClick();
        PageRun.idle();
        run.controller.restart();
        // The result is delivered between restart and resume, the order in which Android delivers
        // onActivityResult before onResume.
        shadowOf(host).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        run.controller.resume();
        AudioPlayer music = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        // The music is paused at this point; the media key below must start it again on MainPage.
        assertTrue(music.isPaused());
        host.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        PageRun.idle();
        assertTrue(music.isPlaying());
    }

    static WebView pageOf(Activity player) {
        // The player's page is the first child of webviewLayer.
        return (WebView) ((ViewGroup) player.findViewById(R.id.webviewLayer)).getChildAt(0);
    }

    @Test
    public void screenZoomBrightnessTrackDialogsAndUiLock() throws Exception {
        playable();
        // A one-cue subtitle named like the clip is written beside it, showing "Hello" from 1 s to
        // 2 s.
        FileOutputStream srt = new FileOutputStream(new File(new File(video).getParent(), "clip.srt"));
        srt.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
        srt.close();
        final List<MediaPlayer> engines = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                // Each engine the shadow creates reports a 1920x1080 picture, which the fit and
                // zoom sums below depend on.
                ReflectionHelpers.setField(shadow, "videoWidth", 1920);
                ReflectionHelpers.setField(shadow, "videoHeight", 1080);
                engines.add(mp);
            }
        });
        VideoPlayerController player = tapTheVideo();
        run.take("huf.pal.VideoPlayer.onStatusChange", "PLAYING");
        // The cue of the .srt beside the video shows on the subtitle view at its time.
        TextView subtitle = (TextView) player.findViewById(R.id.timedTextView);
        // The clock is moved to the cue's start; the text shows up only later, so the loop idles
        // and sleeps for up to 150 rounds of 20 ms before the assert.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        for (int i = 0; i < 150 && !"\nHello\n".equals(subtitle.getText().toString()); i++) {
            PageRun.idle();
            Thread.sleep(20);
        }
        assertEquals("\nHello\n", subtitle.getText().toString());

        // The engine reports the size of the picture, then its first frame is drawn: the video is fitted.
        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(engines.get(0), "mOnVideoSizeChangedListener");
        // The size listener the player registered on the engine is called with the picture size.
        sizeListener.onVideoSizeChanged(engines.get(0), 1920, 1080);
        TextureView video = (TextureView) player.findViewById(R.id.videoTextureView);
        // The first frame is drawn, after which the view is fitted.
        video.getSurfaceTextureListener().onSurfaceTextureUpdated(video.getSurfaceTexture());

        Point screen = new Point();
        player.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(screen.x, video.getLayoutParams().width);
        // Fit keeps the aspect ratio across the screen's width: a 480-pixel-wide screen gives 480
        // x 480*1080/1920 = 270.
        assertEquals(screen.x * 1080 / 1920, video.getLayoutParams().height);

        // Overflow menu -> zoom menu: full screen covers the screen, stretch fills it.
        player.findViewById(R.id.videoOverFlowBtn).performClick();
        // Each popup is reached as the latest one shown: first the overflow menu, then the zoom
        // menu its zoom item opens.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.getLatestPopupWindow().getContentView().findViewById(R.id.VideoZoom).performClick();
        PopupWindow zoomMenu = app.getLatestPopupWindow();
        zoomMenu.getContentView().findViewById(R.id.VideoFullScreen).performClick();
        // Full screen fills the height and lets the width overflow: an 800-pixel-high screen gives
        // 800*1920/1080 = 1422 wide.
        assertEquals(screen.y * 1920 / 1080, video.getLayoutParams().width);
        assertEquals(screen.y, video.getLayoutParams().height);
        zoomMenu.getContentView().findViewById(R.id.VideoStretch).performClick();
        assertEquals(screen.x, video.getLayoutParams().width);
        assertEquals(screen.y, video.getLayoutParams().height);
        // Zoom dialog: progress 100 is 150 %, centred with negative margins.
        zoomMenu.getContentView().findViewById(R.id.ScaleVideoWindow).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressControlBar)).setProgress(100);
        // For a screen 480 wide, the width is 720 and the left margin is (480 - 720) / 2 = -120,
        // which keeps the picture centred.
        assertEquals((int) (1.5 * screen.x), video.getLayoutParams().width);
        assertEquals((screen.x - (int) (1.5 * screen.x)) / 2, ((ViewGroup.MarginLayoutParams) video.getLayoutParams()).leftMargin);

        // Brightness dialog sets the window's brightness.
        player.findViewById(R.id.videoOverFlowBtn).performClick();
        app.getLatestPopupWindow().getContentView().findViewById(R.id.VideoBrightness).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressControlBar)).setProgress(60);
        // Progress 60 becomes 0.6, that is, progress divided by 100.
        assertEquals(0.6f, player.getWindow().getAttributes().screenBrightness, 0.001f);

        // Audio tracks: the engine reports none. Subtitle tracks: the .srt beside the video, then None.
        player.findViewById(R.id.ImageButtonSelectAudio).performClick();
        ListView audio = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectListView);
        // With no tracks reported by the engine, the list holds only the None entry.
        assertEquals(1, audio.getAdapter().getCount());
        assertEquals("None", audio.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();
        player.findViewById(R.id.ImageButtonSelectSubtitle).performClick();
        ListView subtitles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectListView);
        // Choosing position 1, None, closes the dialog and clears the subtitle text.
        assertEquals(2, subtitles.getAdapter().getCount());
        assertEquals("clip.srt", subtitles.getAdapter().getItem(0));
        subtitles.performItemClick(subtitles.getAdapter().getView(1, null, subtitles), 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PageRun.idle();
        assertEquals("", subtitle.getText().toString());

        // UI lock hides the controls (and the bar, whose buttons, the lock's too, wait for it to show again).
        View controls = player.findViewById(R.id.layerBottomController);
        player.findViewById(R.id.videoUILockBtn).performClick();
        // One second lets the slide-out animations of both bars end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, controls.getVisibility());
        // While the bar is hidden its buttons are disabled, so a tap cannot reach them.
        assertFalse(player.findViewById(R.id.TopBackButton).isEnabled());
        // Both bars stay where their slide out ended.
        for (int bar : new int[] { R.id.layerTopUI, R.id.layerBottomUI }) {
            Animation slide = player.findViewById(bar).getAnimation();
            // fillAfter keeps each bar where its slide ended instead of snapping it back.
            assertTrue(slide != null && slide.hasEnded() && slide.getFillAfter());
        }
        // The first tap on the picture shows the bar again.
        player.findViewById(R.id.layerTouch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap on the touch layer slides the bar back and enables its buttons again.
        assertTrue(player.findViewById(R.id.TopBackButton).isEnabled());
    }

    @Test
    public void aVideoThatCannotOpenReachesThePageWhichLeaves() throws Exception {
        // Setting the clip as a data source now throws, so the player never reaches PLAYING.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, Uri.parse(video)), new java.io.IOException("not a video"));
        VideoPlayerController player = tapTheVideo();
        // The error is reported to the page with code 1; the page shows the toast and, with no
        // next video in the list, finishes the player.
        run.take("huf.pal.VideoPlayer.onError", "1");
        assertFalse(player.isPlaying());
        assertEquals("Cannot play this video", ShadowToast.getTextOfLatestToast());
        // The list has nothing after it: the page leaves the player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void aStorageTakenAwayDuringPlaybackIsToldByMainPage() throws Exception {
        playable();
        final List<MediaPlayer> engines = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                engines.add(mp);
            }
        });
        VideoPlayerController player = tapTheVideo();
        run.take("huf.pal.VideoPlayer.onStatusChange", "PLAYING");
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        // The eject comes while playing; the engine error that follows must reach MainPage, not
        // only the player.
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, storage));
        try {
            PageRun.idle();
            // Raises the engine's error listener with what 1 and extra 0, as the shadow does not
            // fail on its own when storage goes away.
            shadowOf(engines.get(0)).invokeErrorListener(1, 0);
            run.take("huf.pal.VideoPlayer.onError", "1");
            PageRun.idle();
            assertTrue(player.isFinishing());
            // This exit ends with RESULT_CANCELED, which MainPage turns into _onVideoPlayerError
            // for its page.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
            shadowOf(host).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
            run.take("HUFPALNATIVECALLBACK", "_onVideoPlayerError");
            PageRun.idle();
            assertEquals("Cannot play this video", ShadowToast.getTextOfLatestToast());
            // The whole test shows exactly one toast, so the error is told once even though the
            // player and MainPage both handle it.
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // The storages unmounted are kept for the whole run.
            host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
            // Lets the mount broadcast be handled before the next test's page starts.
            PageRun.idle();
        }
    }
}
