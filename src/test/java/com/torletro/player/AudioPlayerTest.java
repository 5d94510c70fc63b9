package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;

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
 * Job 30: the audio queue, MainPage's HUFPALAUDIOPLAYER called the way the page calls it.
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

    @Test
    public void queuePlaysPausesSeeksAndMovesOn() throws Exception {
        String a = mediaFile("a.mp3", 60000);
        String b = mediaFile("b.mp3", 30000);
        player.setUriList(new String[] { a, b });
        assertTrue(player.play());
        PageRun.idle();
        assertTrue(RecordingWebView.calls().contains(P + "onPrepareNotify(\"onPrepared\")"));
        assertTrue(RecordingWebView.calls().contains(P + "onStatusChange(\"Playing\")"));
        assertEquals(60000, player.getTotalDuration());

        assertTrue(player.pause());
        assertEquals(P + "onStatusChange(\"Paused\")", last("onStatusChange"));
        assertTrue(player.resume());
        assertEquals(P + "onStatusChange(\"Playing\")", last("onStatusChange"));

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

        assertTrue(player.next());
        PageRun.idle();
        assertTrue(RecordingWebView.calls().contains(P + "onPlayIndexChange(\"1\")"));
        assertEquals(b, player.getPlayingUri());
        assertEquals(30000, player.getTotalDuration());
        assertTrue(player.isPlaying());
        assertFalse(player.next());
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
