package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 31, the subtitle rules (a tapped video's cue and turning it off: VideoPlayerControllerTest):
 * an .srt beside the video becomes a timed text track whose cues show and hide at their times, with
 * the text as written.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CLMediaPlayerWrapper player;
    private CLMediaPlayerWrapper other;

    private File write(String name, byte[] content) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    @After
    public void tearDown() {
        if (player != null)
            player.releasePlaybackEngine();
        if (other != null)
            other.releasePlaybackEngine();
    }

    /**
     * Lets the clock (the player's position) move on, then runs the main looper until the latest
     * text shown is the expected one (the subtitle timers run on their own threads in real time).
     */
    private void playTo(long advanceMs, List<String> shown, String expected) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.isEmpty() && expected.equals(shown.get(shown.size() - 1)))
                return;
            Thread.sleep(20);
        }
        assertEquals(expected, shown.isEmpty() ? null : shown.get(shown.size() - 1));
    }

    /** A player for the video whose listener adds each timed text to shown. */
    private CLMediaPlayerWrapper playerShowingTextIn(final List<String> shown, File video) {
        CLMediaPlayerWrapper p = CLMediaPlayerWrapper.createInstace();
        p.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER, video.getPath());
        p.setMediaPlayerListener(new TimedTextOnly() {
            public void onTimedText(CLTimedText text) {
                shown.add(text.getText());
            }
        });
        return p;
    }

    @Test
    public void cuesShowAndHideAtTheirTimes() throws Exception {
        File video = write("movie.mp4", new byte[] { 0 });
        write("movie.srt", ("1\r\n00:00:01,000 --> 00:00:02,000\r\n3.5 km\r\n<i>second line</i>\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nLast.\r\n").getBytes("UTF-8"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));

        final List<String> shown = new CopyOnWriteArrayList<String>();
        player = playerShowingTextIn(shown, video);
        player.setDataSource(app, Uri.parse(video.getPath()));
        player.addTimedTextSource(app.getFilesDir().getPath(), null);
        player.prepare();
        assertEquals(1, player.getTimedTextTrackInfo().size());
        assertEquals("movie.srt", new File(player.getTimedTextTrackInfo().get(0).getFilePath()).getName());
        // A second player's listener takes none of this player's cues.
        final List<String> otherShown = new CopyOnWriteArrayList<String>();
        other = playerShowingTextIn(otherShown, video);

        player.start();
        playTo(1000, shown, "\n3.5 km\nsecond line\n");
        playTo(1000, shown, "");

        // The last cue is shown once, and nothing is scheduled after it.
        playTo(1000, shown, "\nLast.\n");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, java.util.Collections.frequency(shown, "\nLast.\n"));
        assertEquals("\nLast.\n", shown.get(shown.size() - 1));
        assertEquals(0, otherShown.size());
    }

    @Test
    public void cuesSharingAStartAreKeptAndOnlySrtFilesAreRead() throws Exception {
        File f = write("cues.SRT", ("1\n00:00:01,500 --> 00:00:02,000\nA\n\n"
                + "2\n00:00:01,500 --> 00:00:03,000\nB\n\n3\n00:00:05,000 --> 00:00:06,000\nC\n").getBytes("UTF-8"));
        FileDescriptor fd = new FileInputStream(f).getFD();
        SRTSource source = (SRTSource) CLTimedTextSourceFactory.createTimedTextSource(fd, f.getPath(),
                Charset.forName("UTF-8"));

        assertEquals("A\n", source.getNextSubTitle(0).content);
        assertEquals("B\n", source.getNextSubTitle(1501).content);
        assertEquals(3000, source.getNextSubTitle(1501).endTime.msec);
        // Ties between the cue before and the cue after go to the later one.
        assertEquals("C\n", source.getNearestSubTitle(3251).content);
        assertEquals("B\n", source.getPreviousSubTitle(4999).content);
        assertNull(source.getNextSubTitle(5001));
        assertNull(CLTimedTextSourceFactory.createTimedTextSource(fd, "movie.sub", Charset.forName("UTF-8")));
    }

    /** Listener for the subtitle test: only the timed text matters. */
    abstract static class TimedTextOnly implements CLMediaPlayerWrapper.CLMediaPlayerWrapperListener {
        public void onPrepared(CLMediaPlayerWrapper mp) {}
        public void onCompletion(CLMediaPlayerWrapper mp) {}
        public void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent) {}
        public void onSeekComplete(CLMediaPlayerWrapper mp) {}
        public void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height) {}
        public boolean onError(CLMediaPlayerWrapper mp, int what, int extra) { return false; }
        public boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra) { return false; }
    }
}
