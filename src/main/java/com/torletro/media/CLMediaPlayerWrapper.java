/*
 * Wraps one android.media.MediaPlayer, either the platform player or the CLMediaPlayer subclass
 * chosen by file extension, behind a readiness flag. Player calls made before createPlaybackEngine
 * or after releasePlaybackEngine do nothing, or return 0, false or null. Player callbacks are
 * relayed to a single CLMediaPlayerWrapperListener, with this wrapper as the source. Each engine
 * gets a new CLTimedTextDriver, which start, pause, seekTo and seek completion start, reset and
 * restart, and whose subtitles reach the same listener. The call order is createPlaybackEngine,
 * then setDataSource, prepare and start, and finally releasePlaybackEngine.
 */
package com.torletro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class CLMediaPlayerWrapper {

    private static final String TAG = "CLMediaPlayerWrapper";

    /**
     * Modes for createPlaybackEngine. AUTODETECT chooses by the URL's extension, and any value not
     * listed here falls back to the platform player.
     */
    public static final int PLAYBACK_ENGINE_AUTODETECT = 0;
    public static final int PLAYBACK_ENGINE_CLMEDIAPLAYER = 1;
    public static final int PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER = 2;

    /**
     * Null until createPlaybackEngine and again after releasePlaybackEngine. Each create replaces
     * it with a new player.
     */
    private MediaPlayer mMediaPlayerInst = null;
    private CLTimedTextDriver mTimedTextDriver = null;
    /**
     * Guards every player call below. It is true only between a createPlaybackEngine and the next
     * releasePlaybackEngine.
     */
    private boolean mIsEngineReady = false;

    /**
     * Shared instance returned by getInstace. createInstace bypasses it and returns a new,
     * independent wrapper each time.
     */
    private static CLMediaPlayerWrapper gWrapper = null;

    /**
     * These equal MediaPlayer's own constants, so setVideoScalingMode passes them through
     * unchanged.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    /**
     * Lazily creates the shared instance. Synchronizing on the class makes concurrent first calls
     * get the same object.
     */
    public static synchronized CLMediaPlayerWrapper getInstace() {
        if (gWrapper == null)
            gWrapper = new CLMediaPlayerWrapper();
        return gWrapper;
    }

    public static synchronized CLMediaPlayerWrapper createInstace() {
        return new CLMediaPlayerWrapper();
    }

    private CLMediaPlayerWrapper() {
        Log.d(TAG, "constructor");
    }

    public void setDisplay(SurfaceHolder sh) {
        if (mIsEngineReady) {
            mMediaPlayerInst.setDisplay(sh);
        }
    }

    public void setSurface(Surface surface) {
        if (mIsEngineReady) {
            // setSurface needs API 14, and on older devices the call is silently skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mMediaPlayerInst.setSurface(surface);
            }
        }
    }

    public void setVideoScalingMode(int mode) {
        if (mIsEngineReady) {
            // setVideoScalingMode needs API 16, and below that the call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMediaPlayerInst.setVideoScalingMode(mode);
            }
        }
    }

    //-----Playback engine create/release/select methods-----//
    private static boolean isCLSupportedFormat(String url) {
        boolean isCLFormat = false;
        String ext = null;

        // Null, empty and the literal "undefined" are rejected before any substring work.
        if (url == null || url.length() == 0 || url.compareTo("undefined") == 0)
            return false;

        // Takes the text after the last dot, and with no dot lastIndexOf gives -1, so ext is the
        // whole URL. Example: "clip.MKV" gives "MKV", which matches ignoring case, while
        // "a.mkv?t=1" gives "mkv?t=1", which does not.
        ext = url.substring(url.lastIndexOf(".") + 1, url.length());

        if (url != null && (ext.compareToIgnoreCase("mkv") == 0 ||
                ext.compareToIgnoreCase("avi") == 0))
            isCLFormat = true;

        return isCLFormat;
    }

    private static int selectPlaybackEngine(String url) {
        return isCLSupportedFormat(url) ? PLAYBACK_ENGINE_CLMEDIAPLAYER : PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;
    }

    //-----MediaPlayer events-----//
    public interface CLMediaPlayerWrapperListener
    {
        public void onPrepared(CLMediaPlayerWrapper mp);
        public void onCompletion(CLMediaPlayerWrapper mp);
        public void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent);
        public void onSeekComplete(CLMediaPlayerWrapper mp);
        public void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height);
        /**
         * The wrapper never reads the values returned by onError and onInfo.
         */
        public boolean onError(CLMediaPlayerWrapper mp, int what, int extra);
        public boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra);
        public void onTimedText(CLTimedText text);
    }

    /**
     * Each relay reads this field when the event fires, so a listener set later still gets the
     * next callback.
     */
    private CLMediaPlayerWrapperListener mListener = null;

    public void setMediaPlayerListener(CLMediaPlayerWrapperListener listener) {
        mListener = listener;
    }

    private void registerListeners() {
        // Captured so the anonymous MediaPlayer callbacks pass the wrapper, not the raw
        // MediaPlayer, to mListener.
        final CLMediaPlayerWrapper wrapper = this;

        mMediaPlayerInst.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "onPrepared");
                if (mListener != null) {
                    mListener.onPrepared(wrapper);
                }
            }
        });

        mMediaPlayerInst.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "onCompletion");

                if (mListener != null) {
                    mListener.onCompletion(wrapper);
                }
            }
        });

        mMediaPlayerInst.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.i(TAG, "onBufferingUpdate");

                if (mListener != null) {
                    mListener.onBufferingUpdate(wrapper, percent);
                }
            }
        });

        mMediaPlayerInst.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                Log.i(TAG, "onSeekComplete");

                if (mListener != null) {
                    mListener.onSeekComplete(wrapper);
                }

                // Subtitles resume only once the seek has landed. seekTo only resets the driver,
                // and here it is restarted 1000 ms past the new position. This is skipped when no
                // timed-text tracks were added.
                if (!mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                    Log.d(TAG, "mTimedTextDriver seek complete!");
                    mTimedTextDriver.reset();
                    mTimedTextDriver.start(mMediaPlayerInst.getCurrentPosition() + 1000);
                }
            }
        });

        mMediaPlayerInst.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.i(TAG, "onVideoSizeChanged w:" + Integer.toString(width) + " h:" + Integer.toString(height));
                if (mListener != null) {
                    mListener.onVideoSizeChanged(wrapper, width, height);
                }
            }
        });

        mMediaPlayerInst.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "onError what:" + Integer.toString(what));
                if (mListener != null) {
                    mListener.onError(wrapper, what, extra);
                }
                // Returning false marks the error as unhandled, and under MediaPlayer's contract
                // the completion listener is then called, so mListener sees onError followed by
                // onCompletion.
                return false;
            }
        });

        mMediaPlayerInst.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "onInfo what:" + Integer.toString(what));
                if (mListener != null) {
                    mListener.onInfo(wrapper, what, extra);
                }
                return false;
            }
        });
    }

    private void unRegisterListeners() {
        // Clearing every callback before stop and release keeps teardown events from reaching
        // mListener.
        mMediaPlayerInst.setOnPreparedListener(null);
        mMediaPlayerInst.setOnCompletionListener(null);
        mMediaPlayerInst.setOnBufferingUpdateListener(null);
        mMediaPlayerInst.setOnSeekCompleteListener(null);
        mMediaPlayerInst.setOnVideoSizeChangedListener(null);
        // setOnTimedTextListener exists only from API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mMediaPlayerInst.setOnTimedTextListener(null);
        }
        mMediaPlayerInst.setOnErrorListener(null);
        mMediaPlayerInst.setOnInfoListener(null);
    }

    public void createPlaybackEngine(int engineMode, String url) {

        // A wrapper holds at most one player, so any previous player and driver are released first
        // and a repeated call does not leave the old MediaPlayer unreleased.
        releasePlaybackEngine();

        int newEngineMode = engineMode;
        if (engineMode == PLAYBACK_ENGINE_AUTODETECT)
        {
            // Only AUTODETECT looks at the URL. With an explicit mode the URL is ignored and may
            // be null.
            newEngineMode = selectPlaybackEngine(url);
        }

        switch (newEngineMode) {
            case PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER:
                Log.d(TAG, "Create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayer();
                break;
            case PLAYBACK_ENGINE_CLMEDIAPLAYER:
                Log.d(TAG, "Create CLMediaPlayer");
                // use CLMediaPlayer
                mMediaPlayerInst = new CLMediaPlayer();
                break;
            default:
                Log.d(TAG, "unknown mode, create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayer();
                break;
        }

        registerListeners();
        // Must precede prepare for the music stream type to take effect, which holds here because
        // setDataSource and prepare are blocked until mIsEngineReady is set.
        mMediaPlayerInst.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A new driver for each engine. Its subtitle events go to whichever mListener is current
        // when they fire.
        mTimedTextDriver = new CLTimedTextDriver(this);
        mTimedTextDriver.setOnTimedTextListener(new CLTimedTextDriver.OnTimedTextListener() {
            @Override
            public void onTimedText(CLTimedText text) {
                if (mListener != null) {
                    mListener.onTimedText(text);
                }
            }
        });
        // Set only after both the player and the driver exist, which is what lets the guarded
        // methods use both without null checks.
        mIsEngineReady = true;
    }

    public void releasePlaybackEngine() {
        Log.d(TAG, "releasePlaybackEngine");
        // Every part is null-checked, so calling this with no engine, or twice, only clears the
        // flag.
        if (mTimedTextDriver != null)
        {
            mTimedTextDriver.release();
            mTimedTextDriver = null;
        }

        if (mMediaPlayerInst != null) {
        	
        	
            unRegisterListeners();
          
            // stop throws IllegalStateException in states such as Idle or Error, for example when
            // no source was ever prepared. The exception is logged so that release still runs.
            try {
                mMediaPlayerInst.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop skipped, player not in a stoppable state", e);
            }
            mMediaPlayerInst.release();
            mMediaPlayerInst = null;
        
        }
        
        // From here every guarded method is a no-op again until the next createPlaybackEngine.
        mIsEngineReady = false;
    }

    //-----MediaPlayer API Method-----//
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Before createPlaybackEngine this returns without setting anything, and the later prepare
        // and start are skipped as well rather than failing.
        if (mIsEngineReady) {
            mMediaPlayerInst.setDataSource(context, uri);
        }
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (mIsEngineReady) {
            // The overload with headers needs API 14, and below that no source is set at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mMediaPlayerInst.setDataSource(context, uri, headers);
            }
        }
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.setDataSource(path);
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.setDataSource(fd);
        }
    }

    public void start() throws IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.start();
            // Subtitle rendering follows playback. When tracks exist, the driver is marked running
            // and started from the player's current position.
            if (!mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                mTimedTextDriver.setState(true);
                mTimedTextDriver.start(mMediaPlayerInst.getCurrentPosition());
            }
        }
    }

    public void stop() throws IllegalStateException {
        if (mIsEngineReady) {
        	
            mMediaPlayerInst.stop();
        }
    }

    public void pause() throws IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.pause();
            // The driver is marked stopped and reset here, and start restarts it from the current
            // position.
            if (!mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                mTimedTextDriver.setState(false);
                mTimedTextDriver.reset();
            }
        }
    }

    public void setWakeMode(Context context, int mode) {
        if (mIsEngineReady) {
            mMediaPlayerInst.setWakeMode(context, mode);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mIsEngineReady) {
            mMediaPlayerInst.setScreenOnWhilePlaying(screenOn);
        }
    }

    public void prepare() throws IOException, IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.prepare();
        }
    }

    public void prepareAsync() throws IllegalStateException {
        if (mIsEngineReady) {
            mMediaPlayerInst.prepareAsync();
        }
    }

    public int getVideoWidth() {
        if (!mIsEngineReady) {
            // Returns 0 when there is no engine, the same value MediaPlayer gives while the size
            // is unknown.
            return 0;
        }
        return mMediaPlayerInst.getVideoWidth();
    }

    public int getVideoHeight() {
        if (!mIsEngineReady) {
            return 0;
        }
        return mMediaPlayerInst.getVideoHeight();
    }

    public boolean isPlaying() {
        if (!mIsEngineReady) {
            return false;
        }
        return mMediaPlayerInst.isPlaying();
    }

    public void seekTo(int msec) throws IllegalStateException {
        if (mIsEngineReady) {
            // seekTo returns before the seek finishes, so the driver is only reset here and is
            // restarted in onSeekComplete.
            mMediaPlayerInst.seekTo(msec);
            if (!mTimedTextDriver.getTimedTextTrackInfo().isEmpty()) {
                Log.d(TAG, "mTimedTextDriver seeking!");
                mTimedTextDriver.reset();
            }
        }
    }

    public int getCurrentPosition() {
        if (!mIsEngineReady) {
            return 0;
        }
        return mMediaPlayerInst.getCurrentPosition();
    }

    public int getDuration() {
        if (!mIsEngineReady) {
            return 0;
        }
        return mMediaPlayerInst.getDuration();
    }

    public MediaPlayer.TrackInfo[] getTrackInfo() throws IllegalStateException {
        // Returns null when there is no engine, below API 16, or when the player throws. Any
        // exception is printed, not rethrown.
        MediaPlayer.TrackInfo[] trackinfo = null;
        if (mIsEngineReady) {
          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              trackinfo = mMediaPlayerInst.getTrackInfo();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return trackinfo;
    }

    public void addTimedTextSource(String path, Charset mimeType) throws IOException, IllegalArgumentException, IllegalStateException {
        if (mIsEngineReady) {
            // search all the subtitles if path is a directory
            File fh = new File(path);
            // For a directory, each entry whose name contains a dot is added with a null charset.
            // A path that is not a directory is added once with the caller's charset.
            if (fh.isDirectory()) {
                // Any failure, including list() returning null for an unreadable directory, is
                // logged and ends the scan instead of propagating.
                try {
                    String[] srtlist = fh.list();
                    for (int i = 0; i < srtlist.length; i++) {
                        if (srtlist[i].lastIndexOf('.') != -1) {
                            mTimedTextDriver.addTimedTextSource(new File(fh, srtlist[i]).getPath(), null);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "getSubtitleFileNames() error ", e);
                }
            } else
                mTimedTextDriver.addTimedTextSource(path, mimeType);
        }
    }

    public void addTimedTextSource(Context context, Uri uri, String mimeType) throws IOException, IllegalArgumentException, IllegalStateException {
    }

    public void addTimedTextSource(FileDescriptor fd, String mimeType) throws IllegalArgumentException, IllegalStateException {
    }

    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) throws IllegalArgumentException, IllegalStateException {
    }

    public void selectTrack(int index) throws IllegalStateException {
        if (mIsEngineReady) {
          // Exceptions from selectTrack are printed and swallowed, while deselectTrack below lets
          // them reach the caller.
          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMediaPlayerInst.selectTrack(index);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
    }

    public void deselectTrack(int index) throws IllegalStateException {
        if (mIsEngineReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMediaPlayerInst.deselectTrack(index);
            }
        }
    }

    public void selectTimedTextTrack(int index, boolean enable) {
        if (mIsEngineReady) {
            // Indexes at or past the number of timed-text tracks are ignored.
            if (index < mTimedTextDriver.getTimedTextTrackInfo().size()) {
                mTimedTextDriver.selectTimedTextTrack(index, enable);
            }
        }
    }
    
    public List<CLTimedTextDriver.TimedTextTrackInfo> getTimedTextTrackInfo() {
        if (!mIsEngineReady) {
            // Returns null, not an empty list, when no engine exists.
            return null;
        }
        return mTimedTextDriver.getTimedTextTrackInfo();
    }
}
