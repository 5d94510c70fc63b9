package com.torletro.media;

import android.media.MediaPlayer;

/**
 * Stand-in for the vendor playback engine used for .mkv and .avi files (not to be had here): a
 * plain android.media.MediaPlayer.
 */
public class CLMediaPlayer extends MediaPlayer {

    public CLMediaPlayer() {
        super();
    }
}
