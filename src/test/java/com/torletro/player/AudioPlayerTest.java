package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 1: the audio queue, called the way the page calls HUFPALAUDIOPLAYER.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private Activity activity;
    private RecordingHufJS page;
    private AudioPlayer player;

    private String mediaFile(String name, int durationMs) throws IOException {
        File f = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 'I', 'D', '3', 0 });
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(f.getPath())),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return f.getPath();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new RecordingHufJS(activity);
        player = new AudioPlayer(activity, page);
    }

    @Test
    public void queuePlaysPausesSeeksAndMovesOn() throws Exception {
        String a = mediaFile("a.mp3", 60000);
        String b = mediaFile("b.mp3", 30000);
        player.setUriList(new String[] { a, b });
        assertTrue(player.play());
        idle();
        assertTrue(page.calls.contains("huf.pal.AudioPlayer.onPrepareNotify(onPrepared)"));
        assertTrue(page.calls.contains("huf.pal.AudioPlayer.onStatusChange(Playing)"));
        assertEquals(60000, player.getTotalDuration());

        assertTrue(player.pause());
        assertEquals("huf.pal.AudioPlayer.onStatusChange(Paused)", last("huf.pal.AudioPlayer.onStatusChange"));
        assertTrue(player.resume());
        assertEquals("huf.pal.AudioPlayer.onStatusChange(Playing)", last("huf.pal.AudioPlayer.onStatusChange"));

        page.calls.clear();
        assertTrue(player.seek(20000));
        idle();
        assertEquals(1, page.named("huf.pal.AudioPlayer.onSeekCompletion").size());
        assertTrue(player.getCurrentPos() >= 20000);

        page.calls.clear();
        player.enableNotifiyPlayingPosTimer(100);
        assertTrue(page.await("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos(", 2000));
        assertTrue(page.named("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos").get(0).endsWith(",60000)"));
        player.disableNotifiyPlayingPosTimer();

        assertTrue(player.next());
        idle();
        assertTrue(page.calls.contains("huf.pal.AudioPlayer.onPlayIndexChange(1)"));
        assertEquals(b, player.getPlayingUri());
        assertEquals(30000, player.getTotalDuration());
        assertTrue(player.isPlaying());
        assertFalse(player.next());
    }

    @Test
    public void volumeRateIsClampedAndMuteReachesTheStream() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        player.setVolumeRate(0.5f);
        player.setVolumeRate(2.0);
        player.setVolumeRate(-1);
        assertEquals(page.named("huf.pal.AudioPlayer.onVolumeChange").toString(),
                "[huf.pal.AudioPlayer.onVolumeChange(0.5), huf.pal.AudioPlayer.onVolumeChange(1.0), "
                        + "huf.pal.AudioPlayer.onVolumeChange(0.0)]");

        player.setMute(true);
        assertTrue(page.calls.contains("huf.pal.AudioPlayer.onMuteChange(true)"));
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fileThatCannotOpenReportsOpenFailAndSkipsWhenAsked() throws Exception {
        File bad = new File(activity.getFilesDir(), "bad.mp3");
        new FileOutputStream(bad).close();
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(bad.getPath())),
                new IOException("not a media file"));
        String good = mediaFile("good.mp3", 10000);
        player.setUriList(new String[] { bad.getPath(), good });

        assertFalse(player.play());
        assertTrue(page.calls.contains("huf.pal.AudioPlayer.onPlaybackError(Open fail)"));
        assertTrue(player.isStopped());

        // The player skips on its own once the page lets it.
        player.setUISkipPlayingError(true);
        assertTrue(player.play(0));
        idle();
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isPlaying());
    }

    private String last(String prefix) {
        java.util.List<String> l = page.named(prefix);
        return l.get(l.size() - 1);
    }
}
