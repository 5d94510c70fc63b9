/*
 * Callbacks that AudioPlayer sends to the page: prepare, completion, seek and status changes carry
 * the current state as a string, alongside index, error, volume, mute and timer notifications.
 */
package com.torletro.player;

/**
 * The callbacks AudioPlayer sends to the page (huf.pal.AudioPlayer.*).
 */
public interface onAudioPlayerListener {
    public void onPrepareNotify(String curState);
    public void onPlayCompletion(String curState);
    public void onSeekCompletion(String curState);
    public void onStatusChange(String curState);
    public void onPlayIndexChange(int playlingIndex);
    public void onPlaybackError(String errorMsg);
    public void onVolumeChange(float curVolumeRate);
    public void onMuteChange(boolean curMute);
    public void onTimerNotifiyPlayingPos();
}
