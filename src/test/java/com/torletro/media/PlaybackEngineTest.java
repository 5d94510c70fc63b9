/*
 * Checks which player class CLMediaPlayerWrapper builds for each URL and engine mode by recording
 * every MediaPlayer that Robolectric constructs and comparing each one's runtime class, in call
 * order, with what was requested.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The engine rule of CLMediaPlayerWrapper: .mkv and .avi (any case) go to CLMediaPlayer when the
 * engine is detected, everything else, and an explicit Android engine, to MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {

    @Test
    public void engineFollowsTheExtension() {
        // Filled by the shadow's create listener in construction order, so index i matches the
        // i-th createPlaybackEngine call.
        final List<MediaPlayer> created = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                created.add(mp);
            }
        });
        CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        String[] urls = { "/v/a.MKV", "/v/b.avi", "/v/c.mp4", "http://127.0.0.1/d", "/v/e.mkv" };
        // The last URL pairs an .mkv with the explicit Android engine, so the fifth player is
        // expected to be a plain MediaPlayer despite its extension.
        int[] modes = { 0, 0, 0, 0, CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER };
        for (int i = 0; i < urls.length; i++)
            player.createPlaybackEngine(modes[i], urls[i]);
        player.releasePlaybackEngine();

        // Five creations show that each createPlaybackEngine call built exactly one player.
        assertEquals(5, created.size());
        assertEquals(CLMediaPlayer.class, created.get(0).getClass());
        assertEquals(CLMediaPlayer.class, created.get(1).getClass());
        assertEquals(MediaPlayer.class, created.get(2).getClass());
        assertEquals(MediaPlayer.class, created.get(3).getClass());
        assertEquals(MediaPlayer.class, created.get(4).getClass());
    }
}
