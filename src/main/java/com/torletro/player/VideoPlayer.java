/*
 * Wraps a playback engine for one host activity and tracks its state for a single listener.
 * openVideo only queues work; a worker thread then releases the old player, builds a new one,
 * attaches the .srt files from the video's folder, and prepares it (asynchronously for http, https
 * and rtsp, blocking otherwise). Engine callbacks update shared flags and a string state and
 * forward events to the listener. After playVideo, a polling thread samples the position every 300
 * ms: it smooths jumps, re-seeks after a quality switch, reports completion near the end and
 * raises an error after 30 s without progress. setListener must come before playVideo, pauseVideo
 * or stopVideo, which call the listener without a null check.
 */
package com.torletro.player;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.TcpRelayUdpService;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedText;
import com.torletro.media.CLTimedTextDriver;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//=============================================================================================================
// Class
//=============================================================================================================
/**
 * Creates a video player object
 */
public class VideoPlayer
implements CLMediaPlayerWrapper.CLMediaPlayerWrapperListener, TcpRelayUdpService.RelayListener
{
	private final String TAG = "VideoPlayer";

	//=============================================================================================================
	// Interface
	//=============================================================================================================
	public interface VideoPlayerListener
	{
		public void onError(int errorCode);
		public void onSeekCompleted();
		public void onCompletion();
		public void onPrepared();

		public void onVolumeChanged(boolean isMute);
		/**
		 * Receives true when playVideo starts the engine, and false on pause, stop and error.
		 */
		public void onScreenWakeChanged(boolean isOn);

		/**
		 * Height comes first; onVideoSizeChanged below passes the player's height and then its
		 * width in this order.
		 */
		public void onVideoSizeChanged(int height, int width);
		/**
		 * Fired by setCurState only when the new state differs from the stored one, on whichever
		 * thread made the change.
		 */
		public void onStatusChanged(String status);
		public void onBufferingStateChanged(boolean isbuffering);
		public void onTimedText(CLTimedText clTimedText);

		/**
		 * getAudioTrackLanguages calls this once per audio track, passing the track's position
		 * among audio tracks and its raw language; the returned string replaces that language.
		 */
		public String onGetAudioTrack(int offset, String language);	// get detailed audio track language string (audio track selection purpose)
	}

	/**
	 * The states are compared with == throughout this class, so a state value must be one of these
	 * constants and not an equal string built elsewhere.
	 */
	public static class STATE
	{
		public static final String IDLE 				= "IDLE";
		public static final String RESUME 				= "RESUME";
		public static final String END 		        	= "END";
		public static final String PLAYING        		= "PLAYING";
		public static final String STOPPED        		= "STOPPED";
		public static final String PAUSED          		= "PAUSED";
		public static final String DESTROY              = "DESTROY";
		public static final String SUSPEND              = "SUSPEND";
		public static final String PREPARED             = "PREPARED";
		public static final String PREPARING            = "PREPARING";

		public static final String PLAYBACK_COMPLETED   = "PLAYBACK_COMPLETED";

		public static final String ERROR           = "ERROR";
		public static final String SUSPEND_UNSUPPORTED  = "SUSPEND_UNSUPPORTED";
	}

	//=============================================================================================================
	// Public Method
	//=============================================================================================================
	public void openVideo(String videoPath, String filepath, int seek)
	{
		// Returns at once; the worker thread runs doOpenVideo later. A seek of -1 means no start
		// position, and any value >= 0 is treated as a quality switch that resumes at that
		// millisecond. The queue holds two commands, so a third rapid call drops the oldest
		// pending one.
		mVideoPlayerThread.addOpenVideo(videoPath, filepath, seek);
		return;
	}

	//=============================================================================================================
	// member
	//=============================================================================================================
	private Handler	mHandler	= new Handler();
	private HufHost 	mHufHost 	= null;
	private DebugView	mDebugView	= null;
	private CLMediaPlayerWrapper mMediaPlayer = null;
	private AudioManager           mAudioManager      	= null;
	private VideoPlayerListener    mListener          	= null;
	/**
	 * Runs opens and releases in order, off the caller's thread.
	 */
	private VideoCommandList 	   mVideoPlayerThread 	= null;

	private String                 mVideoPath         	= null;	// video file path or play-able url
	/**
	 * The path or URI actually handed to the engine; its folder part is scanned for subtitles.
	 */
	private String                 mFilePath          	= null;
	private String                 mFolderPath        	= null;

	/**
	 * Read and written through getCurState and setCurState under STATE_LOCK.
	 */
	private String				   mCurrentState	  	= STATE.IDLE;
	private boolean                mIsPrepared        	= false;
	private boolean                mIsError           	= false;
	private boolean				   mIsBuffering       	= false;
	/**
	 * While true, release keeps mCurrentPosition, getPosition returns that stored value, and the
	 * poll thread re-issues the seek; seekToCompleted clears it.
	 */
	private boolean				   mIsQualitySelecting	= false;
	/**
	 * Set by setResumeSeek and cleared by a seekTo that reaches the engine.
	 */
	private boolean                mIsResume          	= false;
	private boolean                mIsSeeking          	= false;
	/**
	 * Set after the stall timeout error has been posted; it is never cleared, so that error is
	 * posted at most once per VideoPlayer.
	 */
	private boolean                mIsBufferTimeoutNotified = false;

	/**
	 * 0 by default and 2 when the config resource reads "0"; passed to createPlaybackEngine on
	 * each open.
	 */
	private int 	mPlaybackEngineMode  = 0;

	/**
	 * -1 means no pending seek; otherwise it holds the target from open or seekTo until the seek
	 * completes.
	 */
	private int                    mSeekMSec          = -1;
	/**
	 * Wall-clock time of the last sampled poll, used to extrapolate when the engine reports
	 * position 0.
	 */
	private long                   mPreviousTime      = 0;
	private int                    mCurrentPosition   = 0;
	/**
	 * Taken from the engine in onPrepared; 0 before that and after an error.
	 */
	private int                    mDuration          = 0;
	private int                    mBufferingPercent  = 0;
	/**
	 * "START" or "END" from onInfo; shown only in the debug overlay.
	 */
	private String			       mBufferingState    = "UNKNOWN";

	/**
	 * Turned on by setDebug and off by destroy, which also ends the debug refresh loop.
	 */
	private boolean				   mShowDebug       = false;
	private Object                 DEBUG_LOCK       = new Object();

	/**
	 * Holds the newest 10 messages (20 on extra-large screens); guarded by DEBUG_LOCK because
	 * several threads append to it.
	 */
	private ArrayList<String>      mBufferDebugMsg = new ArrayList<String>();
	private long                   mDebugStartTime = 0;
	private String                 mStrMimeType    = "";
	/**
	 * Non-null only between startUpdateCurrentPosition and stopUpdateCurrentPosition, so there is
	 * at most one poll thread.
	 */
	private PositionThread		   mPositionThread = null;
	/**
	 * Kept so that each new player created in doOpenVideo receives the current surface.
	 */
	private Surface				   mSurface		   = null;

	// State lock.
	private Object STATE_LOCK = new Object();

	/**
	 * The worker thread starts here, before any command exists, and waits for the first one. The
	 * Handler field binds to this thread's looper, so construct the object on a looper thread.
	 */
	public VideoPlayer(HufHost context)
	{
		mHufHost = context;
		mVideoPlayerThread = new VideoCommandList();
		mVideoPlayerThread.start();
		mAudioManager = (AudioManager) mHufHost.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Always logs. When debug is on, it also stores the message prefixed by milliseconds since
	 * showDebugMessage; before that call the start time is 0, so the prefix is the raw epoch time.
	 * Once the cap is reached, the oldest message is dropped first, so an 11th message on a normal
	 * screen evicts the 1st.
	 */
	private void addToDebugMsg(String msg)
	{
		Log.d(TAG, msg);

		if(mShowDebug) {
			synchronized (DEBUG_LOCK) {
				int MAX_MSG = 10;
				Configuration config = mHufHost.getResources().getConfiguration();
				if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				{
					MAX_MSG = 20;
				}

				if(mBufferDebugMsg.size() >= MAX_MSG) {
					mBufferDebugMsg.remove(0);
				}

				long addtime = System.currentTimeMillis() - mDebugStartTime;
				mBufferDebugMsg.add(addtime + " - " + msg);
			}
		}
	}

	/**
	 * Only enables message collection; showDebugMessage must also be called before anything is
	 * shown.
	 */
	public void setDebug(DebugView debugView)
	{
		mShowDebug = true;
		mDebugView = debugView;
	}

	/**
	 * Each call starts another refresh thread. Every 100 ms it posts a snapshot of the fields and
	 * messages to mHandler's thread, and it stops once mShowDebug turns false.
	 */
	public void showDebugMessage()
	{
		if(!mShowDebug) return;

		mDebugStartTime = System.currentTimeMillis();

		mHufHost.findViewById(mDebugView.layoutId).setVisibility(mShowDebug ? View.VISIBLE : View.GONE);

		Thread t = new Thread(new Runnable(){
			private TextView debugInfo = null;
			private TextView debugMsg = null;

			private String toStr(boolean value)
			{
				return value ? "1" : "0";
			}

			@Override
			public void run() {
				debugInfo = (TextView) mHufHost.findViewById(mDebugView.textViewHead);
				debugMsg = (TextView) mHufHost.findViewById(mDebugView.textViewMsg);
				// If either TextView id does not resolve, the thread ends and nothing is
				// refreshed.
				if(debugInfo == null || debugMsg == null) return;

				while(mShowDebug)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}

					// The TextViews are updated in a posted runnable because they must be touched
					// on the handler's thread.
					mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							String info = "";

							info += "mFilePath: " + mFilePath + "\n";
							info += "mVideoPath: " + mVideoPath + "\n";
							info += "\n";

							info += "mCurrentState: " + mCurrentState + "\n";
							info += "mDuration: " + mDuration + "\n";
							info += "mCurrentPosition: " + mCurrentPosition + "\n";
							info += "mSeekMSec: " + mSeekMSec + "\n";
							info += "mPreviousTime: " + mPreviousTime;

							info += "\n\n";

							info += "mIsPrepared:" + toStr(mIsPrepared) + ",";
							info += "mIsError:" + toStr(mIsError) + ",";
							info += "mIsBuffering:" + toStr(mIsBuffering) + ",";
                            info += "mIsQualitySelecting:" + toStr(mIsQualitySelecting) + ",";
                            info += "mIsSeeking:" + toStr(mIsSeeking) + ",";
							info += "mIsBufferTimeoutNotified:" + toStr(mIsBufferTimeoutNotified) + ",";
							info += "mPlaybackEngineMode:" + mPlaybackEngineMode;

							info += "\n\n";

							info += "mBufferingPercent:" + mBufferingPercent + ",";
							info += "mBufferingState: " + mBufferingState;

							info += "\n\n";
							info += "mimetype:" + mStrMimeType + "\n\n";

							String debug = "";
							// The list is copied under DEBUG_LOCK because addToDebugMsg appends
							// from the worker, poll and engine threads.
							synchronized (DEBUG_LOCK) {
								for(String each : mBufferDebugMsg) {
									debug += each + "\n";
								}
							}
							debugInfo.setText(info);
							debugMsg.setText(debug);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * The value is only displayed in the debug overlay.
	 */
	public void setMimeType(String mimeType)
	{
		mStrMimeType = mimeType;
	}

	/**
	 * The swap happens under STATE_LOCK, but the listener is notified outside it, on the calling
	 * thread, and only when the state changed. The method returns the new state.
	 */
	private String setCurState(String state) {
		boolean isChanged;
		synchronized (STATE_LOCK) {
			String oldState = mCurrentState;
			mCurrentState = state;
			isChanged = oldState != mCurrentState;
		}

		if ((mListener != null) && isChanged)
			mListener.onStatusChanged(mCurrentState);
		addToDebugMsg("setCurState: " + state);
		return mCurrentState;
	}
	public String getCurState() {
		synchronized (STATE_LOCK) {
		    return mCurrentState;
		}
	}

	/**
	 * Runs on the worker thread. The order matters: the flags and paths are set first, then the
	 * old player is released, then a new one is configured. An empty path returns without touching
	 * the current player. A null filePath throws at the substring, and the worker logs that
	 * exception.
	 */
	private void doOpenVideo(String videoPath, String filePath, int seekMSec)
	throws IllegalArgumentException, IllegalStateException, IOException 	// for TcpRelay
	{
		synchronized(this)
		{
			synchronized(this)
			{
				if(videoPath == null || videoPath.isEmpty())
				{
					Log.e(TAG, "openVideo: no videoPath");
					return;
				}

				// Registered on every open so that relay failures reach onRelayError.
				TcpRelayUdpService.getInstance().setRelayListener(this);	// for TcpRelay

				addToDebugMsg("openVideo");

				mIsBuffering = false;
				mIsSeeking = false;
				// For example, a seek of 120000 makes this a quality switch, and -1 does not.
				mIsQualitySelecting = seekMSec < 0 ? false : true; // if no seekMSec setted, not "in-quality-selecting-progress"

				mSeekMSec = seekMSec;

				mVideoPath = videoPath;
				mFilePath  = filePath;
				mFolderPath = mFilePath.substring(0, mFilePath.lastIndexOf('/') + 1);

				// This call must follow the flag set above: release keeps mCurrentPosition only
				// when mIsQualitySelecting is already true.
				release();

				try
				{
					// make sure player-engine correctly
					playerConfig();
					setCurState(STATE.IDLE);

					Log.v("mplayer", ">>>openVideo(): mPlaybackEngineMode: " + mPlaybackEngineMode);

					mMediaPlayer = CLMediaPlayerWrapper.createInstace();
					mMediaPlayer.createPlaybackEngine(mPlaybackEngineMode, mFilePath);

					// Runs before setDataSource so that the listener and the subtitle sources are
					// attached to the new player first; it also clears mIsPrepared and mIsError.
					initMediaPlayer();

					// Tell the MediaPlayer what video to play
					try {
						// If the raw path is rejected, the URI-encoded form is tried once. An
						// IOException or IllegalArgumentException from the second try goes to the
						// outer handlers; other exceptions leave this method.
						mMediaPlayer.setDataSource(mHufHost, Uri.parse(mFilePath));
					}
					catch (Exception ex)
					{
						Logger.error(TAG, "encode file path: " + mFilePath);
						String encodeFilePath = MiscUtils.uriEncode(mFilePath);
						mMediaPlayer.setDataSource(mHufHost, Uri.parse(encodeFilePath));
					}

					// bulid prepareAsync() if file path contain network URL
					boolean needasync = mFilePath.contains("http://") || mFilePath.contains("https://") || mFilePath.contains("rtsp://");

					Log.d(TAG, "openVideo(): needasync=" + needasync + " mFilePath=" + mFilePath);
					if(needasync)
					{
						// For network sources, onPrepared arrives later through the listener. For
						// local sources, prepare blocks the worker thread.
						mMediaPlayer.prepareAsync();
					}
					else
					{
						mMediaPlayer.prepare();
					}

					// mSurface may still be null here; a later setSurface call applies it to this
					// player.
					mMediaPlayer.setSurface(mSurface);

					Log.d(TAG, "openVideo(): prepareAsync() called");
				}
				catch (IOException ex) {
					if (mPlaybackEngineMode == 2) {
						Log.w(TAG, "IOExcep Unable to open content: " + ex);
						onError(mMediaPlayer, 1, 0);
					}
					else {
						try {
							// on failure, retry with the android player engine
							playerConfig();
							setCurState(STATE.IDLE);

							Log.e(TAG, "openVideo(): try to use ANDROIDMEDIAPLAYER");

							// releaseMediaPlayer is called here rather than release, so
							// mCurrentPosition is left as it was.
							releaseMediaPlayer();
							mMediaPlayer = CLMediaPlayerWrapper.createInstace();
							mMediaPlayer.createPlaybackEngine(2, mFilePath);

							initMediaPlayer();

							// Tell the MediaPlayer what video to play
							try {
								mMediaPlayer.setDataSource(mHufHost, Uri.parse(mFilePath));
							}
							catch (Exception e1)
							{
								Logger.error(TAG, "encode file path: " + mFilePath);
								String encodeFilePath = MiscUtils.uriEncode(mFilePath);
								mMediaPlayer.setDataSource(mHufHost, Uri.parse(encodeFilePath));
							}

							mMediaPlayer.setSurface(mSurface);

							Log.d(TAG, "openVideo(): mFilePath=" + mFilePath);

							mMediaPlayer.prepare();

							Log.d(TAG, "openVideo(): prepareAsync() called");
						}
						catch (Throwable e) {
							Log.w(TAG, "IOExcep Unable to open content: " + e);
							onError(mMediaPlayer, 1, 0);
						}
					}
				}
				catch (IllegalArgumentException ex) {
					Log.w(TAG, "Illegal Unable to open content: " + ex);
					onError(mMediaPlayer, 1, 0);
				}
			}
		}
	}

	/**
	 * Prepares a freshly created mMediaPlayer: it resets the per-player flags, routes engine
	 * callbacks to this object, and adds subtitle sources. mMediaPlayer and mFolderPath must
	 * already be set.
	 */
	private synchronized void initMediaPlayer()
	{
		addToDebugMsg("initMediaPlayer");

		mIsPrepared = false;
		mIsError = false;

		mMediaPlayer.setMediaPlayerListener(this);
		mMediaPlayer.setScreenOnWhilePlaying(true);

		addSubtitleToKernel();
	}

	/**
	 * Zeroes the stored position unless a quality switch must resume from it, then frees the
	 * engine.
	 */
	private synchronized void release()
	{
		Log.d(TAG, "release");

		if(mIsQualitySelecting == false)
		{
			mCurrentPosition = 0;
		}

		releaseMediaPlayer();
	}

	/**
	 * Checks mVideoPath, not mFilePath, for an rtsp URL; seekTo uses the result to mark buffering.
	 */
	private boolean isDMR()
	{
	    return mVideoPath.contains("rtsp://");
	}

	/**
	 * Not a quality switch, so the stored position is reset to 0.
	 */
	public void stopVideo()
	{
		stopVideo(false);
	}

	/**
	 * Acts only when the state is PLAYING and there is no error; a paused player is left as is.
	 * Failures are logged, not thrown.
	 */
	public synchronized void stopVideo(boolean isQualitySelecting)
	{
		Log.i(TAG, "stopVideo");
		if (mMediaPlayer != null &&
				getCurState() == STATE.PLAYING &&
				!mIsError) {
		    try {
		    	addToDebugMsg("stopVideo");

		    	stopUpdateCurrentPosition();

		    	if(isQualitySelecting == false)
		    	{
		    		mCurrentPosition = 0;
		    	}

			    mMediaPlayer.stop();
			    setCurState(STATE.STOPPED);

			    mListener.onScreenWakeChanged(false);
		    } catch (Exception ex) {
		        Log.e(TAG, "Fail to stop", ex);
		    }
		}
	}

	/**
	 * Milliseconds; 0 until onPrepared and after an error.
	 */
	public int getDuration()
	{
		return mDuration;
	}

	/**
	 * During a quality switch it returns the stored position even with no player. Otherwise it
	 * returns 0 unless the player is prepared and error-free. When the poll thread's 30 s stall
	 * timer has expired, each call also reports error 10008 through onError, on the caller's
	 * thread.
	 */
	public int getPosition() {
		if(mIsQualitySelecting)
		{
			return mCurrentPosition;
		}

		if (mMediaPlayer != null
				&& mIsPrepared 
				&& !mIsError) 
		{
			if(mPositionThread != null && mPositionThread.isTimeout())
			{
				onError(mMediaPlayer, 10008, 0);
			}

			return mCurrentPosition;
		}

		return 0;
	}

	/**
	 * mIsSeeking is set even when no seek reaches the engine (no player, or after an error). For
	 * rtsp sources, buffering is assumed until the poll thread sees the position move. mSeekMSec
	 * lets the poll thread repeat the seek while a quality switch is pending.
	 */
	public synchronized void seekTo(int msec)
	{
		Log.i(TAG, "seekTo:" + msec);
		addToDebugMsg("seekTo:" + msec);

		mIsSeeking = true;
		if(isDMR()) {
			mIsBuffering = true;
		}

		if (mMediaPlayer != null &&
				!mIsError) {
			mCurrentPosition = msec;
			mSeekMSec = msec; // support cases that seek while not yet preparing finished

			mMediaPlayer.seekTo(msec);

			mIsResume = false;
		}
	}

	/**
	 * Ignores callbacks from a replaced player and completions without a preceding seekTo. It
	 * clears the pending target and the quality-switch flag, which stops the poll thread from
	 * re-seeking.
	 */
	private synchronized void seekToCompleted(CLMediaPlayerWrapper mp)
	{
		if (mMediaPlayer == mp && mIsSeeking) {
			addToDebugMsg("seekToCompleted");
			Log.i(TAG, "seekToCompleted");
			mSeekMSec = -1;
			mIsQualitySelecting = false;
			mIsSeeking = false;
			if(mListener != null)
				mListener.onSeekCompleted();
		}
	}

	/**
	 * Asks the engine directly rather than relying on mCurrentState.
	 */
	public boolean isPlaying()
	{
		return (mMediaPlayer != null && !mIsError)
	           ? mMediaPlayer.isPlaying()
	           : false;
	}

	@Override
	public void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent) {
		Log.d(TAG, "onBufferingUpdate " + percent);
		addToDebugMsg("onBufferingUpdate " + percent);
		mBufferingPercent = percent;
	}

	/**
	 * In this class it is called only from the poll thread, so the listener hears of it on that
	 * thread.
	 */
	private void onBufferingStateChanged(boolean buffering) {
	    Log.d(TAG, "onBufferingStateChanged: " + buffering);
	    addToDebugMsg("onBufferingStateChanged: buffering: " + buffering);
	    mIsBuffering = buffering;
	    if (mListener != null)
	        mListener.onBufferingStateChanged(buffering);
	}

	@Override
	public boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra) {
		Log.d(TAG, "onInfo what:" + what + " extra:" + extra);
		addToDebugMsg("onInfo what:" + what + " extra:" + extra);
		switch(what) {
			case 701:	//CLMEDIAINFO_BUFFERING_START
			    mBufferingState = "START";
				break;
			case 702:	//CLMEDIAINFO_BUFFERING_END
			    mBufferingState = "END";
				break;
		}
		return false;
	}
	
    @Override
    public void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height) {
        if(mMediaPlayer != mp) return;

        if(width > 0 && height > 0) {
            Log.v(TAG, "onVideoSizeChanged " + width + " " + height);
            addToDebugMsg("onVideoSizeChanged " + width + " " + height);
            if(mListener != null) {
                mListener.onVideoSizeChanged(mp.getVideoHeight(), mp.getVideoWidth());
            }
        }
    }
    
    @Override
	public synchronized void onCompletion(CLMediaPlayerWrapper mp) {
        if(mMediaPlayer != mp) return;

		Log.v(TAG, "onCompletion");
		addToDebugMsg("onCompletion");
		
		stopUpdateCurrentPosition();
		mCurrentPosition = 0;
		setCurState(STATE.PLAYBACK_COMPLETED);
		if(mListener != null)
	        mListener.onCompletion();
	}

    @Override
	public void onPrepared(CLMediaPlayerWrapper mp) {
        Log.d(TAG, "onPrepared");
        if(mMediaPlayer != mp) return;

        addToDebugMsg("onPrepared");
		setCurState(STATE.PREPARED);
		mIsPrepared = true;
		mDuration = mMediaPlayer.getDuration();

		if(mListener != null)
			mListener.onPrepared();
	}

	@Override
	public synchronized boolean onError(CLMediaPlayerWrapper mp, int what, int extra)
	{
		if(mMediaPlayer != mp) {
			return false;
		}

		Log.e(TAG, "onError " + what + ", " + extra);
		setCurState(STATE.ERROR);
		
		mDuration  = 0;
		mIsError   = true;
		if(what == 100) { // specific the "playback ended" behavior
			setCurState(STATE.END);
		}

		mIsPrepared = false;

		if(mListener != null)
			mListener.onScreenWakeChanged(false);
		
		int errorCode = MediaPlayerErrorHandler.checkError(mHufHost, mVideoPath, what, extra);
		if(mListener != null)
			mListener.onError(errorCode);

		addToDebugMsg("onError " + what + ", " + extra + " errorCode:" + MediaPlayerErrorHandler.errorToString(errorCode));

		return false;
	}

	@Override
	public void onSeekComplete(CLMediaPlayerWrapper mp) {
		addToDebugMsg("onSeekComplete");
		seekToCompleted(mMediaPlayer);
	}

	/**
	 * Steps the music stream one unit at a time toward the target, passing no flags. For example,
	 * max 15 and rate 0.5 give a target of 7 (truncated); from a current volume of 10 that means
	 * three ADJUST_LOWER calls.
	 */
	public void setVolumeRate(float volumeRate)
	{
		if(volumeRate < 0) volumeRate = 0;
		if(volumeRate > 1) volumeRate = 1;

		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int targetVolume = (int) (maxVolume * volumeRate);
		int orgVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		int direction = targetVolume > orgVolume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
		final int ADJUST_VOLUME_FLAG = 0;
		for(int i = 0; i < Math.abs(targetVolume - orgVolume); ++i)
		{
			mAudioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, ADJUST_VOLUME_FLAG);
		}
	}

	/**
	 * direction is one of the AudioManager ADJUST_* values, applied once to the music stream.
	 */
	public void adjustVolume(int direction)
	{
		if(mAudioManager != null)
		{
			final int ADJUST_VOLUME_FLAG = 0;
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, ADJUST_VOLUME_FLAG);
		}
	}

	/**
	 * Returns -1 without an AudioManager. For example, volume 5 of a maximum 15 gives about 0.333.
	 */
	public float getVolumeRate()
	{
		float volumeRate = -1;

		if(mAudioManager != null)
		{
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			volumeRate = (float)currentVolume / (float) maxVolume;
		}

		return volumeRate;
	}

	public void setMute(boolean mute)
	{
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}

	/**
	 * Sends DESTROY at once, but the engine is freed later by the worker thread, which also stops
	 * if the activity is finishing. Debug collection and the overlay loop end here.
	 */
	public void destroy()
	{
		Log.d(TAG, "VideoPlayer destroy");
		setCurState(STATE.DESTROY);

		mVideoPlayerThread.addReleaseMediaPlayer();

		mShowDebug = false;
		mBufferDebugMsg.clear();
	}

	/**
	 * Always true, so releaseMediaPlayer frees the engine on the calling thread.
	 */
	private boolean shouldSyncReleaseMediaPlayer()
	{
		return true;
	}

	/**
	 * Holds the player reference so the release can run inline or on its own thread, and drops it
	 * after the engine is freed.
	 */
	private class ReleasePlayerRunnable implements Runnable
	{
		private CLMediaPlayerWrapper mPlayer;

		public ReleasePlayerRunnable(CLMediaPlayerWrapper player) {
			this.mPlayer = player;
		}

		@Override
		public void run() {
			if (this.mPlayer != null) {
				int hashCode = mPlayer.hashCode();
				addToDebugMsg("releaseMediaPlayer begin");
				Log.v(TAG, "releaseMediaPlayer [" + hashCode + "] release begin");
				mPlayer.releasePlaybackEngine();
				Log.v(TAG, "releaseMediaPlayer [" + hashCode + "] release done");
				addToDebugMsg("releaseMediaPlayer done");
				this.mPlayer = null;
			}
		}
	}

	/**
	 * Stops polling and resets the relay handlers before freeing the engine. Failures are logged
	 * and not thrown.
	 */
	private synchronized void releaseMediaPlayer()
	{
		if (mMediaPlayer != null) {
			try {
				stopUpdateCurrentPosition();
				
				TcpRelayUdpService.getInstance().resetServedHandlers();	// since the client(mMediaPlayer) will be release
				
				ReleasePlayerRunnable releasePlayerRunnable = null;
				if(shouldSyncReleaseMediaPlayer())
				{
					Log.d(TAG, "releaseMediaPlayer() sync release");
					releasePlayerRunnable = new ReleasePlayerRunnable(mMediaPlayer);
					releasePlayerRunnable.run();
				}
				else
				{
					Log.d(TAG, "releaseMediaPlayer() async release");
					int hashCode = this.mMediaPlayer != null ? this.mMediaPlayer.hashCode() : -1;
					releasePlayerRunnable = new ReleasePlayerRunnable(mMediaPlayer);
					(new Thread(releasePlayerRunnable, "VideoPlayer - release MediaPlayer: " + hashCode)).start();
				}
			}
			catch (Throwable t) {
				Log.e(TAG, "releaseMediaPlayer error: ", t);
			}
		}
	}
	
	//for TcpRelay
	@Override
	public void onRelayError(final Exception e) {
		mHandler.post(new Runnable() { 
			@Override
			public void run() {
				addToDebugMsg("onRelayError: " + e.getMessage());
                Log.e(TAG, "TCP relay error.");
				mMediaPlayer.stop();
				onError(mMediaPlayer, 10009, 0);
			}
		});
	}

	/**
	 * A second call while a poll thread exists starts nothing new.
	 */
	private synchronized void startUpdateCurrentPosition()
	{
	    if (mPositionThread == null) {
			mPositionThread = new PositionThread();
			mPositionThread.start();
		}

	    addToDebugMsg("startUpdateCurrentPosition");
	}
	
	/**
	 * Waits up to 300 ms (one poll interval), then calls interrupt, which clears the loop flag so
	 * the thread exits on its next check.
	 */
	private synchronized void stopUpdateCurrentPosition()
	{
	    if (mPositionThread != null) {
			try {
			    mPositionThread.join(300);
			}
			catch (InterruptedException ex) {
			}

			mPositionThread.interrupt();
			mPositionThread = null;
		}
	    addToDebugMsg("stopUpdateCurrentPosition");
	}
	
	/**
	 * Works from PLAYING or PAUSED. The state is set and the listener told before the engine
	 * pauses; polling stops, so the stall timer does not run while paused.
	 */
	public synchronized void pauseVideo()
	{

		if ( mMediaPlayer != null &&				 
			 !mIsError &&
			(getCurState() == STATE.PLAYING||getCurState() == STATE.PAUSED) )
		{
			addToDebugMsg("pauseVideo");
			Log.d(TAG, "pauseVideo");
			
			setCurState(STATE.PAUSED);
			mListener.onScreenWakeChanged(false);
			stopUpdateCurrentPosition();
			
			mMediaPlayer.pause();
		}
	}
	
	/**
	 * Needs onPrepared to have run. It starts the engine and polling; repeated calls reuse the
	 * running poll thread.
	 */
	public synchronized void playVideo()
	{
		if (mIsPrepared && 
			mMediaPlayer != null &&
			!mIsError		) 
		{
			addToDebugMsg("playVideo");
			Log.v(TAG, "playVideo");
			
			mMediaPlayer.start();	
			setCurState(STATE.PLAYING);
			mListener.onScreenWakeChanged(true);
			startUpdateCurrentPosition();

		}
	}

	public void setListener(VideoPlayerListener listener)
	{
		mListener = listener;
	}	

	/**
	 * Re-read on every open. If the resource name is absent, getIdentifier returns 0 and getText
	 * throws, which aborts this open; the worker logs the exception.
	 */
	private void playerConfig()
	{
		mPlaybackEngineMode = 0;

		// Get CONFIG_CLMEDIAPLAYER; "0" selects the android player engine
		Resources resources = mHufHost.getResources();
		String CONFIG_CLMEDIAPLAYER = (String) resources.getText(resources.getIdentifier("CONFIG_CLMEDIAPLAYER","string", mHufHost.getPackageName()));
		if(CONFIG_CLMEDIAPLAYER != null) {
			if(CONFIG_CLMEDIAPLAYER.equals("0")) {
				mPlaybackEngineMode = 2;
			}
		}
	}

	//=============================================================================================================
	// Private Class
	//=============================================================================================================
	private class PositionThread extends Thread 
	{
		/**
		 * A jump of 2000 ms or more is accepted after 8 rejected samples whose value changed,
		 * because acceptance needs diffCount > 7. At 300 ms per poll that takes at least 2.4 s.
		 */
		private static final int TOLERANT_COUNT = 7;
		private boolean mIsLoop = true;
		private static final int TOLERANT_DIFF_MS = 2000;
		/**
		 * The last raw sample; a jumped sample that repeats it does not count toward diffCount.
		 */
		private int previousPosition = 0;
		private int diffCount = 0;
		private TimeoutReferee timeoutReferee = null;

		@Override
		public void run() 
		{
			timeoutReferee = new TimeoutReferee();
			int tempPosition = 0;
			// Baseline for the first extrapolation.
			mPreviousTime = System.currentTimeMillis();

			while(mIsLoop)
			{
				try 
				{
					sleep(300);

					// mIsLoop is checked again after the sleep, so an interrupt during the sleep
					// skips this sample.
					if (mMediaPlayer != null &&				 
						 mIsPrepared 	&&
						 !mIsError		&&
						 mIsLoop) 
					{
						tempPosition = mMediaPlayer.getCurrentPosition();
						Log.v(TAG, "Position update:" + mCurrentPosition + " " + tempPosition);

						long currentTime = System.currentTimeMillis();

						if( getCurState() == STATE.PLAYING && !mIsBuffering && !mIsSeeking )
						{
							if(tempPosition == 0)
							{
								// If the engine reports 0 while playing, the position is
								// extrapolated: for example, a stored 5000 with 300 ms elapsed
								// gives 5300, capped at mDuration.
								tempPosition = mCurrentPosition + (int)(currentTime - mPreviousTime);

								if(mDuration < tempPosition) {
									tempPosition = mDuration;
								}
							}
						}

						mPreviousTime = currentTime;

						// During a quality switch, the seek is re-issued on every poll while a
						// target is pending or the new player is behind the stored position.
						// continue skips the update, so the new player's early position does not
						// overwrite the stored one. seekToCompleted ends this.
						if(mIsQualitySelecting && (mSeekMSec >= 0 || mCurrentPosition > tempPosition))
						{
							seekTo(mSeekMSec >= 0 ? mSeekMSec : mCurrentPosition);
							continue;
						}

						// For example, stored 10000 and sample 45000 give a diff of 35000, which
						// is rejected until it persists; a stored 0 accepts any sample.
						int diff = Math.abs(mCurrentPosition - tempPosition);

						// ignore position jumps of TOLERANT_DIFF_MS or more unless they persist beyond TOLERANT_COUNT updates
						if(diff < TOLERANT_DIFF_MS || mCurrentPosition == 0 || diffCount > TOLERANT_COUNT)
						{
							mCurrentPosition = tempPosition;
							
							// A moving position ends the buffering that seekTo set for rtsp; the
							// listener is told only when the DeviceProfile check passes.
							if(mIsBuffering && 
							   diff != 0)//== 0 mean lag position(no play) 
							{
								if(DeviceProfile.isNotNotifyOnInfoOnRTSP())
								{
									onBufferingStateChanged(false);
								}
								
							}
							
							diffCount = 0;
						}
						else
						{
							// Only samples that changed count, so a frozen jumped value never gets
							// accepted this way.
							if(tempPosition != previousPosition) {
								diffCount++;
							}
						}

						// report completion when the position stalls within the last second
						if(diff == 0 && mMediaPlayer.getDuration() != 0)
						{
							// With a 60000 ms duration, a stalled position at or beyond 59000 ms
							// reports completion. This is reported once, on mHandler's thread.
							if( mCurrentPosition >=  mMediaPlayer.getDuration() - 1000)
						    {
								// Polling ends here. The captured player lets onCompletion drop
								// the event if a new player replaced it before the post runs.
								mIsLoop = false;
								final CLMediaPlayerWrapper completedPlayer = mMediaPlayer;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										onCompletion(completedPlayer);
									}
								});
							}		
						}

						previousPosition = tempPosition;

						if(timeoutReferee != null) {
							// The referee is fed the accepted position, not the raw sample.
							timeoutReferee.notePosition(mCurrentPosition);
						}
					}
				}
				catch (Exception ex) {
					Log.v("vThread", "Ignored exception:" + ex.toString());
				}
			}
		}

		@Override
		public void interrupt()
		{
			mIsLoop = false;
			timeoutReferee = null;
			super.interrupt();
		}

		/**
		 * False before run creates the referee and after interrupt.
		 */
		public boolean isTimeout()
		{
			return timeoutReferee == null ? false : timeoutReferee.isTimeout();
		}

		/**
		 * Measures how long the accepted position has stayed unchanged.
		 */
		private class TimeoutReferee
		{
			private static final int TIME_OUT = 30000;
			private int lastPosition;
			private long lastTimestamp;
			
			private TimeoutReferee() {
				stampCurrentTime();
			}
	
			/**
			 * Record the current position, and if it has not been changed for
			 * {@link #TIME_OUT} milliseconds, notify client, i.e. the activity
			 * @param currentPosition
			 */
			private void notePosition(int currentPosition)
			{
				if(lastPosition != currentPosition)
				{
					lastPosition = currentPosition;
					stampCurrentTime();
				}
				else if(isTimeout() && !mIsBufferTimeoutNotified)
				{
					// mMediaPlayer is read when the runnable runs on mHandler's thread, not
					// captured now.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mMediaPlayer.stop();
							onError(mMediaPlayer, 10008, 0);
						}
					});
					
					// Set right away on the poll thread, so later polls do not post again before
					// the runnable runs.
					mIsBufferTimeoutNotified = true;
				}
			}
			
			private void stampCurrentTime()
			{
				lastTimestamp = System.currentTimeMillis();
			}
		
			/**
			 * Strictly greater than 30000 ms: stamped at t, it is true from t + 30001.
			 */
			private boolean isTimeout()
			{
				return (System.currentTimeMillis() - lastTimestamp) > TIME_OUT;
			}
		}
	}

	//=============================================================================================================
	// Public Class
	//=============================================================================================================
	/**
	 * Debug view layout info
	 *
	 */
	public static class DebugView
	{
		/**
		 * The layout made visible by showDebugMessage.
		 */
		public final int layoutId;
		/**
		 * TextView for the state snapshot.
		 */
		public final int textViewHead;
		/**
		 * TextView for the timestamped message list.
		 */
		public final int textViewMsg;
		
		/**
		 * Constructor
		 */
		public DebugView(int layoutid, int textviewhead, int textviewmsg)
		{
			this.layoutId = layoutid;
			this.textViewHead = textviewhead;
			this.textViewMsg = textviewmsg;
		}
	}

	//>>tracks list
	public ArrayList<Integer> getAudioTrackIndexes()
	{
		ArrayList<Integer> trackIndexes = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "getAudioTrackIndexes() SDK level: " + Build.VERSION.SDK_INT 
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported"); 
		}
		else
		{
			trackIndexes = new ArrayList<Integer>();

			try {
				Log.d(TAG , "getAudioTrackIndexes()");
				trackIndexes.clear();

				MediaPlayer.TrackInfo[] mTrackInfo = mMediaPlayer.getTrackInfo();
				for (int temp=0; temp < mTrackInfo.length; temp++)
				{
					if(mTrackInfo[temp].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						Log.d(TAG , "TrackInfo[" + temp + "].getLanguage=" + mTrackInfo[temp].getLanguage());
						trackIndexes.add(Integer.valueOf(temp));
					}
				}

			} catch (IllegalStateException e) {
				Log.e(TAG , "getAudioTrackIndexes() IllegalStateException");
				trackIndexes = null;
			}
			catch (NullPointerException e)
			{
				Log.e(TAG , "getAudioTrackIndexes() NullPointerException");                 
				trackIndexes = null;
			}
		}

		return trackIndexes;
	}

	// get detailed audio track language string (audio track selection purpose)
	public String[] getAudioTrackLanguages()
	{
		String[] languages = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "getAudioTrackLanguages() SDK level: " + Build.VERSION.SDK_INT 
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported"); 
		}
		else
		{
			try {
				Log.d(TAG , "getAudioTrackLanguages()");

				MediaPlayer.TrackInfo[] mTrackInfo = mMediaPlayer.getTrackInfo();
				List<Integer> trackIndexes = this.getAudioTrackIndexes();
				languages = new String[trackIndexes.size()];
				for (int temp = 0; temp < trackIndexes.size(); ++temp)
				{
					languages[temp] = mTrackInfo[trackIndexes.get(temp)].getLanguage();
					languages[temp] = mListener.onGetAudioTrack(temp, languages[temp]);
				}

			} catch (IllegalStateException e) {
				Log.e(TAG , "getAudioTrackLanguages() IllegalStateException");                              
				languages = null;
			}
			catch (NullPointerException e)
			{
				Log.e(TAG , "getAudioTrackLanguages() NullPointerException"); 
				languages = null;
			}
		}

		return languages;
	}

	/**
	 * index is a position in the full track list, as returned by getAudioTrackIndexes. Only
	 * IllegalStateException is caught; other exceptions reach the caller.
	 */
	public boolean selectTrack(int index)
	{
		boolean result = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "selectTrack() SDK level: " + Build.VERSION.SDK_INT 
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported"); 
		}
		else
		{
			try {
				Log.d(TAG , "selectTrack() index=" + index);

				mMediaPlayer.selectTrack(index);
				result = true;

			} catch (IllegalStateException e) {
				Log.e(TAG , "selectTrack() IllegalStateException");                              
			}
		}
		return result;
	}

	/**
	 * index comes from getSubtitleTrackIndexes; force is passed through unchanged. Any failure
	 * returns false.
	 */
	public boolean selectTimedTextTrack(int index, boolean force) {
		boolean result = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "selectTrack() SDK level: " + Build.VERSION.SDK_INT 
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported");
		}
		else
		{
			try {
				Log.d(TAG , "selectTimedTextTrack() index=" + index);

				mMediaPlayer.selectTimedTextTrack(index, force);
				result = true;
			} catch (Throwable ex) {
				Log.e(TAG , "selectTimedTextTrack() error", ex);
			}
		}
		return result;
	}

	/**
	 * Returns positions in the player's timed-text track list; null below API 16 or on any
	 * failure.
	 */
	public ArrayList<Integer> getSubtitleTrackIndexes()
	{
		ArrayList<Integer> trackIndexes = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			Log.w(TAG , "getTimedTextTrackIndexes() SDK level: " + Build.VERSION.SDK_INT
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported");
		}
		else
		{
			trackIndexes = new ArrayList<Integer>();

			try {
				Log.d(TAG , "getSubtitleTrackIndexes()");
				trackIndexes.clear();

				List<CLTimedTextDriver.TimedTextTrackInfo> mTimedTextTrackInfo = mMediaPlayer.getTimedTextTrackInfo();
				Log.d(TAG , "getSubtitleTrackIndexes size: " + mTimedTextTrackInfo.size());
				for (int temp=0; temp < mTimedTextTrackInfo.size(); temp++)
				{
					// track type 3: timed text
					if(mTimedTextTrackInfo.get(temp).getTrackType() == 3) {
						Log.d(TAG , "TrackInfo[" + temp + "].getLanguage=" + mTimedTextTrackInfo.get(temp).getLanguage());
						trackIndexes.add(temp);
					}
				}

			} catch (Throwable t) {
				Log.e(TAG , "subtitleTrackIndexes() error", t);
				trackIndexes = null;
			}
		}
		return trackIndexes;
	}

	private void addSubtitleToKernel()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "addSubtitleToKernel() SDK level: " + Build.VERSION.SDK_INT
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported");
		}
		else {
			try {
				Log.d(TAG, "addSubtitleToKernel() : " + mFolderPath + ", indexof: " + mFolderPath.indexOf("file:"));
				if (mFolderPath.indexOf("file:") >= 0) {
					mFolderPath = mFolderPath.replace("file://", "");
				}
				Log.d(TAG, "addSubtitleToKernel() new : " + mFolderPath);

				File file = new File(mFolderPath);
				String[] filelist = file.list();

				Log.d(TAG, "addSubtitleToKernel() filelist: " + filelist);

				for (int i = 0; i < filelist.length; i++) {
					if (filelist[i].lastIndexOf('.') != -1 && filelist[i].substring(filelist[i].lastIndexOf('.')).equals(".srt")) {
						Log.i(TAG, "addSubtitleToKernel() : " + mFolderPath + filelist[i]);
						mMediaPlayer.addTimedTextSource(
								mFolderPath + filelist[i],
								null);
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "getSubtitleFileNames() error ", t);
			}
		}
	}

	/**
	 * Uses each track's language, except "und", which becomes the source file's name:
	 * "/sdcard/Movies/a.srt" gives "a.srt". Returns null on any failure.
	 */
	public ArrayList<String> getSubtitleFileNames()
	{
		ArrayList<String> subFileNames = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			Log.w(TAG , "getSubtitleFileNames() SDK level: " + Build.VERSION.SDK_INT
					+ " < " + Build.VERSION_CODES.JELLY_BEAN + ", TrackInfo not supported");
		}
		else
		{
			try {
				Log.d(TAG , "getSubtitleFileNames()");
				subFileNames = new ArrayList<String>();

				List<CLTimedTextDriver.TimedTextTrackInfo> mTimedTextTrackInfo = mMediaPlayer.getTimedTextTrackInfo();

				List<Integer> trackIndexes = this.getSubtitleTrackIndexes();
				Log.i(TAG, "getSubtitleFileNames subtitleTrackIndexes.size() : " + trackIndexes.size());
				for(int temp = 0 ; temp < trackIndexes.size(); temp++)
				{
					String tempStr = mTimedTextTrackInfo.get(trackIndexes.get(temp)).getLanguage();
					Log.i(TAG, "getSubtitleFileNames curr : " + tempStr);
					if(tempStr.equals("und"))
					{
						File fl = new File(mTimedTextTrackInfo.get(trackIndexes.get(temp)).getFilePath());
						tempStr = fl.getName();
					}
					subFileNames.add(tempStr);
				}

			} catch (Throwable t) {
				Log.e(TAG , "getSubtitleFileNames() error", t);
				subFileNames = null;
			}
		}

		return subFileNames;
	}

	@Override
	public void onTimedText(CLTimedText text) {
		addToDebugMsg("onTimedText text:[" + text.getText() + "]");
		if(mListener != null)
			mListener.onTimedText(text);
	}

	/**
	 * Can be called before or after openVideo: it is applied to the current player now and to
	 * later ones in doOpenVideo.
	 */
	public void setSurface(Surface surface) {
		mSurface = surface;
		// if mMediaPlayer is not null, update the Surface
		if(mMediaPlayer != null)
			mMediaPlayer.setSurface(mSurface);
	}

	/**
	 * -1 when no seek is pending.
	 */
	public int getSeekPosition() {
	    return mSeekMSec;
	}

	public void setResumeSeek() {
		mIsResume = true;
	}

	//Phone Listener.
	public class VideoPhoneStateListener extends PhoneStateListener {  
		@Override
		public void onCallStateChanged(int state,String number){
			Log.v(TAG, "onCallStateChanged(): ");

			switch(state) {
			    case TelephonyManager.CALL_STATE_IDLE:
			    	Log.v(TAG, "CALL_STATE.STATE_IDLE(): ");
			        break;
			    case TelephonyManager.CALL_STATE_OFFHOOK:
			    	Log.v(TAG, "CALL_STATE.STATE_OFFHOOK(): ");
			        break;
			    case TelephonyManager.CALL_STATE_RINGING:
			    	Log.v(TAG, "CALL_STATE.STATE_RINGING(): ");
			        break;
			}
			super.onCallStateChanged(state, number);
		}
	}
	//class VideoPhoneStateListener end

	public class VideoCommandList extends Thread
	{
		private String TAG = "VideoPlayerThread";
		/**
		 * For example, if open A and open B are pending while the worker is busy, open C drops A.
		 */
		private int MAX_COMMAND = 2;

		private boolean mRunning = false;
		private Object LOCK = new Object();

		private ArrayList<Command> mCmdList = new ArrayList<Command>();

		@Override
		public void run()
		{
			mRunning = true;
			while(mRunning)
			{
				synchronized (LOCK) 
				{
					if(mCmdList.size() <= 0)
					{
						try {
							Log.d(TAG, "waiting...");
							// wait releases LOCK so add can enqueue and notify.
							LOCK.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}

				// The command runs outside LOCK, so new commands can be queued while it executes.
				Command cmd = getCmd();
				Log.d(TAG, "command: " + cmd.mFunction + " " + cmd.mArguments);
				doCommand(cmd);
				Log.d(TAG, "command: done");
			}

			Log.d(TAG, "command: VideoCommandList close");
		}

		/**
		 * Takes the oldest command, under the same monitor as add.
		 */
		private synchronized Command getCmd()
		{
			return mCmdList.remove(0);
		}

		@Override
		public void interrupt() 
		{
			synchronized (LOCK) 
			{
				mRunning = false;

				LOCK.notify();
			}
		}

		/**
		 * Add to the command queue
		 * @param function
		 * @param arguments
		 */
		protected synchronized void add(VideoCommandType function, String[] arguments)
		{
			if(function == null || arguments == null)
			{
				return;
			}

			Command newcmd = new Command();
			newcmd.mFunction = function;
			newcmd.mArguments = arguments;

			synchronized (LOCK) 
			{
				if(mCmdList.size() >= MAX_COMMAND)
				{
					mCmdList.remove(0);
				}

				Log.w(TAG, "add: " + newcmd.mFunction + " " + newcmd.mArguments);
				mCmdList.add(newcmd);
				LOCK.notify();
			}
		}

		/**
		 * Every failure, including one thrown out of doOpenVideo, is logged, and the loop goes on
		 * to the next command.
		 */
		private void doCommand(Command cmd)
		{
			try
			{
				switch(cmd.mFunction)
				{
				case OPEN_VIDEO:
					doOpenVideo(cmd.mArguments[0], cmd.mArguments[1], Integer.valueOf(cmd.mArguments[2]));
					// After each open the worker pauses 1 s, so a queued release or open waits at
					// least that long.
					Thread.sleep(1000);
					break;
				case RELEASE_MEDIAPLAYER:
					releaseMediaPlayer();
					// A stop before the next video releases too, so the thread ends only with
					// its activity.
					mRunning = !mHufHost.isFinishing();
					break;
				default:
					break;
				}
			}
			catch(Throwable e)
			{
				Log.d(TAG, "command: error");
				e.printStackTrace();
			}
		}

		/**
		 * The seek travels as a decimal string and is parsed back in doCommand; -1 becomes "-1".
		 */
		public void addOpenVideo(String videoPath, String filepath, int seek)
		{
			add(VideoCommandType.OPEN_VIDEO, new String[]{videoPath, filepath,String.valueOf(seek)});
		}

		public void addReleaseMediaPlayer()
		{
			// An empty array is used because add rejects null arguments.
			add(VideoCommandType.RELEASE_MEDIAPLAYER, new String[]{});
		}

		class Command
		{
			private VideoCommandType mFunction;
			private String[] mArguments;
		}
	}

	/**
	 * The commands the worker understands; doCommand ignores any other value.
	 */
	enum VideoCommandType
	{
		OPEN_VIDEO,
		RELEASE_MEDIAPLAYER
	}
}
