/*
 * Runs a video player screen whose controls are split between a local web page and native views:
 * the page loaded into the WebView decides what each action means, and this activity draws the
 * controls and drives the player. Native button taps, media keys and lifecycle events are
 * forwarded to page functions through CallJSFunction. The page calls back into the public methods
 * registered as HUFVIDEOCONTROLLER, and most of those post their view or player work to mHandler.
 * Player events arrive through PlayerListener and are relayed to the page as well. The video is
 * drawn on a TextureView that is resized for the chosen aspect mode and zoom. Shared flags such as
 * mDisableButtons, mIsLoading and mIsComplete link these paths, and onCreate must create mPlayer
 * before initLayout builds the UI, because initLayout does nothing without it.
 */
package com.torletro.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf.IHufJS;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PipeController;
import com.torletro.media.CLTimedText;
import com.torletro.player.VideoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.powercinema.kernel.SysUtil;
import com.torletro.util.MiscUtils;
import com.torletro.widget.CheckableImageButton;
import com.torletro.widget.DeviceFilter;
import com.torletro.widget.KeyboardManager;
import com.torletro.widget.ProgressControlDialog;
import com.torletro.widget.SelectControlDialog;
import com.torletro.widget.VolumeBar;
import com.torletro.wonton.AndroidProfile;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.PreferencesMeneger;
import com.torletro.wonton.ProductActivation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity that hosts the player page and serves as its own keyboard page controller and
 * controller manager. It also listens for the TextureView surface and for audio focus changes,
 * which it requests whenever playback starts.
 */
