package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 30: the audio queue, MainPage's HUFPALAUDIOPLAYER, filled by a song tap and driven by media
 * keys through the page; its rules and what the page does not reach yet called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String P = "huf.pal.AudioPlayer.";
    private PageRun run;
    private AudioPlayer player;

    private String mediaFile(String name, int durationMs) throws IOException {
        File f = new File(run.page.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 'I', 'D', '3', 0 });
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.page, Uri.parse(f.getPath())),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return f.getPath();
    }

    @Before
    public void setUp() {
        TestMedia.install();
        run = new PageRun(null);
        player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private static List<String> calls(String function) {
        return RecordingWebView.calls(P + function);
    }

    private static String last(String function) {
        List<String> l = calls(function);
        return l.get(l.size() - 1);
    }

    private void key(int code) {
        run.page.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        PageRun.idle();
    }

    // A song tap queues the list and plays the song; media keys on the page shown drive the queue.
    @Test
    public void songTapQueuesTheListAndMediaKeysDriveIt() throws Exception {
        for (String name : new String[] { "s1.mp3", "s2.mp3" }) {
            String path = TestMedia.addAudio(name, "Ann", "First").path;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.page, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        run.page.findViewById(R.id.buttonMusic).performClick();
        PageRun.settle(300);
        run.songRow("s1").performClick();
        PageRun.settle(300);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getPlayingIndex());
        assertEquals(60000, player.getTotalDuration());
        run.page.onBackPressed();
        PageRun.settle(300);

        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(RecordingWebView.calls().contains(P + "onPlayIndexChange(\"1\")"));
        assertTrue(player.getPlayingUri().endsWith("s2.mp3"));
        assertTrue(player.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(P + "onStatusChange(\"Paused\")", last("onStatusChange"));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(P + "onStatusChange(\"Playing\")", last("onStatusChange"));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, player.getPlayingIndex());
    }

    // Waiting for the page: its seek bar handler reads the wrong unit and nothing starts the position timer.
    @Test
    public void seekReportsAndThePositionTimerTellsThePage() throws Exception {
        player.setUriList(new String[] { mediaFile("a.mp3", 60000) });
        assertTrue(player.play());
        PageRun.idle();
        RecordingWebView.urls.clear();
        assertTrue(player.seek(20000));
        PageRun.idle();
        assertEquals(1, calls("onSeekCompletion").size());
        assertTrue(player.getCurrentPos() >= 20000);

        // The position timer runs on its own thread: its calls reach the page through the main looper.
        player.enableNotifiyPlayingPosTimer(100);
        for (int i = 0; i < 100 && calls("onTimerNotifiyPlayingPos").isEmpty(); i++) {
            PageRun.idle();
            Thread.sleep(20);
        }
        String pos = calls("onTimerNotifiyPlayingPos").get(0);
        assertTrue(pos, pos.endsWith(",\"60000\")"));
        player.disableNotifiyPlayingPosTimer();
    }

    @Test
    public void volumeRateIsClampedAndMuteReachesTheStream() {
        AudioManager am = (AudioManager) run.page.getSystemService(Context.AUDIO_SERVICE);
        player.setVolumeRate(0.5f);
        player.setVolumeRate(2.0);
        player.setVolumeRate(-1);
        assertEquals("[" + P + "onVolumeChange(\"0.5\"), " + P + "onVolumeChange(\"1.0\"), " + P + "onVolumeChange(\"0.0\")]",
                calls("onVolumeChange").toString());

        player.setMute(true);
        assertTrue(RecordingWebView.calls().contains(P + "onMuteChange(\"true\")"));
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fileThatCannotOpenReportsOpenFailAndSkipsWhenAsked() throws Exception {
        File bad = new File(run.page.getFilesDir(), "bad.mp3");
        new FileOutputStream(bad).close();
        ShadowMediaPlayer.addException(DataSource.toDataSource(run.page, Uri.parse(bad.getPath())),
                new IOException("not a media file"));
        String good = mediaFile("good.mp3", 10000);
        player.setUriList(new String[] { bad.getPath(), good });

        assertFalse(player.play());
        assertTrue(RecordingWebView.calls().contains(P + "onPlaybackError(\"Open fail\")"));
        assertTrue(player.isStopped());

        // The player skips on its own once the page lets it.
        player.setUISkipPlayingError(true);
        assertTrue(player.play(0));
        PageRun.idle();
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isPlaying());
    }
}
