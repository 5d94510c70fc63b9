package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 30: the music queue and the music pages as the page joins them, from Home's
 * music button, a song tapped in the music browser, the pages' own views and the player's own ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPageJoinsTest {
    private static final int SONG_MS = 10000;
    private static final int PLAYER = R.id.viewMusicPlayer;
    private static final int BROWSER = R.id.viewMusicBrowser;
    private PageRun run;
    private AudioPlayer player;

    @Before
    public void setUp() {
        TestMedia.install();
    }

    @After
    public void tearDown() {
        if (run != null)
            run.destroy();
    }

    /** Songs of one album, each ms long to the player; the music browser opened from Home. */
    private void openMusic(int ms, String... names) throws Exception {
        for (String name : names) {
            String path = TestMedia.addAudio(name + ".mp3", "Ann", "First").path;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                    new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        run = new PageRun(null);
        player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        run.page.findViewById(R.id.buttonMusic).performClick();
        run.songs();
        PageRun.settle(300);
    }

    private void tapSong(int index) {
        ListView list = (ListView) run.page.findViewById(R.id.music_listView);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.musicListViewRowLists)).getChildAt(index).performClick();
        fade();
    }

    private static void fade() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets the song play on until it has ended (the player's own completion). */
    private static void end() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
    }

    private View view(int page, int id) {
        return run.page.findViewById(page).findViewById(id);
    }

    private static int colour(View button) {
        return ((GradientDrawable) ((ImageButton) button).getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    private String text(int id) {
        return ((TextView) view(PLAYER, id)).getText().toString();
    }

    /** The album flow's cover shown. */
    private int cover() {
        return ((AdapterView<?>) ((ViewGroup) view(PLAYER, R.id.decorFlowWrap)).getChildAt(0)).getSelectedItemPosition();
    }

    /** A media key, and the album flow's glide that it starts: its steps, a frame (16 ms) apart, until it lands. */
    private void key(int code) {
        run.page.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PageRun.idle();
    }

    // A song's end plays the next one, wraps with repeat, and stops past the last without it.
    @Test
    public void queueMovesOnWhenASongEnds() throws Exception {
        openMusic(SONG_MS, "a", "b");
        tapSong(0);
        end();
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isPlaying());
        assertEquals("b", text(R.id.textViewTitle));

        view(PLAYER, R.id.btnMusicRepeat).performClick();
        assertTrue(view(PLAYER, R.id.btnMusicRepeat).isSelected());
        end();
        assertEquals(0, player.getPlayingIndex());
        assertTrue(player.isPlaying());

        view(PLAYER, R.id.btnMusicRepeat).performClick();
        end();
        end();
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isStopped());
        // Stopped at the end, it no longer keeps the device awake.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Play plays the song the list stopped on.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlayingIndex());
    }

    // The album flow shows the song that plays; with repeat on, Next and
    // Previous wrap at the ends of the list, as the flow does. One key, one song.
    @Test
    public void nextAndPreviousWrapWithRepeatAndTheFlowFollows() throws Exception {
        openMusic(SONG_MS, "a", "b", "c", "d", "e");
        tapSong(2);
        assertEquals(2, cover());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(3, player.getPlayingIndex());
        assertEquals(1, RecordingWebView.calls("huf.MusicPlayerController.onNextButtonClick").size());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, player.getPlayingIndex());
        assertEquals(1, cover());
        assertEquals(2, RecordingWebView.calls("huf.MusicPlayerController.onPreviousButtonClick").size());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        view(PLAYER, R.id.btnMusicRepeat).performClick();
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(4, player.getPlayingIndex());
        assertEquals(4, cover());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, player.getPlayingIndex());
        assertEquals(0, cover());
        assertTrue(player.isPlaying());
    }

    // Job 30: media keys on the music browser drive the queue; a song that cannot open is told and
    // the queue stops on it.
    @Test
    public void mediaKeysDriveTheQueueAndASongThatCannotOpenIsTold() throws Exception {
        openMusic(SONG_MS, "a", "b");
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(new File(TestMedia.dir(), "b.mp3").getPath())), new IOException("not a song"));
        tapSong(0);
        view(PLAYER, R.id.TopBackButton).performClick();
        fade();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Open fail", ShadowToast.getTextOfLatestToast());
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isStopped());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, player.getPlayingIndex());
        assertTrue(player.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPaused());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());
    }

    // With shuffle, each song once in a random order from the one tapped, then the end.
    @Test
    public void shufflePlaysTheOthersOnceThenStops() throws Exception {
        openMusic(SONG_MS, "a", "b", "c");
        tapSong(1);
        view(PLAYER, R.id.btnMusicShuffle).performClick();
        assertTrue(view(PLAYER, R.id.btnMusicShuffle).isSelected());
        Set<Integer> played = new HashSet<Integer>();
        played.add(player.getPlayingIndex());
        end();
        played.add(player.getPlayingIndex());
        end();
        played.add(player.getPlayingIndex());
        assertEquals(3, played.size());
        assertTrue(player.isPlaying());
        end();
        assertTrue(player.isStopped());
    }

    // The seek bar seeks in the song's ms; the position timer moves progress and time.
    @Test
    public void seekBarSeeksAndTheTimeMoves() throws Exception {
        openMusic(200000, "a");
        tapSong(0);
        assertEquals("3:20", text(R.id.textViewDuration));

        SeekBar bar = (SeekBar) view(PLAYER, R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(25);
        drag.onProgressChanged(bar, 25, true);
        drag.onStopTrackingTouch(bar);
        assertEquals("50000", run.take("huf.MusicPlayerController.onSeekBarChange", null)[1]);
        PageRun.idle();
        assertEquals(50000, player.getCurrentPos());

        bar.setProgress(0);
        run.take("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", "50000");
        PageRun.idle();
        assertEquals(25, bar.getProgress());
        assertEquals("0:50", text(R.id.textViewCurrent));
    }

    // Volume keys and the browser's volume popup show the volume and leave mute alone;
    // the browser's control bar shows while the song plays, with the play modes; its art opens
    // the player page.
    @Test
    public void volumeBarAndArtOnTheMusicPages() throws Exception {
        openMusic(200000, "a");
        tapSong(0);
        AudioManager audio = (AudioManager) run.page.getSystemService(Context.AUDIO_SERVICE);
        // The system sets the stream's volume for the key; MainPage tells the page.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        run.page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        PageRun.idle();
        int full = 100 - run.page.getResources().getInteger(R.integer.volume_bar_offset);
        assertEquals(full, ((SeekBar) view(PLAYER, R.id.seekBarVolume)).getProgress());

        view(PLAYER, R.id.TopBackButton).performClick();
        fade();
        assertEquals(View.VISIBLE, view(BROWSER, R.id.musicControlBar).getVisibility());
        // Each button of the bar shows its placeholder, in another colour while pressed; shuffle
        // on shows in another colour than off.
        for (int id : new int[] {R.id.btnMusicRepeat, R.id.btnMusicPrevious, R.id.btnMusicStop, R.id.btnMusicNext, R.id.btnMusicShuffle}) {
            View button = view(BROWSER, id);
            int normal = colour(button);
            button.setPressed(true);
            assertNotEquals(normal, colour(button));
            button.setPressed(false);
        }
        int off = colour(view(BROWSER, R.id.btnMusicShuffle));
        view(BROWSER, R.id.btnMusicShuffle).performClick();
        assertTrue(view(BROWSER, R.id.btnMusicShuffle).isSelected());
        assertNotEquals(off, colour(view(BROWSER, R.id.btnMusicShuffle)));
        assertTrue(view(PLAYER, R.id.btnMusicShuffle).isSelected());

        view(BROWSER, R.id.btnMusicVolume).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        PageRun.idle();
        assertEquals(full, ((SeekBar) popup.getContentView().findViewById(R.id.seekBarVolume)).getProgress());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        popup.dismiss();
        PageRun.idle();
        assertEquals("huf.MusicPlayerController.onVolumeButtonClick(\"false\")", run.lastCall());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        view(BROWSER, R.id.btnAlbumArt).performClick();
        fade();
        assertEquals(View.VISIBLE, run.page.findViewById(PLAYER).getVisibility());
        assertEquals(View.GONE, run.page.findViewById(BROWSER).getVisibility());
    }

    /** Brings the control into view as a tap's focus would (a scrolling row scrolls) and tells
     *  whether it then lies wholly on the tests' default screen, 320 dp wide at mdpi. */
    private static boolean reachable(View control) {
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        PageRun.idle();
        int[] at = new int[2];
        control.getLocationOnScreen(at);
        return control.getWidth() > 0 && at[0] >= 0 && at[0] + control.getWidth() <= 320;
    }

    // On a 320 dp wide screen every button of the player's bar, of the
    // browser's control bar and of its top bar can be reached.
    @Test
    public void everyControlOfTheMusicPagesCanBeReachedOnANarrowScreen() throws Exception {
        openMusic(SONG_MS, "a");
        tapSong(0);
        for (int id : new int[] {R.id.btnMusicRepeat, R.id.btnMusicPrevious, R.id.btnMusicPlayPause, R.id.btnMusicStop,
                R.id.btnMusicNext, R.id.btnMusicShuffle})
            assertTrue(reachable(view(PLAYER, id)));
        view(PLAYER, R.id.TopBackButton).performClick();
        fade();
        for (int id : new int[] {R.id.btnAlbumArt, R.id.btnMusicRepeat, R.id.btnMusicPrevious, R.id.btnMusicPlayPause,
                R.id.btnMusicStop, R.id.btnMusicNext, R.id.btnMusicShuffle, R.id.btnMusicVolume, R.id.TopBackButton,
                R.id.TopImageButtonHomePage, R.id.TopButtonModule, R.id.TopButtonSelection, R.id.TopImageButtonLocal,
                R.id.TopImageButtonHome, R.id.TopImageButtonPlaylist, R.id.TopButtonViewBy, R.id.TopButtonViewByListGrid,
                R.id.TopImageButtonRefresh, R.id.TopImageButtonOverFlow})
            assertTrue(reachable(view(BROWSER, id)));
    }

    // A song sent by another app before the media scanner had it: the music page asks the
    // media store again and shows what it found, once.
    @Test
    public void songFromAnotherAppShowsWhatTheMediaStoreFindsLater() throws Exception {
        File song = new File(TestMedia.dir(), "late.mp3");
        new FileOutputStream(song).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(song.getPath())),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        run = new PageRun(new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MainPage.class)
                .setDataAndType(Uri.fromFile(song), "audio/mpeg"));
        TestMedia.addAudio("late.mp3", "Ann", "First");
        // Paused during the look-up, it stays paused after it.
        AudioPlayer player = (AudioPlayer) run.js("HUFPALAUDIOPLAYER");
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(player.isPaused());

        run.take("huf.MusicPlayerController.setRequeryItemInfo", "late");
        PageRun.settle(1500);
        assertTrue(player.isPaused());
        assertEquals("late", text(R.id.textViewTitle));
        assertEquals("First", text(R.id.textViewAlbum));
        assertEquals("Ann", text(R.id.textViewArtist));
        assertEquals(1, RecordingWebView.calls("huf.MusicPlayerController.setRequeryItemInfo").size());
    }
}