public class VideoPlayerController extends HufHost implements KeyboardManager.KeyboardPageController,
        KeyboardManager.KeyboardPageControllerManager, TextureView.SurfaceTextureListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Device profile sets, rebuilt by initDeviceList on each onCreate that passes the device
     * check. playVideo, isForcedLowQualityPlayback and isBoostRTSP test them against
     * DeviceProfile.getThisDeviceProfile(), so they stay null until that point.
     */
    private static HashSet<DeviceProfile> sBlackList = null;
    private static HashSet<DeviceProfile> sLowQualityList = null;
    private static HashSet<DeviceProfile> sIncludeBoostList = null;
    private VolumeBar mVolumeBar = null;
    private SeekBar mSeekBar = null;
    private Button mBackBtn = null;
    private View mPlayerUiView = null;

    /**
     * Bundle key written by onSaveInstanceState; onCreate copies it into mForceResume, and
     * getResumeState then reports "Resume" to the page.
     */
    private static final String NEED_FORCE_RESUME = "NEED_FORCE_RESUME";

    // UI about select audio dialog and select subtitle dialog.
    private SelectControlDialog.Builder mSelectBuilder = null;
    /**
     * The most recently created audio or subtitle chooser. Both item listeners, the cancel button
     * and onCompletion dismiss whichever dialog this field holds.
     */
    private SelectControlDialog mSelectDialog = null;

    // UI component
    private PopupWindow mPopUp = null;
    /**
     * Content views of the overflow and zoom popups; removePopupView detaches them from their
     * parents and clears these references.
     */
    private View mViewPopupOverFlow = null;
    private View mViewPopupViewZoom = null;
    private View mViewPopupZooming = null;

    /**
     * Created with defaults in onCreate so dismiss calls have a target, then replaced by each zoom
     * or brightness dialog. onResume and a touch down on any control dismiss it.
     */
    private ProgressControlDialog mProgressDialog = null;
    private TextureView mTextureView = null;
    private CheckableImageButton mCheckableImageButton = null;

    private TextView mTimedText = null;

    /**
     * Created in onCreate only on supported devices and set back to null in onDestroy; most
     * callers check for null before using it.
     */
    private VideoPlayer mPlayer = null;
    private SysUtil mSysUtil = null;
    private AndroidProfile mAndroidProfile = null;
    private PipeController mPipeController = null;
    private PipeManager mPipeManager = null;
    private ProductActivation mProductActivation = null;
    private PreferencesMeneger mPreferencesMeneger = null;

    /**
     * Item listeners built in initUI and handed to the shared builder each time a chooser is
     * opened.
     */
    private AdapterView.OnItemClickListener selectAudioViewButtonOnClick = null;
    private AdapterView.OnItemClickListener selectSubtitleViewButtonOnClick = null;

    /**
     * Zoom coefficient for original size, 1.0 meaning 100 percent.
     */
    private static final double ORI_SIZE = 1.0;
    /**
     * Number of subtitle lines reserved when the portrait bottom padding is computed in
     * onVideoSizeChanged.
     */
    private static final float MAX_SUBTITLE_LINE = 3.0f;
    /**
     * Raw system brightness runs from 20 to 255 for the percent conversion in onCreate, so 235 raw
     * steps map onto 0 to 100 percent.
     */
    private static final int SYSTEN_MAX_BRIGHTNESS = 255;
    private static final int SYSTEN_MINI_BRIGHTNESS = 20;
    /**
     * Range of the brightness dialog, in percent.
     */
    private static final int MAX_BRIGHTNESS_PERCENT = 100;
    private static final int MINI_BRIGHTNESS_PERCENT = 1;
    /**
     * Zoom dialog range in percent; its seek bar runs from 0 to 200 and gets 50 added back, so
     * progress 0 means 50 percent.
     */
    private static final int MAX_ZOOM_PERCENT = 250;
    private static final int MINI_ZOOM_PERCENT = 50;
    /**
     * Duration in milliseconds of each fade in applyFadeAnim.
     */
    private static final int ANIM_FADE_DURATION = 500;

    /**
     * Last state requested from ShowHideControlBar; a request that matches it is ignored.
     */
    private boolean mIsShowControlBar = false;
    /**
     * While true, the page-driven UI updates such as resetUI, setTime and togglePlayPause skip
     * their work.
     */
    private boolean mIsError = false;
    /**
     * Set in onAttachedToWindow. setSeekBarEnabled, setPauseEnabled and ShowHideControlBar do
     * nothing before the window is attached.
     */
    private boolean mIsAttached = false;
    /**
     * Blocks the click handlers. It is set by loading, by prev, next and HQ taps and by the hide
     * animation, and cleared when loading ends, when the show animation ends or through
     * setButtonDisable.
     */
    private boolean mDisableButtons = false;
    /**
     * While true, user drags on the progress bar are not sent to the page as MOVE events.
     */
    private boolean mDisableSeekBar = false;
    /**
     * Set by onCompletion and cleared by onPrepared; while set, setTime leaves the progress bar at
     * its end and the time texts unchanged.
     */
    private boolean mIsComplete = false;
    /**
     * False after resetUI has shrunk the texture view to 1x1; onSurfaceTextureUpdated sets it
     * again and refits once the player reports PLAYING, and onVideoSizeChanged only resizes while
     * it is true.
     */
    private boolean mIsShowTextureView = true;
    /**
     * Set by the stop and pause buttons and cleared by play; onResume restarts playback only when
     * the user did not pause.
     */
    private boolean mIsPauseByUser = false;
    /**
     * Set by onStorageUnmounted; onBackPressed then returns RESULT_CANCELED with
     * IS_STORAGE_UNMOUNTED instead of RESULT_OK.
     */
    private boolean mIsStorageUnmounted = false;
    /**
     * True while the loading layer is shown; the show and hide animations then leave
     * mDisableButtons and mDisableSeekBar alone, so controls stay blocked until loading ends.
     */
    private boolean mIsLoading = false;
    /**
     * Gates the full-screen flag changes, the real display size measurement and the system UI
     * listener set in onPrepared.
     */
    private boolean mEnableHideNaviBar = true;

    /**
     * Progress bar maximum; progress divided by it gives the fraction sent to the page, so
     * progress 37 is sent as "0.37".
     */
    private double mSeekBarMax = 100;
    /**
     * Multiplier applied to the aspect-mode size in changeVideoView, kept so
     * recalculateSurfaceView can reapply the zoom after a configuration change.
     */
    private double mZoomCoefficient = ORI_SIZE;

    /**
     * Positions last chosen in the dialogs; the matching current indexes below record what the
     * player actually switched to, and a switch is attempted only when the two differ.
     */
    private int selectedAudio_index = 0;
    private int selectedSubtitle_index = 0;

    private int currentAudioUsed_index = 0;
    private int currentSubtitleUsed_index = 0;

    /**
     * Set by playVideo and sent to the page by saveResumePoint; it is null until the first
     * playVideo runs.
     */
    private String mFilePath = null;

    /**
     * Zoom in percent, 100 being original size; onResume, resetUI and every aspect choice reset
     * it.
     */
    private int mZoomingValue = 100;
    /**
     * Brightness percent shown by the brightness dialog, kept between 1 and 100 when derived from
     * the system setting.
     */
    private int mBrightnessValue = 0;

    /**
     * Configuration snapshot taken in onCreate; onConfigurationChanged compares new values against
     * it to decide what to react to.
     */
    private int mCurrKeyboard = -1;
    private int mCurrNavigationMethod = -1;
    private int mCurrUIMode = -1;
    private Locale mCurrLocale = Locale.getDefault();
    /**
     * Native video size, -1 until onVideoSizeChanged. The sizing methods need both to be nonzero,
     * and with -1 they skip aspect correction and use the plain screen size.
     */
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;
    /**
     * Size after the aspect mode was applied and before zoom; changeVideoView scales this pair.
     */
    private int mCurrVideoWidth = -1;
    private int mCurrVideoHeight = -1;
    /**
     * Written by updateScreenSize, then overwritten in place by the fit and full-screen methods
     * with the video size for that mode.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    /**
     * Last full-screen state requested; setFullScreen ignores a repeat. onCreate's
     * setFullScreen(true) applies the flags because this starts false.
     */
    private boolean mIsFullScreen = false;
    /**
     * Last orientation requested through setScreenOrientation; 0 until then, so the first toggle
     * selects sensor landscape.
     */
    private int mCurrentOrientation = 0;

    /**
     * True only when the activity was recreated from saved state.
     */
    private boolean mForceResume = false;
    /**
     * True from onPause to onResume; media keys are not forwarded to the page in that span.
     */
    private boolean mIsOnBackground = false;
    /**
     * Cached enabled states; the setters post an update only when the value changes.
     */
    private boolean mSeekBarEnabled = true;
    private boolean mPauseEnabled = true;

    /**
     * Player track ids, read by list position: choosing row 2 in the audio dialog selects the id
     * at index 2.
     */
    private ArrayList<Integer> mAudioTrackIndexes = null;

    /**
     * Checked row of each chooser, at most one entry; initUI and resetUI reset both to row 0.
     */
    private ArrayList<Integer> mSelectAudioItems = new ArrayList<Integer>();
    private ArrayList<Integer> mSelectSubtitleItems = new ArrayList<Integer>();

    private String[] mAudioTrackLanguages = null; // Audio track language, like "eng".
    /**
     * Filled by initLocaleMap and read by onGetAudioTrack to turn a language code into a display
     * name.
     */
    private HashMap<String, Locale> mLocaleMap = null; // Mapping locale for language.

    /**
     * Subtitle track ids read by list position; the name list below carries an extra localized
     * None entry at its end, added by getSubtitleFileInfo.
     */
    private ArrayList<Integer> mSubtitleFileIndexes = null;
    private ArrayList<String> mSubtitleFileName = null; // Subtitle file name, full file path, display name.

    /**
     * Broadcast action sent with command "pause" by sendPauseBroadcast, so a music service can
     * stop before video audio starts.
     */
    private final String MUSIC_SREVICE_CMD = "com.android.music.musicservicecommand";
    private Intent mPauseCommand = null;
    /**
     * Aspect modes, set by the matching sizing methods and reapplied by recalculateSurfaceView.
     */
    public enum AspectRatioType {
    	FitToScreen,
    	FullScreen,
        Stretch
    }
    private AspectRatioType mCurrAspectRatioType = AspectRatioType.FitToScreen;

    /**
     * Single layout params object shared by every resize of the texture view; it is centered in
     * its parent and created in initSurfaceView.
     */
    RelativeLayout.LayoutParams mLinearLayoutTexture = null;
    /**
     * Window attributes last used to set this window's brightness.
     */
    WindowManager.LayoutParams mlp = null;
    /**
     * System auto-rotate setting read in onCreate, 1 when on. Together with CONFIG_ROTATIONLOCK
     * set to "1" it locks sensor landscape and shows the rotation lock button.
     */
    private int mHasSystemAutoRotate = 0;

    // Init ISO 639-2 to ISO 639-1
    private void initLocaleMap() {
        // Reads assets/locale.txt line by line and splits each on ';'. Lines with fewer than two
        // fields are skipped, and every field of a line, the first included, maps to a Locale
        // built from that first field, so the line "a;b" maps both "a" and "b" to Locale("a"). If
        // reading fails, the map keeps whatever was loaded and unknown codes are shown as they
        // are.
        Log.i(TAG, "initLocaleMap ISO 639-2 to ISO 639-1");
        mLocaleMap = new HashMap<String, Locale>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("locale.txt")));
            for (String mLine = reader.readLine(); mLine != null; mLine = reader.readLine()) {
                String separated[] = mLine.split(";");
                if (separated.length > 1) {
                    for (int i = 0; i < separated.length; i++) {
                        mLocaleMap.put(separated[i], new Locale(separated[0]));
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "Cannot init locale map", e);
        }
    }

    @Override
    public void onUserLeaveHint() {
        Log.v(TAG, "onUserLeaveHint(): ");
        super.onUserLeaveHint();
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart(): ");
        super.onRestart();
    }

    @Override
    synchronized public void onStop() {
        // When the activity is stopped without finishing and resume-from-home is off, playback is
        // stopped and HufHost's back handling runs. That call skips this class's onBackPressed, so
        // no resume point or result is set here; onPause has already saved the resume point.
        Log.v(TAG, "onStop(): ");
        if (!isFinishing()) {
            if (false == isResumeFromHome()) {
                stopVideo();
                super.onBackPressed();
            }
        }
        super.onStop();
    }

    @Override
    protected void onVolumeChanged(boolean isRaise) {
        // Every hardware volume key press is reported to the page, whichever direction it was.
        CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
    }

    @Override
    protected void onResume() {
        // Restores the control bar timeout, resumes playback when resume-from-home is on and the
        // user had not paused, dismisses any open slider dialog, and refits the video at 100
        // percent.
        Log.v(TAG, "onResume(): ");
        mIsOnBackground = false;
        CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);

        if (!isFinishing()) {
            if (isResumeFromHome() && !mIsPauseByUser) {
                Log.v(TAG, "onResume(): !isFinishing(): ");
                playPauseVideo();
            }
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // reset Zooming (Video Zoom)
        mZoomingValue = 100;
        // recalculate surface view region
        setVideoFitToScreen(ORI_SIZE);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause(): ");
        // Pins the control bar and, when not finishing, saves the resume point before pausing, so
        // the page stores the position reached so far.
        mIsOnBackground = true;
        CallJSFunction("huf.pal.VideoPlayer.alwaysShowControlBar", null);
        if (!isFinishing()) {
            Log.v(TAG, "onPause(): !isFinishing(): ");
            saveResumePoint();
            pauseVideo();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy(): ");

        // Releases the page helpers in order and clears the page's video pipe id with "-1" before
        // the player is destroyed and the ringer receiver is unregistered.
        if (mSysUtil != null) {
            mSysUtil.uninit();
            mSysUtil = null;
        }

        if (mPipeManager != null) {
            mPipeManager.unint();
            mPipeManager = null;
        }

        if (mPipeController != null) {
            mPipeController.setVideoPipeId("-1");
        }

        if (mPlayer != null) {
            mPlayer.destroy();
            mPlayer = null;
        }
        unregRingerModeChangedReceiver();
        super.onDestroy();
    }

    private void saveResumePoint() {
        Log.d(TAG, "saveResumePoint(): ");
        if (mFilePath != null) {
        	// Duration is cut down to whole seconds, so 125678 ms is sent as 125000, while the
        	// position goes in raw milliseconds; the player must exist whenever mFilePath is set.
        	int NorLizDuration = (mPlayer.getDuration() / 1000) * 1000;
            String[] params = { mFilePath, String.valueOf(NorLizDuration), String.valueOf(mPlayer.getPosition()) };
            CallJSFunction("huf.pal.VideoPlayer.saveResumePoint", params);
        }
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed(): ");

        // Saves the resume point, clears sVideoArg so a later launch doesn't replay this argument,
        // posts the stop so it runs after this method returns, then sets the result before
        // finishing.
        saveResumePoint();

        // when press back, clear the argument.
        JSONArugmentObj.sVideoArg = "";

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.stopVideo();
                }
            }
        });

        Intent resultIntent = new Intent();
        if (mIsStorageUnmounted) {
            resultIntent.putExtra("IS_STORAGE_UNMOUNTED", true);
            setResult(Activity.RESULT_CANCELED, resultIntent);
        } else {
            setResult(Activity.RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void RegisterNativeObjects(IHufJS hufJS) {
        // Exposes this activity and each helper to the page under fixed names that the page script
        // calls; the helpers are kept in fields so onDestroy can release them.
        super.RegisterNativeObjects(hufJS);
        hufJS.addJavascriptInterface(this, "HUFVIDEOCONTROLLER");

        mPipeManager = new PipeManager(hufJS);
        hufJS.addJavascriptInterface(mPipeManager, "HUFPIPEMANAGER");

        mSysUtil = new SysUtil(this, hufJS);
        hufJS.addJavascriptInterface(mSysUtil, "HUFPALSYSUTIL");

        mPipeController = new PipeController();
        hufJS.addJavascriptInterface(mPipeController, "HUFPIPECONTROLLER");

        mAndroidProfile = new AndroidProfile();
        hufJS.addJavascriptInterface(mAndroidProfile, "HUFANDROIDPROFILE");

        mProductActivation = new ProductActivation(this);
        hufJS.addJavascriptInterface(mProductActivation, "HUFPRODUCTACTIVATION");

        mPreferencesMeneger = new PreferencesMeneger(this);
        hufJS.addJavascriptInterface(mPreferencesMeneger, "HUFPREFERENCESMENEGER");
    }

    @Override
    protected void LoadPage(WebView webview) {
        // The player page is a bundled asset.
        String pagePath = "file:///android_asset/VideoPlayer.html";
        webview.loadUrl(pagePath);
    }

    public String getResumeState() {
    	// Tells the page whether to resume straight away ("Resume") after a recreation, or
    	// otherwise "AskatStartup".
    	return mForceResume ? "Resume" : "AskatStartup";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Writes true unconditionally, so any recreation from saved state forces a resume.
        outState.putBoolean(NEED_FORCE_RESUME, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // TAG is set before super.onCreate so the base class logs under this name. On an
        // unsupported device the method returns right after the flag is read, leaving mPlayer, the
        // layout and the device lists unset.
        TAG = "VideoPlayerController";
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mForceResume = savedInstanceState.getBoolean(NEED_FORCE_RESUME);
        }
        Log.d(TAG, "onCreate: ForceResume = " + mForceResume);

        if (!DeviceFilter.isSupportedDevice(this))
            return;

        setContentView(R.layout.activity_videoplayer);
        setFullScreen(true);
        initLocaleMap();

        mPauseCommand = new Intent(MUSIC_SREVICE_CMD);
        mPauseCommand.putExtra("command", "pause");

        // The player must exist before initLayout runs below, because initLayout skips the whole
        // UI setup when mPlayer is null.
        mPlayer = new VideoPlayer(this);
        mPlayer.setListener(new PlayerListener());

        // With auto-rotate on and CONFIG_ROTATIONLOCK "1", the screen is locked to sensor
        // landscape, and initUI then offers the rotation lock button.
        mHasSystemAutoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if ((mHasSystemAutoRotate == 1) && (getResources().getString(R.string.CONFIG_ROTATIONLOCK)).equals("1")) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (isDebugMode()) {
            mPlayer.setDebug(new VideoPlayer.DebugView(R.id.layoutVideoDebug, R.id.textViewDebugInfo,
                    R.id.textViewDebug));
        }

        // The CONFIG_ values are parsed as integers, so each must hold a number, and 1 turns the
        // feature on.
        if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
            mKeyboardManager = new KeyboardManager(this);
        }

        // Keeps the volume bar in step with ringer mode changes; the receiver relies on
        // mVolumeBar, which initUI creates further down.
        regRingerModeChangedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Make sure volume change is changed on Bar
                mVolumeBar.setVolume(getVolumeRate(), mVolumeBar.getMuteMode());
            }
        });

        // Used for MediaStore Video
        String launchParams = getLaunchParams();
        // Fall back to the argument kept in JSONArugmentObj.sVideoArg.
        if (launchParams.equals("")) {
            launchParams = HufHost.JSONArugmentObj.sVideoArg;
        }
        // Hands the JSON launch argument to the page; the argument may be empty when neither the
        // intent nor sVideoArg carries one.
        setPageParam(launchParams);

        // Picks the controller layout from config: audio and subtitle give layout 2, audio only 3,
        // subtitle only 4, neither 0. switchVideoControl posts its work, which looks up views in
        // mPlayerUiView, built by initLayout further down.
        if (Integer.parseInt(getString(R.string.CONFIG_AUDIO)) == 1
                && Integer.parseInt(getString(R.string.CONFIG_SUBTITLE)) == 1) {
            switchVideoControl(2);
        } else if (Integer.parseInt(getString(R.string.CONFIG_AUDIO)) == 1) {
            switchVideoControl(3);
        } else if (Integer.parseInt(getString(R.string.CONFIG_SUBTITLE)) == 1) {
            switchVideoControl(4);
        } else {
            switchVideoControl(0);
        }

        initDeviceList();

        initLayout();

        LoadPage(mWebRuntime);

        // A default dialog so that onResume and the touch handler have something to dismiss before
        // any slider is opened.
        ProgressControlDialog.Builder customBuilder = new ProgressControlDialog.Builder(this);
        mProgressDialog = customBuilder.create();

        mCurrKeyboard = getResources().getConfiguration().keyboard;
        mCurrNavigationMethod = getResources().getConfiguration().navigation;
        mCurrLocale = getResources().getConfiguration().locale;
        mCurrUIMode = getResources().getConfiguration().uiMode;

        try {
            // Converts the raw system brightness to percent: raw 138 gives (138-20)/235, which is
            // 0.502, so 50. Raw values at or below 20 give 1, and raw 255 gives 100; if the
            // setting is missing the value stays 0.
            mBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)
                    - SYSTEN_MINI_BRIGHTNESS;
            mBrightnessValue = (int) (((float) mBrightnessValue / (SYSTEN_MAX_BRIGHTNESS - SYSTEN_MINI_BRIGHTNESS)) * 100);
            mBrightnessValue = (mBrightnessValue > 0) ? mBrightnessValue : MINI_BRIGHTNESS_PERCENT;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates the three sets with fixed device profiles: two blacklisted, two forced to low
     * quality and three that take the boost.
     */
    private void initDeviceList() {
        sBlackList = new HashSet<DeviceProfile>();
        sBlackList.add(DeviceProfile.galaxyTab);
        sBlackList.add(DeviceProfile.galaxyTab_wifi);

        sLowQualityList = new HashSet<DeviceProfile>();
        sLowQualityList.add(DeviceProfile.htcFlyer);
        sLowQualityList.add(DeviceProfile.htcFlyer_wifi);

        sIncludeBoostList = new HashSet<DeviceProfile>();
        sIncludeBoostList.add(DeviceProfile.htcSensationXE);
        sIncludeBoostList.add(DeviceProfile.motorolaMilestone3);
        sIncludeBoostList.add(DeviceProfile.samsungI9000);
    }

    private void initLayout() {

        // Adds the WebView at the end of webviewLayer with width and height -1, which is
        // MATCH_PARENT, then wires the texture view and builds the native controls.
        if (mPlayer != null) {
            RelativeLayout WebviewLayout;
            WebviewLayout = (RelativeLayout) findViewById(R.id.webviewLayer);
            WebviewLayout.addView(mWebRuntime, -1, -1);

            TextureView textureView = (TextureView) findViewById(R.id.videoTextureView);
            initSurfaceView(textureView);

            mPlayer.showDebugMessage();
            initUI();
        }
    }

    private String getLaunchParams() {
        String json = "";
        Intent intent = getIntent();
        String action = getIntent().getAction();
        if ("com.cooliris.media.action.REVIEW".equals(action) || Intent.ACTION_VIEW.equals(action)) {

            Uri mediaUri = intent.getData();
            if (mediaUri == null) {
                json = "";
            } else {
                String mediaSource = mediaUri.getScheme().equals("file") ? mediaUri.getPath() : mediaUri.toString();

                StringBuilder sb = new StringBuilder(128);
                sb.append("{\r\n");
                sb.append("\t\t\"").append("mediaResource").append("\" : ").append(JSONObject.quote(mediaSource))
                        .append(",\r\n");
                sb.append("\t\t\"").append("singlePlayback").append("\" : ").append(true).append("\r\n");
                sb.append("}\r\n");
                json = sb.toString();
            }
        }
        return json;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A locale change ends the activity. Keyboard, navigation or UI mode changes only update
        // the snapshot. Any other change, such as a rotation, resizes the subtitles, sends the
        // orientation and display size to the page, refits the video and closes popups.
        Log.w(TAG, "onConfigurationChanged " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        if (!newConfig.locale.equals(mCurrLocale)) {
            // This app will not handle this change. Finish directly.
            Log.w(TAG, "onConfigurationChanged - different locale: " + newConfig.locale + " != " + mCurrLocale);
            finish();
        } else if (newConfig.keyboard != mCurrKeyboard ||
                newConfig.navigation != mCurrNavigationMethod ||
                newConfig.uiMode != mCurrUIMode) {
            if (newConfig.keyboard != mCurrKeyboard) {
                Log.w(TAG, "onConfigurationChanged skip.. keyboard is changed.");
                mCurrKeyboard = newConfig.keyboard;
            }
            if (newConfig.navigation != mCurrNavigationMethod) {
                Log.w(TAG, "onConfigurationChanged skip.. navigation is changed.");
                mCurrNavigationMethod = newConfig.navigation;
            }
            if (newConfig.uiMode != mCurrUIMode) {
                Log.w(TAG, "onConfigurationChanged skip.. uiMode is changed.");
                mCurrUIMode = newConfig.uiMode;
            }
        } else {

            if (mPlayer != null) {
                if (mTimedText == null)
                    mTimedText = (TextView) findViewById(R.id.timedTextView);
                mTimedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        getResources().getInteger(R.integer.font_size_subtitle));

                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    String[] params = { "_onOrientationChanged", "landscape" };
                    CallJSFunction("HUFPALNATIVECALLBACK", params);

                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    String[] params = { "_onOrientationChanged", "portrait" };
                    CallJSFunction("HUFPALNATIVECALLBACK", params);
                }

                // Report the display size to the page.
                int width = getWindowManager().getDefaultDisplay().getWidth();
                int height = getWindowManager().getDefaultDisplay().getHeight();

                String[] sizeParams = { "_onSizeChanged", String.valueOf(width), String.valueOf(height) };
                CallJSFunction("HUFPALNATIVECALLBACK", sizeParams);
                recalculateSurfaceView();
                closeAllPopup();
            }
        }
    }

    @Override
    protected void onPageFinished(String url) {
        Log.v(TAG, "onPageFinished");
        super.onPageFinished(url);
    }

    public void clickStopButton(View v) {
        // Each click handler does nothing while mDisableButtons is set; stop and pause record that
        // the user paused, which keeps onResume from restarting playback.
        if (!mDisableButtons) {
            mIsPauseByUser = true;
            CallJSFunction("huf.pal.VideoPlayer.Stop", null);
        }
    }

    public void clickPrevButton(View v) {
        // Prev and next block further taps and hide the video until the page loads the next item;
        // loading ending or the show animation clears the block.
        if (!mDisableButtons) {
            mDisableButtons = true;
            ShowHideVideoView(false);
            CallJSFunction("huf.pal.VideoPlayer.Back", null);
        }
    }

    public void clickNextButton(View v) {
        if (!mDisableButtons) {
            mDisableButtons = true;
            ShowHideVideoView(false);
            CallJSFunction("huf.pal.VideoPlayer.Next", null);
        }
    }

    public void clickPlayButton(View v) {
        if (!mDisableButtons) {
            mIsPauseByUser = false;
            CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
        }
    }

    public void clickPauseButton(View v) {
        if (!mDisableButtons) {
            mIsPauseByUser = true;
            CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
        }
    }

    public void clickHQButton(View v) {
        // The HQ button's selected state is flipped here; resetUI clears it again.
        if (!mDisableButtons) {
            mDisableButtons = true;
            CallJSFunction("huf.pal.VideoPlayer.HQ", null);
            v.setSelected(v.isSelected() ? false : true);
        }
    }

    /**
     * Lets the page decide whether the bar is shown; the page answers through ShowHideControlBar.
     */
    public void toggleControlBar(View v) {
        CallJSFunction("huf.pal.VideoPlayer.toggleControlBar", null);
    }

    public void clickSelectAudioButton(View v) {
        // Track info is read fresh from the player before each chooser opens, so the list matches
        // the current media.
        if (!mDisableButtons) {
            getAudioTrackInfo();
            Log.d(TAG, "clickSelectAudioButton");
            showSelectAudio(v);
        }
    }

    public void clickSelectSubtitleButton(View v) {
        if (!mDisableButtons) {
            getSubtitleFileInfo();
            Log.d(TAG, "clickSelectSubtitleButton");
            showSelectSubtitle(v);
        }
    }

    /**
     * Languages and ids come from the player as two lists read by the same position.
     */
    private void getAudioTrackInfo() {
        mAudioTrackLanguages = mPlayer.getAudioTrackLanguages();
        mAudioTrackIndexes = mPlayer.getAudioTrackIndexes();
    }

    /**
     * The localized None entry is appended after the player's names, so the last row of the
     * subtitle chooser means off; a null name list gets no entry.
     */
    private void getSubtitleFileInfo() {
        Log.i(TAG, "getSubtitleFileInfo");
        mSubtitleFileName = mPlayer.getSubtitleFileNames();
        mSubtitleFileIndexes = mPlayer.getSubtitleTrackIndexes();
        if (mSubtitleFileName != null) {
            mSubtitleFileName.add(getString(R.string.None));
        }
    }

    /**
     * The shared builder gets this chooser's rows, checked row and listener each time. With no
     * languages, a single None row is shown, and tapping it still goes to the audio listener at
     * position 0.
     */
    private void showSelectAudio(View v) {

        if (mSelectBuilder == null) {
            Log.e(TAG, "showSelectAudio() mSelectBuilder == null");
        } else {
            if (mAudioTrackLanguages == null || mAudioTrackLanguages.length == 0) {
                String[] nonString = { getString(R.string.None) };

                mSelectBuilder.setSingleChoiceItems(nonString, mSelectAudioItems, selectAudioViewButtonOnClick);
            } else {
                mSelectBuilder.setSingleChoiceItems(mAudioTrackLanguages, mSelectAudioItems, selectAudioViewButtonOnClick);
            }

            // init popupDialog title.
            mSelectBuilder.setTitle(getResources().getString(R.string.Audio_Tracks));

            mSelectDialog = mSelectBuilder.create();
            mSelectDialog.show();
        }
    }

    /**
     * With no names at all, a single None row is shown; otherwise the names, ending with None,
     * become the rows.
     */
    private void showSelectSubtitle(View v) {
        if (mSelectBuilder == null) {
            Log.w(TAG, "showSelectSubtitle() mSelectSubtitleView == null");
        } else {
            if (mSubtitleFileName == null || mSubtitleFileName.size() == 0) {
                String[] nonString = { getString(R.string.None) };
                mSelectBuilder.setSingleChoiceItems(nonString, mSelectSubtitleItems, selectSubtitleViewButtonOnClick);
            } else {
                mSelectBuilder.setSingleChoiceItems(mSubtitleFileName.toArray(new String[0]), mSelectSubtitleItems,
                        selectSubtitleViewButtonOnClick);
            }

            // init popupDialog title.
            mSelectBuilder.setTitle(getResources().getString(R.string.Subtitle_Tracks));

            mSelectDialog = mSelectBuilder.create();
            mSelectDialog.show();
        }
    }

    /**
     * Inflates the control overlay into layerVideoPlayerUI and wires every control. The subtitle
     * text view comes from the activity layout rather than the overlay. Each chooser listener, the
     * lock button and the overflow button are set up here, so this must run before any of them is
     * used.
     */
    private void initUI() {

        mPlayerUiView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.video_player_ui, null, false);
        mTimedText = (TextView) findViewById(R.id.timedTextView);

        mSelectBuilder = new SelectControlDialog.Builder(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout view = (RelativeLayout) findViewById(R.id.layerVideoPlayerUI);
        view.addView(mPlayerUiView, params);

        // Drags send the page a fraction of the bar: START with the current fraction, MOVE only
        // for user changes while seeking is allowed, and END with 0. Progress 42 of 100 is sent as
        // "0.42".
        mSeekBar = (SeekBar) mPlayerUiView.findViewById(R.id.seekBar);
        mSeekBar.setMax((int) mSeekBarMax);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && !mDisableSeekBar) {
                    double dseek = progress / mSeekBarMax;
                    String[] params = { "MOVE", String.valueOf(dseek) };
                    CallJSFunction("huf.pal.VideoPlayer.seekProgressBar", params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                String[] params = { "START", String.valueOf(seekBar.getProgress() / mSeekBarMax) };
                CallJSFunction("huf.pal.VideoPlayer.seekProgressBar", params);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String[] params = { "END", String.valueOf(0) };
                CallJSFunction("huf.pal.VideoPlayer.seekProgressBar", params);
            }
        });

        // get the SeekBarVolum View then set the params
        mVolumeBar = new VolumeBar(this, mPlayerUiView.findViewById(R.id.seekBarVolume), new VolumeBar.VolumeBarListener() {
            @Override
            public void OnProgressChanged(float normalizedValue) {
                CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);

                if (((mVolumeBar.getMuteMode() == true) && (normalizedValue > 0))
                        || ((mVolumeBar.getMuteMode() == false) && (normalizedValue <= 0))) {

                    mVolumeBar.setMuteMode(normalizedValue);
                }

                setVolumeRate(normalizedValue);
            }
        });

        // set mute & volume
        mVolumeBar.setMuteMode(getVolumeRate());
        mVolumeBar.setVolume(getVolumeRate(), mVolumeBar.getMuteMode());

        // Keep the control bar shown while a control is touched.
        View.OnTouchListener btnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CallJSFunction("huf.pal.VideoPlayer.alwaysShowControlBar", null);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
                    break;
                case MotionEvent.ACTION_MOVE:
                default:
                    break;
                }
                return false;
            }
        };

        View.OnClickListener clickToggleControlBar = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleControlBar(arg0);
            }
        };

        View.OnClickListener clickSelectAudio = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSelectAudioButton(view);
            }
        };

        View.OnClickListener clickSelectSubtitle = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSelectSubtitleButton(view);
            }
        };

        // Back asks the page to exit instead of finishing here, so the page can run its own exit
        // steps.
        mBackBtn = (Button) mPlayerUiView.findViewById(R.id.TopBackButton);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CallJSFunction("huf.pal.VideoPlayer.Exit", null);
            }
        });

        // A tap on the empty video area toggles the control bar.
        mPlayerUiView.findViewById(R.id.layerTouch).setOnClickListener(clickToggleControlBar);

        // Each controller layout repeats the play, pause, next and previous buttons, so every copy
        // gets the touch listener that holds the bar open.
        mPlayerUiView.findViewById(R.id.seekBarVolume).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.seekBar).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.TopBackButton).setOnTouchListener(btnTouch);

        mPlayerUiView.findViewById(R.id.ImageButtonPlay).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPause).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonNext).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPrevious).setOnTouchListener(btnTouch);

        mPlayerUiView.findViewById(R.id.ImageButtonPlayHQ).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPauseHQ).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonNextHQ).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonHQ).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPreviousHQ).setOnTouchListener(btnTouch);

        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudioSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudioSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonNextAudioSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPreviousAudioSubtitle).setOnTouchListener(btnTouch);

        // The two select buttons of the combined layout and the single ones of the audio-only and
        // subtitle-only layouts share the same click listeners.
        mPlayerUiView.findViewById(R.id.ImageButtonSelectAudio).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonSelectAudio).setOnClickListener(clickSelectAudio);

        mPlayerUiView.findViewById(R.id.ImageButtonSelectSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonSelectSubtitle).setOnClickListener(clickSelectSubtitle);

        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudio).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudio).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonNextAudio).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPreviousAudio).setOnTouchListener(btnTouch);

        mPlayerUiView.findViewById(R.id.ImageButtonSelectAudioOnly).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonSelectAudioOnly).setOnClickListener(clickSelectAudio);

        mPlayerUiView.findViewById(R.id.ImageButtonPlaySubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPauseSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonNextSubtitle).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonPreviousSubtitle).setOnTouchListener(btnTouch);

        mPlayerUiView.findViewById(R.id.ImageButtonSelectSubtitleOnly).setOnTouchListener(btnTouch);
        mPlayerUiView.findViewById(R.id.ImageButtonSelectSubtitleOnly).setOnClickListener(clickSelectSubtitle);

        if (mSelectBuilder == null) {
            Log.w(TAG, "initUI() mSelectAudioView == null");
            selectAudioViewButtonOnClick = null;
            selectSubtitleViewButtonOnClick = null;
        } else {

            // The tapped row becomes the only checked row. The player switches only when the row
            // differs from the one in use, and the in-use index moves only if selectTrack
            // succeeds. With row 0 in use, tapping row 2 calls selectTrack with the id at index 2.
            // Any valid row closes the dialog.
            selectAudioViewButtonOnClick = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long rowid) {
                    Log.i(TAG, "Audio onItemClick position: " + position + ", rowid: " + rowid);

                    mSelectAudioItems.clear();
                    if (position >= 0) {
                        selectedAudio_index = position;

                        mSelectAudioItems.add(position);
                        if (currentAudioUsed_index != selectedAudio_index) {
                            if (mPlayer.selectTrack(mAudioTrackIndexes.get(selectedAudio_index))) {
                                currentAudioUsed_index = selectedAudio_index;
                            }
                        }
                        mSelectDialog.dismiss();
                    }
                }
            };

            // The last item is "None" and turns the subtitle off.
            selectSubtitleViewButtonOnClick = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long rowid) {
                    boolean show = false;
                    Log.i(TAG, "Subtitle onItemClick position: " + position + ", rowid: " + rowid);

                    mSelectSubtitleItems.clear();
                    if (position >= 0) {
                        mSelectSubtitleItems.add(position);
                        if (position == (mSubtitleFileName.size() - 1)) {
                            if (mSubtitleFileIndexes.size() > 0) {
                                mPlayer.selectTimedTextTrack(mSubtitleFileIndexes.get(selectedSubtitle_index), false);
                            }

                            currentSubtitleUsed_index = position;
                            mSelectDialog.dismiss();
                        } else {
                            selectedSubtitle_index = position;

                            show = (position < mSubtitleFileName.size());

                            if (currentSubtitleUsed_index != selectedSubtitle_index) {
                                if (mPlayer.selectTimedTextTrack(mSubtitleFileIndexes.get(selectedSubtitle_index), show)) {
                                    currentSubtitleUsed_index = selectedSubtitle_index;
                                }
                            }

                            mSelectDialog.dismiss();
                        }
                    }
                }
            };

            // Both choosers start with row 0 checked.
            mSelectAudioItems.clear();
            mSelectAudioItems.add(0);

            mSelectSubtitleItems.clear();
            mSelectSubtitleItems.add(0);

            // The chooser can't be cancelled with a tap outside, so its own cancel button is the
            // way to close it without choosing.
            mSelectBuilder.setCancelable(false);
            mSelectBuilder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mSelectBuilder.setCancelButton(getResources().getString(R.string.Cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectDialog.isShowing()) {
                        mSelectDialog.dismiss();
                    }
                }
            });

            mPlayerUiView.findViewById(R.id.videoOverFlowBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i(TAG, "clicked showOverflowPopUp");
                    showOverFlowPopUp(v);

                }
            });

            // The rotation lock button is only shown under the same condition that made onCreate
            // lock sensor landscape.
            if ((mHasSystemAutoRotate == 1) && (getResources().getString(R.string.CONFIG_ROTATIONLOCK)).equals("1")) {
                mPlayerUiView.findViewById(R.id.videoRotationLockLayout).setVisibility(View.VISIBLE);
                mPlayerUiView.findViewById(R.id.videoRotationLockBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mDisableButtons) {
                            Log.i(TAG, "clicked videoRotationLockBtn");
                            toggleScreenOrientation();
                        }
                    }
                });
            }

            // The UI lock is flipped on each tap that is not blocked by mDisableButtons, and
            // updateUIVisibility fades the controls to match.
            mPlayerUiView.findViewById(R.id.videoUILockLayout).setVisibility(View.VISIBLE);
            mCheckableImageButton = (CheckableImageButton) mPlayerUiView.findViewById(R.id.videoUILockBtn);
            mCheckableImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mDisableButtons) {
                    	mCheckableImageButton.setChecked(!mCheckableImageButton.isChecked());
                    	updateUIVisibility();
                    }
                }
            });
        }
    }

    /**
     * Shrinks the texture view to 1x1 rather than hiding it, so its surface stays alive for the
     * next video. Clearing mIsShowTextureView makes onSurfaceTextureUpdated refit once the player
     * reaches PLAYING. The HQ selection and the checked chooser rows are reset too.
     */
    public void resetUI() {
        if (!mIsError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "resetUI");
                    mZoomingValue = 100;
                    mLinearLayoutTexture.width = 1;
                    mLinearLayoutTexture.height = 1;
                    mTextureView.setLayoutParams(mLinearLayoutTexture);
                    mIsShowTextureView = false;
                    mPlayerUiView.findViewById(R.id.ImageButtonHQ).setSelected(false);

                    mSelectAudioItems.clear();
                    mSelectAudioItems.add(0);

                    mSelectSubtitleItems.clear();
                    mSelectSubtitleItems.add(0);
                }
            });
        }
    }

    /**
     * position must be a decimal string such as "0.5"; it is parsed inside the posted runnable and
     * passed to the volume bar with its current mute mode.
     */
    public void setVolume(final String position) {
        if (!mIsError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "setVolume: position: " + position);

                    CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
                    mVolumeBar.setVolume(Double.parseDouble(position), mVolumeBar.getMuteMode());
                }
            });
        }
    }

    /**
     * Times are shown as the page formats them, and position is a fraction of the bar, so "0.25"
     * on a 100-step bar sets progress 25. Nothing is updated after completion.
     */
    public void setTime(final String currenttime, final String duration, final String position) {
        if (!mIsError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "setTime: " + currenttime + " " + duration);

                    TextView curr = (TextView) mPlayerUiView.findViewById(R.id.textViewCurrent);
                    TextView durr = (TextView) mPlayerUiView.findViewById(R.id.textViewDuration);

                    if (!mIsComplete) {
                        curr.setText(currenttime);
                        durr.setText(duration);

                        double dpos = (double) Double.valueOf(position);
                        mSeekBar = (SeekBar) mPlayerUiView.findViewById(R.id.seekBar);
                        mSeekBar.setProgress((int) (mSeekBar.getMax() * dpos));
                    }
                }
            });
        }
    }

    // Do UI job in UI thread.
    public void toggleLoading(final boolean show) {
        // Unlike the other page-driven setters this one runs even in the error state. It shows or
        // hides the loading layer and blocks or unblocks buttons and seeking along with it.
        mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "toggleLoading: show: " + show);
                    if (show) {
                        RelativeLayout relativeLayoutProgress = (RelativeLayout) findViewById(R.id.layerLoading);
                        if (relativeLayoutProgress != null) {
                            relativeLayoutProgress.setVisibility(View.VISIBLE);
                        }
                        mIsLoading = true;
                        mDisableButtons = true;
                        mDisableSeekBar = true;
                    } else {
                        RelativeLayout relativeLayoutProgress = (RelativeLayout) findViewById(R.id.layerLoading);
                        if (relativeLayoutProgress != null) {
                            relativeLayoutProgress.setVisibility(View.GONE);
                        }
                        mIsLoading = false;
                        mDisableButtons = false;
                        mDisableSeekBar = false;
                    }
                }
            });
    }

    /**
     * viewIndex picks one of five controller layouts in this order: plain, HQ, audio and subtitle,
     * audio, subtitle. The others are hidden, and an index outside 0 to 4 hides all five.
     */
    public void switchVideoControl(final int viewIndex) {
        if (!mIsError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    int[] viewID = { R.id.layerController, R.id.layerControllerWithHQ, R.id.layerControllerWithAudioSubtitle,
                            R.id.layerControllerWithAudio, R.id.layerControllerWithSubtitle };

                    Log.d(TAG, "switchVideoControl: viewIndex: " + viewIndex);

                    for (int i = 0; i < viewID.length; i++) {
                        if (i == viewIndex) {
                            mPlayerUiView.findViewById(viewID[i]).setVisibility(View.VISIBLE);
                        } else {
                            mPlayerUiView.findViewById(viewID[i]).setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * When isplay is true, each of the five layouts shows its Play button and hides Pause; false
     * does the reverse. Every layout is updated so switching layouts keeps the right button.
     */
    public void togglePlayPause(final boolean isplay) {
        if (!mIsError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "togglePlayPause: isplay: " + isplay);

                    if (isplay) {
                        mPlayerUiView.findViewById(R.id.ImageButtonPause).setVisibility(View.GONE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlay).setVisibility(View.VISIBLE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseHQ).setVisibility(View.GONE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayHQ).setVisibility(View.VISIBLE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudioSubtitle).setVisibility(View.GONE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudioSubtitle).setVisibility(View.VISIBLE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudio).setVisibility(View.GONE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudio).setVisibility(View.VISIBLE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseSubtitle).setVisibility(View.GONE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlaySubtitle).setVisibility(View.VISIBLE);

                    } else {
                        mPlayerUiView.findViewById(R.id.ImageButtonPause).setVisibility(View.VISIBLE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlay).setVisibility(View.GONE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseHQ).setVisibility(View.VISIBLE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayHQ).setVisibility(View.GONE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudioSubtitle).setVisibility(View.VISIBLE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudioSubtitle).setVisibility(View.GONE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseAudio).setVisibility(View.VISIBLE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlayAudio).setVisibility(View.GONE);

                        mPlayerUiView.findViewById(R.id.ImageButtonPauseSubtitle).setVisibility(View.VISIBLE);
                        mPlayerUiView.findViewById(R.id.ImageButtonPlaySubtitle).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void updateUIVisibility(){
    	// Runs from the lock button's click, after the checked state was flipped, so the posted
    	// runnable reads the new state.
    	Log.i(TAG, "updateUIVisibility");
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// A checked lock button means locked: the controls fade out and the page hides the
            	// control bar (the lock is tapped on the shown bar), so that its next tap shows it.
            	if( mCheckableImageButton.isChecked() ){
                    setUIVisibility(View.GONE);
                    CallJSFunction("huf.pal.VideoPlayer.toggleControlBar", null);
            	}else{
                    setUIVisibility(View.VISIBLE);
                    ShowHideControlBar(true);
            	}
            }
        });
    }

    /**
     * Fades the bottom controls, seek bar, overflow button, rotation button and title. The lock
     * button is not in this set, so it stays reachable for unlocking.
     */
    private void setUIVisibility(int visibility) {
        applyFadeAnim(mPlayerUiView.findViewById(R.id.layerBottomController), visibility);
        applyFadeAnim(mPlayerUiView.findViewById(R.id.layerBottomSeekBar), visibility);
        applyFadeAnim(mPlayerUiView.findViewById(R.id.videoOverFlowBtn), visibility);
        applyFadeAnim(mPlayerUiView.findViewById(R.id.videoRotationLockBtn), visibility);
        applyFadeAnim(mPlayerUiView.findViewById(R.id.fileTile), visibility);
    }

    /**
     * A fade-in makes the view visible at its start so the fade shows; a fade-out hides it only at
     * its end, so the view stays drawn while it fades.
     */
    private void applyFadeAnim(final View targetView, final int visibility) {
        AlphaAnimation fadeAnim;
        if (visibility == View.VISIBLE) {
            fadeAnim = new AlphaAnimation(0.0f, 1.0f);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    targetView.setVisibility(visibility);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {}
            });
        } else {
            fadeAnim = new AlphaAnimation(1.0f, 0.0f);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    targetView.setVisibility(visibility);
                }
            });
        }
        fadeAnim.setDuration(ANIM_FADE_DURATION);
        fadeAnim.setRepeatCount(0);

        targetView.startAnimation(fadeAnim);
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");
        mIsAttached = true;
    }

    public void setSeekBarEnabled(final boolean value) {
        // The cached value is updated before posting, and the runnable reads the field when it
        // runs, so the latest value wins when several calls are queued. The show animation
        // reapplies this value because hiding disables the bar.
        if (!mIsError && mIsAttached && value != mSeekBarEnabled) {
            Log.i(TAG, "setSeekBarEnabled: " + value);
            mSeekBarEnabled = value;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setEnabled(mSeekBarEnabled);
                }
            });
        }
    }

    public void setPauseEnabled(final boolean value) {
        // Applies the enabled state to the pause button of every controller layout.
        if (!mIsError && mIsAttached && value != mPauseEnabled) {
            Log.i(TAG, "setPauseEnabled: " + value);
            mPauseEnabled = value;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPlayerUiView.findViewById(R.id.ImageButtonPause).setEnabled(mPauseEnabled);
                    mPlayerUiView.findViewById(R.id.ImageButtonPauseHQ).setEnabled(mPauseEnabled);
                    mPlayerUiView.findViewById(R.id.ImageButtonPauseAudioSubtitle).setEnabled(mPauseEnabled);
                    mPlayerUiView.findViewById(R.id.ImageButtonPauseAudio).setEnabled(mPauseEnabled);
                    mPlayerUiView.findViewById(R.id.ImageButtonPauseSubtitle).setEnabled(mPauseEnabled);
                }
            });
        }
    }

    /**
     * Synchronized with onStop. The flag is compared and set at once, and the window flags are
     * applied later on the handler. Full screen hides the navigation and status bars. Otherwise
     * only the layout flags stay, so the content keeps the full-screen layout while the bars show.
     */
    synchronized public void setFullScreen(final boolean fullscreen) {
        if (mEnableHideNaviBar) {
            if ((mIsFullScreen != fullscreen)) {
                mIsFullScreen = fullscreen;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "setFullScreen: fullscreen: " + fullscreen);
                        if (mIsFullScreen) {
                            // At this point set the full screen flags.
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        } else {

                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                    }
                });
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void ShowHideControlBar(final boolean show) {
        // The flag is stored before posting, so a repeated request is dropped. Showing leaves full
        // screen, slides both bars in, re-enables the controls at the start and unblocks buttons
        // at the end unless loading. Hiding blocks buttons and closes popups at the start, then
        // disables the controls and returns to full screen at the end.
        if (!mIsError && mIsAttached && (mIsShowControlBar != show || !mIsAttached)) {
            mIsShowControlBar = show;
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "ShowHideControlBar: show: " + show);

                    if (show) {

                        Animation anime = AnimationUtils.loadAnimation(VideoPlayerController.this,
                                R.anim.slide_show_from_bottom);
                        anime.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!mIsLoading) {
                                    mDisableButtons = false;
                                    mDisableSeekBar = false;
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                mVolumeBar.setEnabled(true);
                                mSeekBar.setEnabled(mSeekBarEnabled);
                                mBackBtn.setEnabled(true);
                            }
                        });

                        setFullScreen(false);

                        mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(
                                AnimationUtils.loadAnimation(VideoPlayerController.this, R.anim.slide_show_from_top));
                        mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(anime);

                    } else {

                        Animation anime = AnimationUtils.loadAnimation(VideoPlayerController.this,
                                R.anim.slide_hide_to_bottom);
                        anime.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mVolumeBar.setEnabled(false);
                                mSeekBar.setEnabled(false);
                                mBackBtn.setEnabled(false);

                                setFullScreen(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (!mIsLoading) {
                                    mDisableButtons = true;
                                    mDisableSeekBar = true;
                                }
                                closeAllPopup();
                            }
                        });

                        mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(
                                AnimationUtils.loadAnimation(VideoPlayerController.this, R.anim.slide_hide_to_top));
                        mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(anime);

                    }
                }
            });
        }
    }

    // ================ START : Javascript Controller Function =================//
    public void playVideo(final String src, final String filepath) {
        // Passes -1 as the seek position for callers that give none.
        playVideo(src, filepath, -1);
    }

    /**
     * The file path is recorded even when there is no player. For blacklisted devices below
     * GINGERBREAD_MR1 with an http source, "ss" is put in front of the path. Other audio is asked
     * to pause before the video opens.
     */
    public void playVideo(final String src, final String filepath, final int seekMSec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFilePath = filepath;
                if (mPlayer != null) {
                    String videoPath = src;
                    if (sBlackList.contains(DeviceProfile.getThisDeviceProfile()) && videoPath.contains("http://")
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                        videoPath = "ss" + videoPath;
                    }
                    sendPauseBroadcast();
                    mPlayer.openVideo(videoPath, filepath, seekMSec);
                }
            }
        });
    }

    public void pauseVideo() {
        // Player commands are posted to mHandler, so they run in the order the calls arrive.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.pauseVideo();
                }
            }
        });
    }

    public void playPauseVideo() {
        // Only starts playback, after asking other audio to pause; the page decides between play
        // and pause.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    sendPauseBroadcast();
                    mPlayer.playVideo();
                }
            }
        });
    }

    public void stopVideo() {
        stopVideo(false);
    }

    public void stopVideo(final boolean isQualitySelecting) {
        // Stops and then destroys the player object, yet mPlayer keeps its reference, so later
        // calls reach the destroyed object; isQualitySelecting is passed through to the player.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.stopVideo(isQualitySelecting);

                    mPlayer.destroy();
                }
            }
        });
    }

    public String getCurState() {
        // The getters read the player on the caller's thread and fall back to "DESTROY" or 0 when
        // there is no player.
        return (mPlayer == null) ? "DESTROY" : mPlayer.getCurState();
    }

    public int getDuration() {
        return (mPlayer == null) ? 0 : mPlayer.getDuration();
    }

    public int getPosition() {
        return (mPlayer == null) ? 0 : mPlayer.getPosition();
    }

    public void seekTo(final int msec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.seekTo(msec);
                }
            }
        });
    }

    public boolean isPlaying() {
        return (mPlayer == null) ? false : mPlayer.isPlaying();
    }

    // Ask the music service to pause and request audio focus.
    public void sendPauseBroadcast() {
        Log.v(TAG, "sendPauseBroadcast()");
        sendBroadcast(mPauseCommand);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void setVolumeRate(final float volumeRate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.setVolumeRate(volumeRate);
                }
            }
        });
    }

    public void adjustVolume(final int direction) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.adjustVolume(direction);
                }
            }
        });
    }

    public float getVolumeRate() {
        // Gives 0 when there is no player, which initUI reads as muted.
        return (mPlayer == null) ? 0 : mPlayer.getVolumeRate();
    }

    public void setMute(final boolean mute) {
        // After the player's mute changes, the volume bar thumb is redrawn from the bar's own mute
        // mode.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.setMute(mute);
                    mVolumeBar.changeThumb(mVolumeBar.getMuteMode());
                }
            }
        });
    }

    public boolean isForcedLowQualityPlayback() {
        // Both checks need the sets from initDeviceList, which onCreate fills only on supported
        // devices.
        return sLowQualityList.contains(DeviceProfile.getThisDeviceProfile());
    }

    public boolean isBoostRTSP() {
        return sIncludeBoostList.contains(DeviceProfile.getThisDeviceProfile());
    }

    public void setMimeType(String in) {
        // Runs directly on the caller's thread, not through mHandler.
        mPlayer.setMimeType(in);
    }

    // ================ END : Javascript Controller Function =================//

    // Start : Override Video Key Event
    @Override
    public void onMediaKeyPrevious() {
        // Media keys reach the page only while the activity is in the foreground.
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.Back", null);
        }
    }

    @Override
    public void onMediaKeyNext() {
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.Next", null);
        }
    }

    @Override
    public void onMediaKeyPlayPause() {
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
        }
    }

    @Override
    public void onMediaKeyStop() {
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.Stop", null);
        }
    }

    @Override
    public void onMediaKeyPlay() {
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.Play", null);
        }
    }

    @Override
    public void onMediaKeyPause() {
        if (!mIsOnBackground) {
            CallJSFunction("huf.pal.VideoPlayer.Pause", null);
        }
    }

    @Override
    public String getCurrentViewName() {
        // Name the keyboard manager uses for this page.
        return "VideoPlayer";
    }

    @Override
    public KeyboardManager.KeyboardPageController getCurrentController() {
        return this;
    }

    // End : Override Video Key Event

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    // Start : Used for JavaScript
    public String getFilePath() {
        // Null before the first playVideo.
        Log.i(TAG, "getfilepath(): " + mFilePath);

        return mFilePath;
    }

    public String getFilePathByUri(String contentUri) {
        // Parses the string as a URI and resolves it through MiscUtils.
        Log.i(TAG, "getFilePathByUri: " + contentUri);
        Uri uri = Uri.parse(contentUri);
        return MiscUtils.getFilePathByUri(this, uri);
    }

    public long getFileSizeFromPath(String filepath) {
        Log.i(TAG, "getFileSizeFromPath: " + filepath);
        return MiscUtils.getFileSizeFromPath(filepath);
    }

    // check resume from home dialog is set from CONFIG or not.
    public boolean isResumeFromHome() {
        // Reads the config on every call; 1 enables resuming when the activity returns from home.
        return (1 == Integer.parseInt(getString(R.string.CONFIG_RESUMEVIDEO_FROMHOME)));
    }

    // End : Used for JavaScript

    // popup menu
    private void showOverFlowPopUp(final View ancv) {
        // Closes any open popup first, because showPopup ignores requests while one is showing.
        // Both entries open their next popup at the same overflow anchor, and the bar stays pinned
        // until the popup is dismissed.
        Log.i(TAG, "showOverFlowPopUp()");
        closeAllPopup();

        mViewPopupOverFlow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.top_overflowbtn_popup, null, false);

        mViewPopupOverFlow.findViewById(R.id.VideoZoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked showVideoZoomPopUp()");
                showVideoZoomPopUp(ancv);
            }
        });

        mViewPopupOverFlow.findViewById(R.id.VideoBrightness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked showVideoBrightnessPopUp()");
                showBrightnessPopUp(ancv);
            }
        });

        int width = (int) getResources().getDimension(R.dimen.top_overflow_popupsize_width);
        int height = (int) getResources().getDimension(R.dimen.top_overflow_popupsize_height);
        showPopup(mViewPopupOverFlow, width, height, ancv, 0, 0, false);
        CallJSFunction("huf.pal.VideoPlayer.alwaysShowControlBar", null);
    }

    /**
     * Any orientation other than sensor landscape, including the initial 0, toggles to sensor
     * landscape.
     */
    private void toggleScreenOrientation() {
        Log.i(TAG, "toggleScreenOrientation " + mCurrentOrientation);
        if (mCurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void setScreenOrientation(int orientation) {
        // Records the request so the next toggle knows which way to go.
        Log.i(TAG, "setScreenOrientation " + orientation);
        mCurrentOrientation = orientation;
        setRequestedOrientation(mCurrentOrientation);
    }

    /**
     * The three aspect entries reset zoom to 100 percent and resize with coefficient 1.0; the
     * fourth opens the zoom slider. The popup stays open after an aspect choice.
     */
    private void showVideoZoomPopUp(final View ancv) {
        Log.i(TAG, "showVideoZoomPopUp()");
        closeAllPopup();

        mViewPopupViewZoom = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.top_videozoom_popup, null, false);

        mViewPopupViewZoom.findViewById(R.id.VideoFitToScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked setVideoFitToScreen()");
                mZoomingValue = 100;
                setVideoFitToScreen(ORI_SIZE);
            }
        });

        mViewPopupViewZoom.findViewById(R.id.VideoFullScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked setVideoFullScreen()");
                mZoomingValue = 100;
                setVideoFullScreen(ORI_SIZE);
            }
        });

        mViewPopupViewZoom.findViewById(R.id.VideoStretch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked setVideoStretch()");
                mZoomingValue = 100;
                setVideoStretch(ORI_SIZE);
            }
        });

        mViewPopupViewZoom.findViewById(R.id.ScaleVideoWindow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked showZoomingPopUp()");
                showZoomingPopUp(ancv);
            }
        });

        int width = (int) getResources().getDimension(R.dimen.top_videozoom_popupsize_width);
        int height = (int) getResources().getDimension(R.dimen.top_videozoom_popupsize_height);
        showPopup(mViewPopupViewZoom, width, height, ancv, 0, 0, false);
        CallJSFunction("huf.pal.VideoPlayer.alwaysShowControlBar", null);
    }

    /**
     * The slider runs from 0 to 200 and adds 50, so progress 100 means 150 percent and a
     * coefficient of 1.5; 100 percent starts the slider at 50. Each change resizes at once from
     * the current aspect size. Showing the dialog and cancelling it both restore the bar timeout.
     */
    private void showZoomingPopUp(View v) {
        Log.i(TAG, "showZoomingPopUp()");
        closeAllPopup();

        ProgressControlDialog.Builder customBuilder = new ProgressControlDialog.Builder(this);
        customBuilder.setProgressMax(MAX_ZOOM_PERCENT - MINI_ZOOM_PERCENT);
        customBuilder.setProgressMin(MINI_ZOOM_PERCENT);
        customBuilder.setTitle(getResources().getString(R.string.Video_Zoom));
        customBuilder.setProgressText(String.valueOf(mZoomingValue) + " %");
        customBuilder.setProgress(mZoomingValue - MINI_ZOOM_PERCENT);
        customBuilder.setSeekBar(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "Zooming onProgressChange() ");
                mZoomingValue = progress + MINI_ZOOM_PERCENT;
                mZoomCoefficient = (double) mZoomingValue / 100;

                changeVideoView();
            }
        });

        mProgressDialog = customBuilder.create();
        // Restore the control bar timeout when the dialog is cancelled.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
            }
        });

        mProgressDialog.show();
        CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
    }

    /**
     * The slider starts at mBrightnessValue without an offset. Progress p is shown as p+1 percent,
     * while the window brightness is p/100 with p raised to at least 10. Progress 5 shows 6
     * percent at 0.10 brightness, and progress 60 shows 61 percent at 0.60. Only this window's
     * brightness changes.
     */
    private void showBrightnessPopUp(View v) {
        Log.i(TAG, "showBrightnessPopUp()");
        closeAllPopup();

        ProgressControlDialog.Builder customBuilder = new ProgressControlDialog.Builder(this);
        customBuilder.setProgressMax(MAX_BRIGHTNESS_PERCENT - MINI_BRIGHTNESS_PERCENT);
        customBuilder.setProgressMin(MINI_BRIGHTNESS_PERCENT);
        customBuilder.setTitle(getResources().getString(R.string.Brightness));
        customBuilder.setProgressText(String.valueOf(mBrightnessValue) + " %");
        customBuilder.setProgress(mBrightnessValue);
        customBuilder.setSeekBar(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "Brightness onProgressChange() ");
                // Set the value and show this value on the screen
                mBrightnessValue = progress + 1;

                // Set the values in the size (10 ~ 100)
                progress = (progress <= 10) ? 10 : progress;

                mlp = getWindow().getAttributes();
                mlp.screenBrightness = (float) progress / 100f;
                getWindow().setAttributes(mlp);
            }
        });

        mProgressDialog = customBuilder.create();
        // Restore the control bar timeout when the dialog is cancelled.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
            }
        });

        mProgressDialog.show();
        CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
    }

    /**
     * A new popup is created only when none is showing. It is focusable, and its empty bitmap
     * background with outside touches lets a tap outside dismiss it, which restores the bar
     * timeout. With center true, screen-centering offsets are made relative to the anchor: screen
     * width 1280, popup 400 and anchor x 1000 give 440-1000 = -560. Both callers here pass false.
     */
    private void showPopup(View contentview, int popup_width, int popup_height, View anchor, int xoff, int yoff, boolean center) {
        Log.i(TAG, "showPopup()");
        if (mPopUp == null || !mPopUp.isShowing()) {
            mPopUp = new PopupWindow(contentview, popup_width, popup_height, true);
            mPopUp.setBackgroundDrawable(new BitmapDrawable(getResources()));
            mPopUp.setOutsideTouchable(true);

            int xpos = 0, ypos = 0;
            if (center) {
                int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
                xpos = (screenwidth - mPopUp.getWidth()) / 2;

                int[] location = new int[2];
                anchor.getLocationInWindow(location);
                xpos = xpos - location[0];

                int screenheight = getWindowManager().getDefaultDisplay().getHeight();
                ypos = (screenheight - mPopUp.getHeight()) / 2;

                anchor.getLocationInWindow(location);
                ypos = ypos - location[1];
            }

            mPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
                }
            });

            mPopUp.showAsDropDown(anchor, xpos + xoff, ypos + yoff);
        }
    }

    /**
     * Dismissing runs the popup's dismiss listener, which restores the bar timeout; the content
     * views are then detached.
     */
    public void closeAllPopup() {
        Log.i(TAG, "closeAllPopup");
        if (mPopUp != null && mPopUp.isShowing()) {
            mPopUp.dismiss();
            mPopUp = null;
        }

        removePopupView();
    }

    /**
     * Detaches each inflated popup view from any parent and clears its reference, so each popup is
     * inflated fresh the next time it opens.
     */
    private void removePopupView() {
        if (mViewPopupOverFlow != null) {
            if (mViewPopupOverFlow.getParent() != null)
                ((ViewGroup) (mViewPopupOverFlow.getParent())).removeView(mViewPopupOverFlow);
            mViewPopupOverFlow = null;
        }

        if (mViewPopupViewZoom != null) {
            if (mViewPopupViewZoom.getParent() != null)
                ((ViewGroup) (mViewPopupViewZoom.getParent())).removeView(mViewPopupViewZoom);
            mViewPopupViewZoom = null;
        }

        if (mViewPopupZooming != null) {
            if (mViewPopupZooming.getParent() != null)
                ((ViewGroup) (mViewPopupZooming.getParent())).removeView(mViewPopupZooming);
            mViewPopupZooming = null;
        }
    }

    /**
     * Sets the title shown in the top bar; nothing happens before initUI creates the overlay.
     */
    public void setFileTile(final String filetitle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayerUiView != null) {
                    TextView singleText = (TextView) mPlayerUiView.findViewById(R.id.fileTile);
                    singleText.setText(filetitle);
                }
            }
        });
    }

    /**
     * Writes the flag directly, without posting, for the page to block or unblock the click
     * handlers.
     */
    public void setButtonDisable(boolean disable) {
        mDisableButtons = disable;
    }

    /**
     * Scales the aspect-mode size by the zoom and centers it with equal margins. On a 1920x1080
     * display, 1920x1080 at 1.5 becomes 2880x1620 with margins -480 and -270, so the view extends
     * past the screen edges.
     */
    public void changeVideoView() {
        Log.i(TAG, "changeVideoView() ");
        int w_width = getWindowManager().getDefaultDisplay().getWidth();
        int w_height = getWindowManager().getDefaultDisplay().getHeight();

        int width = ((int) (mZoomCoefficient * mCurrVideoWidth));
        int height = ((int) (mZoomCoefficient * mCurrVideoHeight));
        int margin_width = (w_width - width) / 2;
        int margin_height = (w_height - height) / 2;

        setTextureView(width, height, margin_width, margin_height);
    }

    /**
     * Reapplies the current aspect mode with the stored zoom, so a zoomed video stays zoomed after
     * rotation; nothing happens while either video dimension is 0.
     */
    public void recalculateSurfaceView() {
	Log.i(TAG, "recalculateSurfaceView " + mVideoWidth + " " + mVideoHeight);
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            switch ( mCurrAspectRatioType ){
            case FitToScreen:
                setVideoFitToScreen(mZoomCoefficient);
                break;
            case FullScreen:
                setVideoFullScreen(mZoomCoefficient);
                break;
            case Stretch:
                setVideoStretch(mZoomCoefficient);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Compares aspect ratios by cross-multiplying, without division. Video 1280x720 on a 1080x1920
     * portrait screen gives 1280*1920 > 1080*720, so the height becomes 1080*720/1280 = 607 and
     * the size is 1080x607. Equal ratios keep the screen size.
     */
    public void setVideoFitToScreen(double coefficient) {
        Log.i(TAG, "setVideoFitToScreen() coefficient: " + coefficient);

        if (mVideoWidth != 0 && mVideoHeight != 0) {
        	mCurrAspectRatioType = AspectRatioType.FitToScreen;

            mZoomCoefficient = coefficient;
            updateScreenSize();

            // Shrink one side so the whole video fits on the screen.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * mScreenHeight > mScreenWidth * mVideoHeight) {
                    mScreenHeight = mScreenWidth * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * mScreenHeight < mScreenWidth * mVideoHeight) {
                    mScreenWidth = mScreenHeight * mVideoWidth / mVideoHeight;
                }
            }

            mCurrVideoWidth = mScreenWidth;
            mCurrVideoHeight = mScreenHeight;

            changeVideoView();
        }
    }

    /**
     * Same comparison as fit, but the other side grows: video 1280x720 on a 1080x1920 screen keeps
     * height 1920 and gets width 1920*1280/720 = 3413, so the sides are cropped.
     */
    public void setVideoFullScreen(double coefficient) {
        Log.i(TAG, "setVideoFullScreen() coefficient: " + coefficient);

        if (mVideoWidth != 0 && mVideoHeight != 0) {
        	mCurrAspectRatioType = AspectRatioType.FullScreen;

            mZoomCoefficient = coefficient;
            updateScreenSize();

            // Grow one side so the video covers the whole screen.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * mScreenHeight > mScreenWidth * mVideoHeight) {
                    mScreenWidth = mScreenHeight * mVideoWidth / mVideoHeight;
                } else if (mVideoWidth * mScreenHeight < mScreenWidth * mVideoHeight) {
                    mScreenHeight = mScreenWidth * mVideoHeight / mVideoWidth;
                }
            }

            mCurrVideoWidth = mScreenWidth;
            mCurrVideoHeight = mScreenHeight;

            changeVideoView();
        }
    }

    /**
     * Uses the screen size as it is, so the video may be distorted; unlike the other modes it runs
     * even when the video size is still 0.
     */
    public void setVideoStretch(double coefficient) {
        Log.i(TAG, "setVideoStretch() coefficient: " + coefficient);

    	mCurrAspectRatioType = AspectRatioType.Stretch;
        mZoomCoefficient = coefficient;
        updateScreenSize();
        mCurrVideoWidth = mScreenWidth;
        mCurrVideoHeight = mScreenHeight;

        changeVideoView();
    }

    @SuppressLint("NewApi")
    public void updateScreenSize() {
        Log.i(TAG, "updateScreenSize(): ");

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();

        if( mEnableHideNaviBar ){
            Display dp = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point size = new Point();
                dp.getRealSize(size);
                width = size.x;
                height = size.y;
            } else {
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    // Get the real resolution
                    width = (Integer) mGetRawW.invoke(dp);
                    height = (Integer) mGetRawH.invoke(dp);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        mScreenWidth = width;
        mScreenHeight = height;
    }

    // ================ START : SurfaceView Initialization =================//
    // ======================== for video Only =======================//

    public void initSurfaceView(TextureView textureview) {
        Log.v(TAG, "initSurfaceView");
        mTextureView = textureview;
        mTextureView.setSurfaceTextureListener(this);

        mLinearLayoutTexture = new RelativeLayout.LayoutParams(0, 0);
        mLinearLayoutTexture.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Reassigning the same params object makes the view lay out again with the new size and equal
     * margins on opposite sides.
     */
    public void setTextureView(int currVideoW, int currVideoH, int marginW, int marginH) {
        if (mLinearLayoutTexture == null) {
            Log.w(TAG, "mLinearLayoutTexture == null");
        } else {
            mLinearLayoutTexture.width = currVideoW;
            mLinearLayoutTexture.height = currVideoH;
            mLinearLayoutTexture.setMargins(marginW, marginH, marginW, marginH);
            mTextureView.setLayoutParams(mLinearLayoutTexture);
        }
    }

    /**
     * Driven by the player's onScreenWakeChanged; it does nothing before initSurfaceView has run.
     */
    private void setKeepScreenOn(final boolean keepScreenOn) {
        if (mTextureView == null) {
            Log.w(TAG, "setKeepScreenOn(): mSurfaceView is null, not ready.");
        } else {
            mTextureView.setKeepScreenOn(keepScreenOn);
            Log.v(TAG, "setKeepScreenOn(): " + keepScreenOn);
        }
    }

    // ================ END : SurfaceView Initialization =================//
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface is wrapped around the texture each time it becomes available and handed to
        // the player.
        if (mPlayer != null) {
            mPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself when it is
        // destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for every new frame; after resetUI it refits the video once, on the first frame
        // seen while the player reports PLAYING.
        if (!mIsShowTextureView && mPlayer.getCurState().compareTo("PLAYING") == 0) {
            mIsShowTextureView = true;
            setVideoFitToScreen(ORI_SIZE);
        }
    }

    public void initTime(final String duration) {
        // Resets the shown time to zero and shows the new duration on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayerUiView != null) {
                    TextView curr = (TextView) mPlayerUiView.findViewById(R.id.textViewCurrent);
                    TextView durr = (TextView) mPlayerUiView.findViewById(R.id.textViewDuration);

                    curr.setText("00:00:00");
                    durr.setText(duration);
                }
            }
        });
    }

    public void closeit() {
        // Needs a popup to have been created, since mPopUp is used without a null check.
        mPopUp.dismiss();
    }

    public void onStorageUnmounted() {
        // Read by onBackPressed to return the unmounted result.
        mIsStorageUnmounted = true;
    }

    public void ShowHideVideoView(final boolean show) {
        // INVISIBLE keeps the view's size in the layout, so the video area stays sized while
        // hidden between items.
        if (show) {
            ((TextureView) findViewById(R.id.videoTextureView)).setVisibility(View.VISIBLE);
        } else {
            ((TextureView) findViewById(R.id.videoTextureView)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Relays player events to the page through CallJSFunction and keeps the native progress,
     * subtitle and size state in step.
     */
    class PlayerListener implements VideoPlayer.VideoPlayerListener {
        @Override
        public void onSeekCompleted() {
            // Clears the loading block before the page hears that the seek finished.
            toggleLoading(false);
            CallJSFunction("huf.pal.VideoPlayer.onSeekComplete", null);
        }

        @Override
        public void onBufferingStateChanged(boolean buffering) {
            // Sends the page "BufferStart" or "BufferEnd".
            String[] params = new String[1];
            if (buffering) {
                params[0] = "BufferStart";
            } else {
                params[0] = "BufferEnd";
            }
            CallJSFunction("huf.pal.VideoPlayer.onBufferingStateChanged", params);
        }

        @Override
        public void onCompletion() {
            // Marks completion so setTime stops overwriting, moves the bar to its end, copies the
            // duration text into the current time and closes any track chooser.
            mIsComplete = true;
            mSeekBar = (SeekBar) mPlayerUiView.findViewById(R.id.seekBar);
            mSeekBar.setProgress(mSeekBar.getMax());

            TextView curr = (TextView) mPlayerUiView.findViewById(R.id.textViewCurrent);
            TextView durr = (TextView) mPlayerUiView.findViewById(R.id.textViewDuration);

            curr.setText(durr.getText());
            CallJSFunction("huf.pal.VideoPlayer.onCompletion", null);

            if (mSelectDialog != null && mSelectDialog.isShowing()) {
                mSelectDialog.dismiss();
            }
        }

        @Override
        public void onPrepared() {
            // From JELLY_BEAN_MR1 on, when the system bars come back (visibility 0, no flags set)
            // and no popup is showing, the bar timeout is restarted. The player then seeks to the
            // stored resume point, shows the video, plays, reloads track info and sets subtitle
            // track 0 on or off from the page setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mEnableHideNaviBar) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if ((visibility == View.VISIBLE)
                                        && (mPopUp == null || (mPopUp != null && !mPopUp.isShowing()))) {
                                    CallJSFunction("huf.pal.VideoPlayer.resetShowControlBar", null);
                                }
                            }
                        });
            }

            mTimedText = (TextView) findViewById(R.id.timedTextView);
            mTimedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    getResources().getInteger(R.integer.font_size_subtitle));
            CallJSFunction("huf.pal.VideoPlayer.onPrepared", null);
            mIsComplete = false;

            if (mPlayer != null) {
                mPlayer.setResumeSeek();
                mPlayer.seekTo(mPlayer.getSeekPosition());

                ShowHideVideoView(true);

                mPlayer.playVideo();

                getAudioTrackInfo();
                getSubtitleFileInfo();
                mPlayer.selectTimedTextTrack(0, VideoPlayerController.this.mHufPalCore.isSubtitle());
            }
        }

        @Override
        public void onError(int errorCode) {
            // The error code is sent as a string.
            String[] params = { String.valueOf(errorCode) };
            CallJSFunction("huf.pal.VideoPlayer.onError", params);
        }

        @Override
        public void onStatusChanged(String curState) {
            String[] params = { curState };
            CallJSFunction("huf.pal.VideoPlayer.onStatusChange", params);
        }

        @Override
        public void onVolumeChanged(boolean selfChange) {
            CallJSFunction("huf.pal.VideoPlayer.onVolumeChangeFinish", null);
        }

        @Override
        public void onVideoSizeChanged(int videoH, int videoW) {
            Log.v(TAG, "onVideoSizeChanged " + videoW + " " + videoH);
            mVideoHeight = videoH;
            mVideoWidth = videoW;
            if (mIsShowTextureView == true) {
                setVideoFitToScreen(ORI_SIZE);
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTimedText.setPadding(0, 0, 0, 0);
            } else {
                int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
                int padding = (int) (windowHeight / 2 - videoH / 2 - (MAX_SUBTITLE_LINE * mTimedText.getTextSize()));
                if (padding < 0)
                    padding = 0;
                mTimedText.setPadding(0, 0, 0, padding);
            }
        }

        @Override
        public void onScreenWakeChanged(boolean isWake) {
            // The texture view keeps the screen on while the player asks for it.
            setKeepScreenOn(isWake);
        }

        @Override
        public void onTimedText(final CLTimedText text) {
            // While subtitles are off in the page setting, each incoming cue turns track 0 off
            // again instead of being shown; the empty text that this posts is shown (clears).
            if (!VideoPlayerController.this.mHufPalCore.isSubtitle() && mPlayer != null && text.getText().length() > 0) {
                mPlayer.selectTimedTextTrack(0, false);
            } else {
                Log.v(TAG, "onTimedText " + text.getText());
                // The subtitle view is updated on the UI thread; an empty cue clears the shown
                // text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimedText != null) {
                            mTimedText.setText(text.getText());
                        }
                    }
                });
            }
        }

        @Override
        public String onGetAudioTrack(int index, String lang) {
            Log.v(TAG, "onGetAudioTrack: " + index + " " + lang);

            if (lang.equals("und")) {
                lang = getString(R.string.Audio_Tracks) + " #" + (index + 1);
            } else {
                Locale locale = mLocaleMap.get(lang);
                if (locale != null) {
                    lang = locale.getDisplayLanguage();
                }
            }
            return lang;
        }
    }

}
