/*
 * Wraps an Android MediaPlayer around a list of URI strings and reports state, index, position,
 * volume, mute and errors to a script bridge through IHufJS.CallJSFunction. Callers fill the list,
 * then call play, pause, resume, stop, next, prev or seek. play builds a fresh MediaPlayer and
 * prepares it, and the onPrepared callback is where playback actually starts. The state string
 * mCurState, the prepare flags and the position timer are shared between these calls and the
 * MediaPlayer callbacks, so each transition also stops or starts the timer and the partial wake
 * lock. A private broadcast receiver and the audio-focus callback pause playback when another
 * player asks for it, while the player's own pause broadcasts are counted and skipped.
 */
package com.torletro.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;
import com.torletro.wonton.DeviceProfile;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An easy-to-use audio player, with a playing queue.
 */
public class AudioPlayer implements 
        MediaPlayer.OnCompletionListener, 
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener,
        onAudioPlayerListener,
        AudioManager.OnAudioFocusChangeListener {
    //
    // Constants
    //
    private static final String TAG = "AudioPlayer";

    /**
     * State names handed to the script side by onStatusChange; mCurState is only ever set to these
     * constants and is compared by reference with ==, so any new state must also be one shared
     * constant rather than a built string.
     */
    public static final String STATUS_PLAYLING  = "Playing";
    public static final String STATUS_PAUSED    = "Paused";
    public static final String STATUS_STOPPED   = "Stopped";
    public static final String STATUS_PREPARING   = "Preparing";
    public static final String STATUS_PREPARED   = "Prepared";
    public static final String STATUS_PREPARED_TO_START = "Prepared to start";
    
    /**
     * Messages passed to onPlaybackError: ERROR_OPEN_FAIL when play cannot set up or prepare the
     * source, ERROR_PLAYBACK_FAIL from the MediaPlayer error callback.
     */
    public static final String ERROR_OPEN_FAIL = "Open fail";
    public static final String ERROR_PLAYBACK_FAIL = "Playback fail";
    //
    // Members
    //
    protected Activity  mActivityReference = null;
    /**
     * Bridge that receives every notification; when null the notify methods do nothing.
     */
    protected IHufJS    mHufJS = null;

    /**
     * Action shared by the pause broadcast this class sends and the receiver it registers, so the
     * receiver also hears the player's own broadcasts.
     */
    private static final String MUSIC_SREVICE_CMD = "com.android.music.musicservicecommand";
    private MusicServiceCommandReceiver mReceiver;
    private Intent            mPauseCommand = null;
    /**
     * Target of an http seek; onBufferingUpdate restarts position notifications only once playback
     * reaches it. It stays 0 until the first http seek, so before that any buffering update passes
     * the check.
     */
    private int  mSeekPos = 0;
    /**
     * Last position sent to the script side, in milliseconds; the base for extrapolating when the
     * player reports 0.
     */
    private int  mCurrentPosition = 0;
    private boolean mIsBuffering = false; 
    // true while a seek is in progress
    private boolean mIsSeeking = false; 
    /**
     * Wall-clock time of the previous tick, also set when the timer starts so the first
     * extrapolation covers only the time since then.
     */
    private long mPreviousTime = 0;//used to resume invalid getCurrentPosition values
    protected String    mCurState;
    /**
     * setUISkipPlayingError stores the inverse of its argument here; onError returns this value.
     */
    protected boolean   mUIHandlePlayingError;
    // When true, the UI handles playback errors and the player does not skip to the next item automatically
    protected AudioManager  mAudioManager;
    protected boolean       mMute;
    protected MediaPlayer   m_MediaPlayer;
    protected CopyOnWriteArrayList<String>  mUrlList;
    /**
     * Index into mUrlList of the current item, or -1 when there is none; changed only through
     * setPlayingIndex so the script side hears each change.
     */
    protected int           mPlayingIndex;
    protected boolean       mRepeat;
    protected boolean       mShuffle;
    /**
     * Set by finalize; while true, none of the notify methods call the bridge.
     */
    private boolean         mUninitailizing;
    private Timer           mNotifiyPlayingPosTimer;
    /**
     * Period of the position timer in milliseconds; 0 means notifications are disabled, otherwise
     * it is at least 500.
     */
    private int             mNotifiyPlayingPosIntervelMs;
    /**
     * True from onPrepared until stop, an error or a failed start; the duration and position
     * getters and seek only touch the MediaPlayer while it is set.
     */
    private boolean         mIsPrepare;
    /**
     * True between the prepare call in play and onPrepared or onError.
     */
    private boolean         mIsPreparing;
    /**
     * Set by clearUriList while a preparation is pending, so onPrepared stops the player instead
     * of starting it; play clears it for each new item.
     */
    private boolean         mIsCancelPlayback;
    private PowerManager    mPowerManager;
    /**
     * Partial wake lock keeping the CPU running during playback; acquired only when playing starts
     * or resumes.
     */
    private PowerManager.WakeLock  mWakeLock;

    //
    // Methods
    //
    /** Constructor. */
    public AudioPlayer(Activity container, IHufJS hufJS) {
        mActivityReference = container;
        mHufJS = hufJS;
        mUIHandlePlayingError = true;// UI handles play errors by default
        mCurState = STATUS_STOPPED;
        mAudioManager = (AudioManager) container.getSystemService(Context.AUDIO_SERVICE);
        mMute = false;
        m_MediaPlayer = new MediaPlayer();
        if (m_MediaPlayer == null)
        {
            Logger.error(TAG, "m_MediaPlayer is null !!");
        }
        mUrlList = new CopyOnWriteArrayList<String>(); 
        mPlayingIndex = -1;
        mRepeat = false;
        mShuffle = false;
        mUninitailizing = false;
        mNotifiyPlayingPosTimer = null;
        mNotifiyPlayingPosIntervelMs = 0;
        mIsPrepare = false;
        mIsPreparing = false;
        mIsCancelPlayback = false;
        
        // Broadcast sent by sendPauseBroadcast to ask other music players to pause.
        mPauseCommand = new Intent(MUSIC_SREVICE_CMD);
        mPauseCommand.putExtra("command", "pause");
        
        mReceiver = new MusicServiceCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MUSIC_SREVICE_CMD);
        // Registered against the activity for the player's lifetime; unReg must be called to
        // remove it.
        mActivityReference.registerReceiver(mReceiver, filter);
        
        mPowerManager = (PowerManager) mActivityReference.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
    }
    
    @Override
    public void finalize() {
        // Set first so the release steps below, and any callback they trigger, send nothing to the
        // script side.
        mUninitailizing = true;
        disableNotifiyPlayingPosTimer();
        clearUriList();
        m_MediaPlayer.release();
        powerManagerWakeLockRelease();
    }
    
    /**
     * Undoes the registerReceiver call made in the constructor.
     */
    public void unReg() {
        mActivityReference.unregisterReceiver(mReceiver);
    }
    
    //
    // Callback functions for MediaPlayer
    //
    public void onCompletion(MediaPlayer mp) {
        Logger.debug(TAG, "onCompletion ");
        // Playback reached the end: position ticks and the wake lock are dropped before Stopped
        // and then completion are reported; this method itself does not start another item.
        stopNotifiyPlayingPosTimer();
        powerManagerWakeLockRelease();
        setCurState(STATUS_STOPPED);
        onPlayCompletion("onCompletion");
        
    }
    
    public void onSeekComplete(MediaPlayer mp) {
        Logger.debug(TAG, "onSeekComplete ");
        mIsSeeking = false;
        onSeekCompletion("onSeekComplete");
    }
    
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onError: what= " + what + " extra=" + extra);
        //the MediaPlayer has moved to the Error state, must be reseted!!
        stopNotifiyPlayingPosTimer();
        powerManagerWakeLockRelease();
        onPlaybackError(ERROR_PLAYBACK_FAIL);
        // stop() acts only on Playing or Paused, so an error during preparation would leave the
        // state at Preparing without this explicit reset; a Playing or Paused player in the Error
        // state cannot be stopped, so it is reset here as well.
        if (isPreparing() || isRunning())
        {
        	setCurState(STATUS_STOPPED);
        	mIsPreparing = false;
        }
        stop();
        // Clearing this keeps getCurrentPos, getTotalDuration and seek away from the failed
        // player.
        mIsPrepare = false;
        // MediaPlayer treats true as handled; when false it goes on to call onCompletion.
        return mUIHandlePlayingError;
    }


    //
    // Callback functions
    //
    public void onPrepared(MediaPlayer mp) {
        Logger.debug(TAG, "onPrepared()");
        
        // Reset so position extrapolation starts from 0 for the new item.
        mCurrentPosition = 0;
        mIsPrepare = true;
        mIsPreparing = false;
        // Callbacks from an earlier, already replaced MediaPlayer fail this check and change
        // nothing beyond the flags above.
        if (m_MediaPlayer == mp) {
            try {
                // Cancelled while preparing (see clearUriList): the player is started and
                // immediately stopped so it ends up stopped instead of playing.
                if (mIsCancelPlayback == true)
                {
                    stopNotifiyPlayingPosTimer();
                    powerManagerWakeLockRelease();
                    m_MediaPlayer.start();
                    m_MediaPlayer.stop();
                    mIsPrepare = false;
                    setCurState(STATUS_STOPPED);
                }
                else
                {
                    // Prepared to start is reported, then Playing; the state must be Playing
                    // before startNotifiyPlayingPosTimer, which only creates a timer when
                    // isPlaying is true.
                    setCurState(STATUS_PREPARED_TO_START);
                    onPrepareNotify("onPrepared");
                    m_MediaPlayer.seekTo(0);
                    m_MediaPlayer.start();
                    setCurState(STATUS_PLAYLING);
                    startNotifiyPlayingPosTimer();
                    powerManagerWakeLockAcquire();                
                }
            }
            catch (Exception e) {
                // Any failure in seek or start leaves the item stopped, with timer and wake lock
                // released.
                e.printStackTrace();
                Logger.error(TAG, e.getLocalizedMessage());
                stopNotifiyPlayingPosTimer();
                powerManagerWakeLockRelease();
                mIsPrepare = false;
                setCurState(STATUS_STOPPED);
            }
        }
    }
    
    //
    // Callback functions for sending CallJSFunction
    //
    public void onPrepareNotify(String curState) {
        // Each notifier sends one string argument to the named script function, skipped while
        // finalizing or without a bridge.
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { curState };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPrepareNotify", args);
        }
    }

    public void onPlayCompletion(String curState) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { curState };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlayCompletion", args);
        }
    }

    public void onSeekCompletion(String curState) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { curState };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onSeekCompletion", args);
        }
    }

    public void onStatusChange(String curState) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { curState };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onStatusChange", args);
        }
    }
    
    public void onPlayIndexChange(int playlingIndex) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { String.valueOf(playlingIndex) };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlayIndexChange", args);
        }
    }
    
    public void onPlaybackError(String errorMsg) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { errorMsg };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlaybackError", args);
        }
    }
    
    public void onVolumeChange(float curVolumeRate) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { String.valueOf(curVolumeRate) };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onVolumeChange", args);
        }
    }

    public void onMuteChange(boolean curMute) {
        if (!mUninitailizing && (mHufJS != null)) {
            String args[] = { String.valueOf(curMute) };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onMuteChange", args);
        }
    }
    
    /**
     * Runs on the Timer thread once per interval. When the player reports 0 while playing and
     * neither buffering nor seeking, the position is extrapolated from the last report: with
     * mCurrentPosition 30000, a tick 1000 ms after the previous one gives 31000, capped at the
     * total duration.
     */
    public void onTimerNotifiyPlayingPos() {
        if (!mUninitailizing && (mHufJS != null)) {
            int tempPosition=getCurrentPos();
            long currentTime=System.currentTimeMillis();
            Logger.debug(TAG, "onTimerNotifiyPlayingPos(): currentTime = "+currentTime);
            if(mCurState==STATUS_PLAYLING && !mIsBuffering && !mIsSeeking && tempPosition==0)
            {
            	Logger.debug(TAG, "onTimerNotifiyPlayingPos(): tempPosition==0 mPreviousTime = "+mPreviousTime);
	            //assume invalid position is after current position
	            tempPosition = (int)(mCurrentPosition + (currentTime - mPreviousTime));
	            if(getTotalDuration()<tempPosition){
	            	tempPosition=getTotalDuration();
	            }
            }


            // Stored even when the reported value was used directly, so the next extrapolation
            // starts from this tick.
            mPreviousTime = currentTime;
            mCurrentPosition = tempPosition;

            String args[] = { String.valueOf(mCurrentPosition), String.valueOf(getTotalDuration()) };
            mHufJS.CallJSFunction("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", args);
        }
    }
    
    public void enableNotifiyPlayingPosTimer(int intervelMs) {
        // For example 200 becomes 500 and 1000 stays 1000. If nothing is playing the interval is
        // only stored, and onPrepared or resume starts the timer later.
        mNotifiyPlayingPosIntervelMs = (intervelMs < 500) ? 500 : intervelMs; //minimum is 500 ms
        startNotifiyPlayingPosTimer();
    }
    
    public void disableNotifiyPlayingPosTimer() {
        // A zero interval also blocks restarts from onPrepared, resume and onBufferingUpdate.
        mNotifiyPlayingPosIntervelMs = 0;
        stopNotifiyPlayingPosTimer();
    }
    
    /**
     * Creates at most one timer: nothing happens if one exists, notifications are disabled, or the
     * state is not Playing. The first tick runs at once, then one per interval; returns whether a
     * timer was created.
     */
    protected boolean startNotifiyPlayingPosTimer() {
        boolean timer_started = false;
        if ( (mNotifiyPlayingPosTimer == null) && 
             (mNotifiyPlayingPosIntervelMs != 0) && 
             isPlaying() ) {
        	mPreviousTime=System.currentTimeMillis();
            mNotifiyPlayingPosTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
            mNotifiyPlayingPosTimer.schedule(new TimerTask() {
                public void run() {
                    onTimerNotifiyPlayingPos();
                }
            }, 0, mNotifiyPlayingPosIntervelMs);
            timer_started = true;
        }
        return timer_started;
    }
    
    /**
     * The timer is forgotten after cancel so the next start creates a new one, since a cancelled
     * java.util.Timer cannot be rescheduled.
     */
    protected boolean stopNotifiyPlayingPosTimer() {
        if (mNotifiyPlayingPosTimer == null) {
            return false;
        }
        else { 
            mNotifiyPlayingPosTimer.cancel();
            mNotifiyPlayingPosTimer = null;
            return true;
        }
    }

    //
    // power manager wake lock
    //
    public void disableWakeLock(){
    	powerManagerWakeLockRelease();
    }
    /**
     * The isHeld checks keep acquire and release paired; the lock is reference-counted by default,
     * so a second acquire would need a second release.
     */
    protected void powerManagerWakeLockAcquire() {
        if ( (mWakeLock != null) && (!mWakeLock.isHeld()) )
        {
            Logger.debug(TAG, "powerManagerWakeLockAcquire(): Acquire()");
            mWakeLock.acquire();
        }
    }
    
    protected void powerManagerWakeLockRelease() {
        if ( (mWakeLock != null) && (mWakeLock.isHeld()) )
        {
            Logger.debug(TAG, "powerManagerWakeLockRelease(): Release()");
            mWakeLock.release();
        }
    }
    //
    // member interface
    //
    private int setPlayingIndex(int index) {
        // Indexes outside the list, including -1, store -1; for example with three items, 3
        // becomes -1. The script side is told only when the stored value changes.
        int old_in = mPlayingIndex;
        
        if ((index >= 0) && (index < mUrlList.size())) {
            mPlayingIndex = index;
        }
        else {
            mPlayingIndex = -1;
        }
        
        if (old_in != mPlayingIndex) {
            onPlayIndexChange(mPlayingIndex);
        }
        
        return mPlayingIndex;
    }

    /**
     * Notifies only when the reference changes, so setting the current state again sends nothing.
     */
    private String setCurState(String state) {
        String old_state = mCurState;  
        
        mCurState = state;
        if (old_state != mCurState)
        {
            onStatusChange(mCurState);
        }

        return mCurState;
    }  
    /**
     * The argument says the player should skip failed items, so its inverse is stored: true makes
     * onError return false and makes play try next after an open failure.
     */
    public void setUISkipPlayingError(boolean aUIHandlePlayingError) { mUIHandlePlayingError = !aUIHandlePlayingError;}
    /**
     * Returns the new item's index, or -1 for the empty string. When no item is current, index 0
     * is selected; the add must come first because setPlayingIndex checks the list size.
     */
    public int appendUri2List(String uri) {
        if ("".equals(uri)) {
            return -1;
        }

        mUrlList.add(uri);
        int ret_index = mUrlList.size() - 1;
        
        //If add first row, will auto set default playing item
        if (mPlayingIndex == -1)
        {
        	setPlayingIndex(0);
        }
        
        return ret_index;
    }
    
    public boolean setUriList(String[] uriList) {
        return setUriList(uriList, 0);
    }
    
    /**
     * Replaces the list, stopping or cancelling whatever is playing via clearUriList. An
     * out-of-range playIndex falls back to 0, e.g. 5 with three items selects 0; an empty array
     * leaves the index at -1. Always returns true.
     */
    public boolean setUriList(String[] uriList, int playIndex) {
        clearUriList();
        
        for (int i = 0; i < uriList.length; i++) {
            mUrlList.add(uriList[i]);
        }
        
        if (!mUrlList.isEmpty()) {        
            if (playIndex < 0 || playIndex >= mUrlList.size())
                setPlayingIndex(0);
            else 
                setPlayingIndex(playIndex);
        }
        
        return true;    
    }
    
    /**
     * Stops a running item and, if one is still preparing, marks it cancelled so onPrepared stops
     * it. The index is reset before the list is emptied.
     */
    public boolean clearUriList() {
        if (isRunning()) {
            stop();
        }        
        if (isPreparing()) {
            setCancelPlayback(true);
        }
        setPlayingIndex(-1);
        
        mUrlList.clear();
        
        return true;
    }

    public int getUriListSize() {
        return mUrlList.size();
    }

    /**
     * Out-of-range indexes give the empty string, which play treats as nothing to play.
     */
    public String getUri(int index) {
        return ((index >= 0) && (index < mUrlList.size())) ? mUrlList.get(index) : "";
    }
    
    public String getPlayingUri() {
        return getUri(mPlayingIndex);
    }

    public int getPlayingIndex() {
        return (mUrlList.isEmpty()) ? -1 : mPlayingIndex;
    }
    
    public String getCurStatus() {
        return mCurState;
    }
    
    public boolean isStopped() {
        return (mCurState == STATUS_STOPPED);
    }
    public boolean isPrepare() {
        return (mIsPrepare);
    }    
    public boolean isPreparing() {
        return (mIsPreparing);
    }    
    /**
     * Running covers Playing and Paused only; Preparing and Prepared to start are not running.
     */
    public boolean isRunning() {
        return (mCurState == STATUS_PLAYLING)
            || (mCurState == STATUS_PAUSED);
    }

    public boolean isPlaying() {
        return (mCurState == STATUS_PLAYLING);
    }
    public boolean isPaused() {
        return (mCurState == STATUS_PAUSED);
    }
    
    //
    // media player interface
    //
    private void release()
    {
        // Releases the current MediaPlayer and sets the field to null; play creates a new one
        // right after.
        Logger.debug(TAG, "release()");
        if (m_MediaPlayer != null)
        {
            Logger.debug(TAG, ">>>release(): m_MediaPlayer.release() IN");
            m_MediaPlayer.release();
            Logger.debug(TAG, ">>>release(): m_MediaPlayer.release() OUT");
            setCurState(STATUS_STOPPED);
            m_MediaPlayer = null;
        }
    }

    /**
     * Sends a pause command on the shared action, then requests music-stream focus with this
     * object as the listener so later focus losses reach onAudioFocusChange.
     */
    public void sendPauseBroadcast(){
        Log.v(TAG, "sendPauseBroadcast()");
        mActivityReference.sendBroadcast(mPauseCommand);
        
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
    public boolean play() {
        return play(mPlayingIndex);
    }
    
    /**
     * Returns false if the list is empty, something is running, or the index has no URI. A true
     * result only means preparation began; playback itself starts in onPrepared.
     */
    public boolean play(int index) {
        
        boolean ret = false;
        mIsBuffering = false;
        mIsSeeking = false;
        if (mUrlList.isEmpty() || isRunning()) {
            
            return ret;
        }
        
        final String playstr = getUri(index);
        if (playstr == "") {
            return ret;
        }
        
        
        // The receiver will also get the broadcast sent next, so one receipt is marked to be
        // skipped rather than treated as an outside pause command.
        mReceiver.addIgnore();
        sendPauseBroadcast();
        // The previous MediaPlayer is released and replaced for every item.
        release() ;

            try 
            {
                Logger.debug(TAG, "play() uri = "+playstr);            	
                m_MediaPlayer = new MediaPlayer();
                Logger.debug(TAG, "play(): new MediaPlayer");
                mIsPrepare = false;
                mIsCancelPlayback = false;                
                m_MediaPlayer.setOnCompletionListener(this);
                m_MediaPlayer.setOnBufferingUpdateListener(this);
                
                m_MediaPlayer.setOnSeekCompleteListener(this);
                m_MediaPlayer.setOnErrorListener(this);
                m_MediaPlayer.setOnPreparedListener(this);
                m_MediaPlayer.setOnInfoListener(this);
                
                try
                {
                    // If this throws, the URI is retried after MiscUtils.uriEncode; a second
                    // failure goes to the outer catch.
                    m_MediaPlayer.setDataSource(mActivityReference, Uri.parse(playstr));
                }
                catch (Exception e)
                {
                    //encode special chars in file path (ex. "%") in case 
                    //setDataSource() cannot handle it correctly
                    Logger.error(TAG, "encode file path: " + playstr);
                    String encodeFilePath = MiscUtils.uriEncode(playstr);
                    m_MediaPlayer.setDataSource(mActivityReference, Uri.parse(encodeFilePath));
                }
                
                setCurState(STATUS_PREPARING);
                m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mIsPreparing = true;
                boolean needasync = playstr.contains("http://");
                if(needasync) {
                	m_MediaPlayer.prepareAsync();                         
                } else { 
                	m_MediaPlayer.prepare();                
                }
                ret = true;
                
            }catch (Exception e) {
                ret = false;
                e.printStackTrace();
                Logger.error(TAG, e.getLocalizedMessage());
            }
        
        // The index is updated even on failure, so next from here moves past the failed item.
        setPlayingIndex(index);
        
        if (!ret) {
        	stopNotifiyPlayingPosTimer();
        	powerManagerWakeLockRelease();
            onPlaybackError(ERROR_OPEN_FAIL);
            mIsPrepare = false;
            setCurState(STATUS_STOPPED);
            // With items 0 to 2 and item 1 failing, play(1) returns the result of play(2); a
            // failing last item returns false because next finds no following index.
            if(!mUIHandlePlayingError) {
                ret = next();
            }
            
        }
        
        return ret;
    }

    /**
     * Only acts while Playing; timer and wake lock are released before the player is paused.
     */
    public boolean pause() {
        boolean ret = false;

        if ( (!mUrlList.isEmpty()) &&
             (isPlaying()) ) {
            stopNotifiyPlayingPosTimer();
            powerManagerWakeLockRelease();
            m_MediaPlayer.pause();
            setCurState(STATUS_PAUSED);
            ret = true;
        }
        
        return ret;
    }

    /**
     * Only acts while Paused. Like play, it first asks other players to pause and takes audio
     * focus, skipping its own broadcast.
     */
    public boolean resume() {
        boolean ret = false;

        if ( (!mUrlList.isEmpty()) &&
             (isPaused()) ) {
        	mReceiver.addIgnore();
            sendPauseBroadcast();
            m_MediaPlayer.start();
            setCurState(STATUS_PLAYLING);
            startNotifiyPlayingPosTimer();
            powerManagerWakeLockAcquire();
            ret = true;
        }
        
        return ret;
    }   

    /**
     * Only acts while Playing or Paused. The MediaPlayer is stopped and released, and clearing
     * mIsPrepare keeps the position and duration getters from querying it afterwards.
     */
    public boolean stop() {
        boolean ret = false;
        if ( (!mUrlList.isEmpty()) &&
             ( isRunning() ) ) {
            stopNotifiyPlayingPosTimer();
            powerManagerWakeLockRelease();
            m_MediaPlayer.stop();
            m_MediaPlayer.release();
            mIsPrepare = false;
            setCurState(STATUS_STOPPED);
       
            ret = true;
        }
        
        return ret;
    }

    /**
     * At index 0 or -1 nothing happens and false is returned.
     */
    public boolean prev() {
        int newIndex = mPlayingIndex-1;

        boolean ret = false;

        if ((newIndex >= 0) && (newIndex < mUrlList.size())) {
            stop();
            ret = play(newIndex);
        }
        
        return ret;
    }

    /**
     * From -1 this selects item 0; at the last item it returns false.
     */
    public boolean next() {
        int newIndex = mPlayingIndex+1;
        
        boolean ret = false; 
        
        if ( (newIndex >= 0) && (newIndex < mUrlList.size()) ) {
             stop();
             ret = play(newIndex);
        }
        
        return ret;
    }

    /**
     * Accepts only positions from 0 up to, but not including, the duration of a prepared,
     * non-stopped item; e.g. with a 60000 ms track, 60000 is rejected.
     */
    public boolean seek(int pos) {
        boolean ret = true;

        if (!isStopped() && !isPreparing() && isPrepare() &&
            (pos >= 0) && (pos < m_MediaPlayer.getDuration()))
        {            
            // For http streams, stop notifying the play position until buffering
            // reaches the seek position; onBufferingUpdate restarts the timer
            if(getPlayingUri().startsWith("http")){
                mSeekPos = pos;
                stopNotifiyPlayingPosTimer();
            }
            mIsSeeking = true;
            m_MediaPlayer.seekTo(pos);            
        }
        else
        {
            ret = false;
        }

        return ret;        
    }
    
    /**
     * Both getters return 0 until onPrepared, and again after stop or an error.
     */
    public int getTotalDuration() {
        return (!isPrepare()) ? 0 : m_MediaPlayer.getDuration();
    }

    public int getCurrentPos() {
        return (!isPrepare()) ? 0 : m_MediaPlayer.getCurrentPosition();
    }

    public boolean setVolumeRate(int volumeRate) {
        return setVolumeRate((float)volumeRate);
    }

    public boolean setVolumeRate(double volumeRate) {
        return setVolumeRate((float)volumeRate);
    }

    /**
     * The rate is clamped to 0..1, mapped onto the stream's integer steps and reached one step per
     * call. With a maximum of 15, a rate of 0.5 truncates to 7; from a current 10 that is three
     * lower steps. The clamped rate, not the reached level, is reported.
     */
    public boolean setVolumeRate(float volumeRate) {
        if (volumeRate < 0.0f) {
            volumeRate = 0.0f;
        }
        else if (volumeRate > 1.0f) {
            volumeRate = 1.0f;
        }
        
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int nowNumVol = (int)(volumeRate * maxVolume);
        int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int direction = (nowNumVol > curVolume) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        int loopCnt = Math.abs(nowNumVol - curVolume);
        
        for (int i = 0; i < loopCnt; i++) {
            mAudioManager.adjustSuggestedStreamVolume(direction,AudioManager.STREAM_MUSIC, 0);
        }
        
        onVolumeChange(volumeRate);
        
        return true;
    }
    
    /**
     * For example 7 of 15 returns about 0.467.
     */
    public float getVolumeRate() {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        return ((float) curVolume) / maxVolume;
    }

    public boolean setMute(boolean mute) {
        mMute = mute;
        
        // The script side is told before the stream is muted or unmuted.
        onMuteChange(mMute);
        
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mMute);
        
        return true;
    }

    public boolean getMute() {
        return mMute;
    }
    
    public boolean setCancelPlayback(boolean isCancel) {
        mIsCancelPlayback = isCancel;
        
        return true;
    }

    /**
     * Only stores the flag; the result is always false.
     */
    public boolean setRepeat(boolean repeat) {
        boolean ret = false;
        mRepeat = repeat;
        return ret;
    }

    public boolean getRepeat() {
        return mRepeat;
    }

    public boolean setShuffle(boolean shuffle) {
        boolean ret = false;
        mShuffle = shuffle;
        return ret;
    }

    public boolean getShuffle() {
        return mShuffle;
    }
    
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    	Logger.debug(TAG, "onBufferingUpdate(): percent = "+percent);
        // startNotifiyPlayingPosTimer does nothing while a timer runs or when not playing, so this
        // restarts ticks stopped by an http seek once the position reaches mSeekPos.
        if(m_MediaPlayer.getCurrentPosition()>=mSeekPos){
        	// restart position notifications once playback has reached the seek position
            startNotifiyPlayingPosTimer();
        }
        
        // The buffering flag, which suspends extrapolation in onTimerNotifiyPlayingPos, follows
        // the percentage here: true below 100.
        if( DeviceProfile.isNotNotifyOnInfoOnRTSP() && getPlayingUri().contains("rtsp://") )
        {
            //RTSP: onInfo is not triggered on these devices, use the buffering percentage instead.
            mIsBuffering = (percent < 100) ? true:false;
        }
    }
    
    /**
     * Tracks buffering start and end for onTimerNotifiyPlayingPos; other info codes are ignored,
     * and false is returned in all cases.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onInfo(): what = " + what + ", extra = "+extra);
        
        if( what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
        	mIsBuffering = true;
        } else if( what == MediaPlayer.MEDIA_INFO_BUFFERING_END ) {
        	mIsBuffering = false;
        }
        
        return false;
    }
    
    /**
     * Listens for pause commands on the music-service action. doIgnore counts the player's own
     * broadcasts still to arrive: play and resume add one each before sending, and each receipt
     * consumes one before any pause is considered.
     */
    private class MusicServiceCommandReceiver extends BroadcastReceiver{
        private int doIgnore = 0;
        
        public MusicServiceCommandReceiver(){
            doIgnore = 0;
        }
        
        public void addIgnore(){
            doIgnore ++;
        }
        
        public void onReceive(Context context, Intent intent){
            Log.d(TAG, "onReceive(com.android.music.musicservicecommand) command  = " + intent.getStringExtra("command"));
            if(doIgnore > 0){
                doIgnore --;
            } else {
                if(intent.getStringExtra("command") != null && intent.getStringExtra("command").equals("pause")){
                    pause();
                }
            }
        }
    }
    
    /**
     * Permanent and transient focus loss both pause a playing item; regaining focus does not
     * resume it, and ducking leaves playback unchanged.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager AUDIOFOCUS_GAIN");
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS");
                if (isPlaying()){
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlaying()){
                    pause();
                }
                break;
                
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
        }
        
    }    
}
