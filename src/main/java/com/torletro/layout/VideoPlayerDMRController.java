package com.torletro.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.browser.BaseBrowserController;
import com.torletro.util.Logger;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.TopBar;

import java.util.concurrent.TimeUnit;

public class VideoPlayerDMRController extends BaseBrowserController {

    /**
     * This is on the 0..100 slider scale.
     */
    private final int DEFAULT_VOLUME = 50;

    private View mViewPopupVolumeBar = null;
    private PlayToDMRThumbnail mPlayFrom = null;
    private PlayToDMRThumbnail mPlayTo = null;

    private Boolean mIsRandomPressed = false;
    private Boolean mIsRepeatPressed = false;
    private Boolean mIsPlay = false;

    /**
     * With the default of 1, previous and next start disabled.
     */
    private int mListLength = 1;

    private int mVolumeProgress = 0;

    private String mCurrentDuration = null;

    private String mPlayFromDev = null;

    private String mPlayToDev = null;

    private ModuleType mCurrentModule = null;

    private boolean mIsSeekVolume = false;

    private enum ModuleType {
        Music,
        Photo,
        Video,
    }

	private PopupWindow popupVolume = null;
	
    long mSeekStartTime = System.nanoTime();
    int MAX_TIME_IN_NANOSECONDS = 3;

	public VideoPlayerDMRController(HufHost activity) {
		super(activity);
		// TAG is reassigned only after this line, so this log uses the value set by the
		// superclass.
		Log.i(TAG, "init");
		TAG = "VideoPlayerDMRController";
	}

	@Override
	public int getRootID() {
		return R.id.RootVideoPlayerDMR;
	}

	@Override
	public View getRootView() {
		return mActivity.findViewById(R.id.RootVideoPlayerDMR);
	}

	@Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    @Override
    public int getHeadBGDrawable() {
        return -1;
    }

	@Override
	public void onAnimStartBegin() {
		super.onAnimStartBegin();
		Log.i(TAG, "onAnimStartBegin");
		
		// Order matters here. The volume must be reset before initUI reads it for the icon, and
		// initLayout picks its drawables from mCurrentModule, so setCurrentModule has to have been
		// called already.
		setCamera(-1, null);
        mVolumeProgress = DEFAULT_VOLUME;
        initLayout();
        initUI();
	}

	@Override
	public void onAnimStartEnd() {}

	@Override
	public void onAnimLeaveBegin() {}

	/**
	 * Leaving dismisses the popup and recycles both thumbnails. initLayout creates fresh ones on
	 * the next entry.
	 */
	@Override
	public void onAnimLeaveEnd() {
		super.onAnimLeaveEnd();
		Log.i(TAG, "onAnimLeaveEnd");
        if(popupVolume != null)
        	popupVolume.dismiss();
        if (mPlayFrom != null)
            mPlayFrom.recycle();
        if (mPlayTo != null)
            mPlayTo.recycle();
	}
	
	@Override
    public void preConfigChanged() {
        super.preConfigChanged();
        // A View can have only one parent. Detaching the thumbnail layouts here lets
        // postConfigChanged add them to the containers of the new layout without addView throwing
        // IllegalStateException.
        if(mPlayFrom != null && mPlayTo != null){
            ((ViewGroup)getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
            ((ViewGroup)getRootView().findViewById(R.id.playToLayout)).removeAllViews();
        }
    	if(popupVolume!=null && popupVolume.isShowing()){
            popupVolume.dismiss();
            popupVolume = null;
    	}
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        if (mPlayFrom != null && mPlayTo != null) {
            ((ViewGroup) getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
            ((ViewGroup) getRootView().findViewById(R.id.playToLayout)).removeAllViews();
            ((ViewGroup) getRootView().findViewById(R.id.playFromLayout)).addView(mPlayFrom.getLayout());
            ((ViewGroup) getRootView().findViewById(R.id.playToLayout)).addView(mPlayTo.getLayout());
        }
        // After a config change the root views are new, so listeners and visibility must be bound
        // again.
        initUI();
        setCamera(-1, null);
    }

    private void initUI()
    {
        if (mViewPopupVolumeBar == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mViewPopupVolumeBar = inflater.inflate(R.layout.popup_volumebar, null, false);
        }
        setCurrentDuration();
        setNextPrevious();
        setRepeatRandom();
        setDevTile();
        setVolume();
        initModule();
        getRootView().findViewById(R.id.ImageButtonRepeat).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The local flag and the selected state flip before the script side is notified.
                if(mIsRepeatPressed){
                    mIsRepeatPressed = false;
                    v.setSelected(false);
                }else{
                    mIsRepeatPressed = true;
                    v.setSelected(true);
                }
                mActivity.CallJSFunction("huf.VideoPlayerDMRController.repeatPressed", null);
            }
        });

        getRootView().findViewById(R.id.ImageButtonPrevious).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mActivity.CallJSFunction("huf.VideoPlayerDMRController.previousPressed", null);
            }
        });

        getRootView().findViewById(R.id.ImageButtonNext).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                mActivity.CallJSFunction("huf.VideoPlayerDMRController.nextPressed", null);
            }
        });

        getRootView().findViewById(R.id.ImageButtonRandom).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mIsRandomPressed){
                    mIsRandomPressed = false;
                    v.setSelected(false);
                }else{
                    mIsRandomPressed = true;
                    v.setSelected(true);
                }
                mActivity.CallJSFunction("huf.VideoPlayerDMRController.randomPressed", null);
            }
        });

        getRootView().findViewById(R.id.ImageButtonVolume).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                showVolumeBarePopUp(v);
            }
        });

        getRootView().findViewById(R.id.ImageButtonPlay).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mActivity.CallJSFunction("huf.VideoPlayerDMRController.playClicked", null);
            }
        });

        getRootView().findViewById(R.id.ImageButtonPause).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mActivity.CallJSFunction("huf.VideoPlayerDMRController.pauseClicked", null);
            }
        });
        togglePlayPause(mIsPlay);

        SeekBar seekBarTime = ((SeekBar)getRootView().findViewById(R.id.seekBarTime));
        seekBarTime.setMax(100);
        seekBarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {

                    // Progress 0..100 is sent as a fraction. For example, 37 is sent as "0.37".
                    // Only user drags are sent, so setPosition updates are not echoed back.
                    double dseek = progress / 100.0;
                    String[] params = {String.valueOf(dseek)};
                    Log.v(TAG, "dseek = " + dseek);
                    mActivity.CallJSFunction("huf.VideoPlayerDMRController.updateSeek", params);
                }
            }
        });

        getRootView().findViewById(R.id.layerController).setPadding(0, 0, 0, 0);
        getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_middle_bg));
        // Later steps override this. The config string "0" hides the volume button, and any module
        // other than Video or Music hides it as well. In both cases Random takes the end-segment
        // background.
        getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.VISIBLE);
        getRootView().findViewById(R.id.ImageButtonVolume).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));

        Resources res = mActivity.getResources();
        String CONFIG_PLAYTODMRVOLUME = (String) res.getText(res.getIdentifier("CONFIG_PLAYTODMRVOLUME", "string", mActivity.getPackageName()));
        Logger.debug(TAG, "CONFIG_PLAYTODMRVOLUME = " + CONFIG_PLAYTODMRVOLUME);
        if(CONFIG_PLAYTODMRVOLUME != null && CONFIG_PLAYTODMRVOLUME.equals("0")){
            getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));
            getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.GONE);
        }

        if (mCurrentModule == ModuleType.Video) {
            getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);

        } else if (mCurrentModule == ModuleType.Music){
            getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);

        } else {
            getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.GONE);
            getRootView().findViewById(R.id.layerController).setPadding(0, 0, 0, 50);
            getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));
            getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.GONE);

        }
    }

    private void initLayout() {
        Log.i(TAG, "initLayout");

        // New thumbnails are created on every entry, and both toggles reset to off.
        mPlayFrom = new PlayToDMRThumbnail(mActivity, R.id.playFromObjects, R.id.playFromImageView);
        mPlayTo = new PlayToDMRThumbnail(mActivity, R.id.playToObjects, R.id.playToImageView);

        mIsRandomPressed = false;
        mIsRepeatPressed = false;

        int drawable;
        int arrayid;

        if (mCurrentModule == ModuleType.Video) {
            drawable = R.drawable.video;
            arrayid = R.array.videoPlayToDMR_playfrom_revise;

        } else if (mCurrentModule == ModuleType.Music) {
            drawable = R.drawable.music;
            arrayid = R.array.musicPlayToDMR_playfrom_revise;

        } else {
            drawable = R.drawable.photo;
            arrayid = R.array.photoPlayToDMR_playfrom_revise;

        }
        mPlayFrom.setBorderDrawable(drawable);
        mPlayFrom.setRegionRect(mActivity.getResources().getIntArray(arrayid));

        mPlayTo.setBorderDrawable(R.drawable.device);
        // The target thumbnail always uses the video region array, whatever the module.
        mPlayTo.setRegionRect(mActivity.getResources().getIntArray(R.array.videoPlayToDMR_playto_revise));
    }

    // True while the user changed the volume within the last few seconds
    private boolean isSeekVolume() {

        // Each timestamp is truncated to whole seconds before subtracting, so with a limit of 3
        // the window closes somewhere between 2 and 3 real seconds after the last drag. For
        // example, a start at 1.0 s and now at 3.99 s gives 3 - 1 = 2, still inside; a start at
        // 0.99 s and now at 3.0 s gives 3 - 0 = 3, outside. mSeekStartTime starts at construction,
        // so the first such window also follows object creation.
        long stime = TimeUnit.NANOSECONDS.toSeconds(mSeekStartTime);
        long ntime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());

        return (ntime - stime) < MAX_TIME_IN_NANOSECONDS;

    }

    public void setPlayList(int length) {
        mListLength = length;

    }

    public void setVolume(final String svalue) {
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                // Volume reports arriving within that window after a user drag are dropped, so an
                // echo of an older value cannot pull the slider back under the user's finger.
                if (!isSeekVolume()) {
                    // The value is truncated, so "42.7" becomes 42. A non-numeric string makes
                    // Float.valueOf throw NumberFormatException.
                    float value = Float.valueOf(svalue);
                    mVolumeProgress = (int) value;

                    AudioManager audio = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
                    int systemMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // This is the integer step size of the system music stream on the 0..100
                    // scale. For example, a maximum of 15 gives 100 / 15 = 6, so the open slider
                    // moves only when the reported value differs by 6 or more. A maximum above 100
                    // gives 0, so any difference moves it.
                    int torrent_amount = 100 / systemMax;

                    setVolume();

                    // This relies on initUI or the popup having inflated mViewPopupVolumeBar
                    // first.
                    SeekBar seekBarVolume = (SeekBar) mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
                    if (seekBarVolume != null && mVolumeProgress != seekBarVolume.getProgress()) {
                        if (Math.abs(mVolumeProgress - seekBarVolume.getProgress()) >= torrent_amount) {
                            if (popupVolume != null && popupVolume.isShowing()) {

                                seekBarVolume.setProgress(mVolumeProgress);
                            }

                        }
                    }
                }
            }
        });
    }
    
    public void setPlayFromTitle(String title) {
        this.mPlayFromDev = title;
        setDevTile();
    }

    public void setPlayToTitle(String title) {
        this.mPlayToDev = title;
        setDevTile();
    }

    public void setDevTile() {
        mActivity.runOnUiThread(new Runnable() {

            public void run() {

                TextView textViewPlayFromDevice = (TextView) getRootView().findViewById(R.id.textViewPlayFromDevice);
                // Titles may still be null here, and then the TextView shows empty text.
                textViewPlayFromDevice.setText(mPlayFromDev);

                TextView textViewPlayToDevice = (TextView) getRootView().findViewById(R.id.textViewPlayToDevice);
                textViewPlayToDevice.setText(mPlayToDev);
            }

        });
    }

    public void setVolume(){
        // Zero shows the mute icon and any positive value shows the normal icon. This looks the
        // button up from the activity, not the root view.
        if(mVolumeProgress > 0){
            ((ImageButton)mActivity.findViewById(R.id.ImageButtonVolume)).setImageResource(R.drawable.state_controller_volume);
        } else {
            ((ImageButton)mActivity.findViewById(R.id.ImageButtonVolume)).setImageResource(R.drawable.state_controller_volume_mute);

        }
    }

    public void refreshUI(final String path) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A null path is ignored. Otherwise this needs initLayout to have created both
                // thumbnails.
                if (path != null) {
                    mPlayFrom.setNewImagePath(path);
                    mPlayTo.setNewImagePath(path);
                }
            }
        });
    }
    
    public void togglePlayPause(final boolean isplay) {
        Log.i(TAG, "togglePlayPause: isplay: " + isplay);

        // The flag changes at once on the caller's thread, but the button swap is posted to the UI
        // thread.
        mIsPlay = isplay;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (isplay) {
                    getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.VISIBLE);
                    getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.GONE);
                } else {
                    getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.GONE);
                    getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setCurrent(final String time) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                TextView textViewCurrent = (TextView)getRootView().findViewById(R.id.textViewCurrent);
                textViewCurrent.setText(time);
            }
        });
    }

    public void setDuration(final String time) {
        mCurrentDuration = time;
        setCurrentDuration();

    }

    public void setCurrentDuration() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                TextView textViewDuration = (TextView)getRootView().findViewById(R.id.textViewDuration);
                textViewDuration.setText(mCurrentDuration);
            }
        });
    }

    public void setPosition(final float rate) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                final SeekBar seekBar = (SeekBar)getRootView().findViewById(R.id.seekBarTime);
                // rate is a fraction of the duration. For example, 0.456 gives floor(45.6) = 45.
                seekBar.setProgress((int)Math.floor(rate*100));
            }
        });
    }

    public void setNextPrevious() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.v(TAG, "setNextPrevious");
                // Previous and next stay disabled for lists of one item or fewer. setPlayList does
                // not refresh them itself, so a new length takes effect at the next
                // setNextPrevious.
                if (mListLength > 1) {
                    getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(true);
                    getRootView().findViewById(R.id.ImageButtonNext).setEnabled(true);

                } else {
                    getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(false);
                    getRootView().findViewById(R.id.ImageButtonNext).setEnabled(false);

                }
            }
        });
    }

    public void setRepeatRandom() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.v(TAG, "setRepeatRandom");
                if (mIsRepeatPressed) {
                    getRootView().findViewById(R.id.ImageButtonRepeat).setSelected(true);
                } else {
                    getRootView().findViewById(R.id.ImageButtonRepeat).setSelected(false);
                }

                if (mIsRandomPressed) {
                    getRootView().findViewById(R.id.ImageButtonRandom).setSelected(true);
                } else {
                    getRootView().findViewById(R.id.ImageButtonRandom).setSelected(false);
                }
            }
        });
    }

    public void setIsRepeatPressed(boolean isRepeat){
        mIsRepeatPressed = isRepeat;
    }

    public void setIsRandomPressed(boolean isRandom){
        mIsRandomPressed = isRandom;
    }

    public void drawArrow() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                
                ImageView imageVView = (ImageView) getRootView().findViewById(R.id.ArrowVImageView);
                ClipDrawable drawableV = (ClipDrawable) imageVView.getDrawable();
                // ClipDrawable levels run from 0 to 10000, and each call advances one step of
                // 2000. The vertical arrow cycles 0, 2000, 4000, 6000, 8000 and wraps when it
                // reaches 10000, so it never shows fully. The horizontal arrow also shows 10000
                // and wraps when it reaches 12000.
                drawableV.setLevel(drawableV.getLevel() + 2000);
                if(drawableV.getLevel() > 8000)
                    drawableV.setLevel(0);
                
                ImageView imageHView = (ImageView) getRootView().findViewById(R.id.ArrowHImageView);
                ClipDrawable drawableH = (ClipDrawable) imageHView.getDrawable();
                drawableH.setLevel(drawableH.getLevel() + 2000);
                if(drawableH.getLevel() > 10000)
                    drawableH.setLevel(0);
            }
        });
    }
    
    public void hideArrowAnimation() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
                getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
            }
        });          
    }
    
    public void showArrowAnimation() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	// Only landscape and portrait are handled. Any other orientation leaves both
            	// arrows as they were.
            	if ( mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.VISIBLE);
	                getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
                } else if ( mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	                getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
	                getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.VISIBLE);
                }
            }
        });          
    }
    
    public void setCurrentModule(String currentModule) {

        Log.i(TAG, "setCurrentModule: " + currentModule);
        // The match is case-sensitive, and anything other than "video" or "music" is treated as
        // Photo. A null argument throws NullPointerException.
        if (currentModule.equals("video")) {
            mCurrentModule = ModuleType.Video;
        } else if (currentModule.equals("music")) {
            mCurrentModule = ModuleType.Music;

        } else {
            mCurrentModule = ModuleType.Photo;

        }
    }

    protected void showVolumeBarePopUp(View v) {

        if (mViewPopupVolumeBar == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mViewPopupVolumeBar = inflater.inflate(R.layout.popup_volumebar, null, false);
        }

        int[] size = mActivity.getResources().getIntArray(R.array.videoPlayerDMR_volume_popup_size);
	    // A new popup is built on every tap. The first array entry is the width and the second is
	    // the height.
	    popupVolume = new PopupWindow(mViewPopupVolumeBar, size[0], size[1], true);
	    // A PopupWindow needs a background drawable for outside touches to dismiss it.
	    popupVolume.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.shape_transparent));

		popupVolume.setOutsideTouchable(true);
		
		final SeekBar seekBarVolume = (SeekBar) mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
		seekBarVolume.setMax(100);
		seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
                mIsSeekVolume = false;
		    }
		
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
                mIsSeekVolume = true;
            }
		
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // This runs for programmatic changes too, such as the setProgress below, so the
                // mute icon follows. Only user moves stamp mSeekStartTime and are sent to the
                // script side.
                mVolumeProgress = progress;
                setVolume();
		        if (fromUser) {
                    mSeekStartTime = System.nanoTime();
		            String[] params = {String.valueOf(progress)};
		            mActivity.CallJSFunction("huf.VideoPlayerDMRController.updateVolume", params);
		        }
		    }
		});

		seekBarVolume.setFocusableInTouchMode(true);
		seekBarVolume.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The focused slider forwards its key events to the activity, so hardware keys
                // still reach it while the popup holds focus.
                return mActivity.dispatchKeyEvent(event);
            }
        });

		popupVolume.showAsDropDown(v, 0, 0);
	    
	    mActivity.runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	// Progress is set after the popup is shown, on the UI thread. With fromUser false
		    	// it updates the icon without sending a volume update back.
		    	seekBarVolume.setProgress(mVolumeProgress);
		    }
		});
    }

    private TopBar.TopBarSpec mTopBarSpec = null;
    @Override
    public TopBar.TopBarSpec getTopBarSpec() {
        // The spec object is cached, but its module fields are rewritten on every call, so they
        // follow the latest setCurrentModule.
        if (mTopBarSpec == null) {
            mTopBarSpec = new TopBar.TopBarSpec();
            mTopBarSpec.jsController = "huf.VideoPlayerDMRController";
        }

        if (mCurrentModule == ModuleType.Video) {
            mTopBarSpec.moduleNameResId = R.string.Video;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_video;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModuleVideo;
        } else if (mCurrentModule == ModuleType.Music) {
            mTopBarSpec.moduleNameResId = R.string.Music;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_music;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModuleMusic;
        } else {
            mTopBarSpec.moduleNameResId = R.string.Photo;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_photo;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModulePhoto;
        }

        return mTopBarSpec;
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }

    @Override
    public void onChangedBackground(boolean isOrientation) {

    }

    @Override
    public void onMediaKeyPrevious() {
        mActivity.CallJSFunction("huf.VideoPlayerDMRController.previousPressed", null);
    }

    @Override
    public void onMediaKeyNext() {
        mActivity.CallJSFunction("huf.VideoPlayerDMRController.nextPressed", null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        // Media keys press whichever button is visible. When mIsPlay is true the Play button is
        // shown, so play is sent.
        if (mIsPlay) {
            mActivity.CallJSFunction("huf.VideoPlayerDMRController.playClicked", null);

        } else {
            mActivity.CallJSFunction("huf.VideoPlayerDMRController.pauseClicked", null);

        }
    }

    @Override
    public void onMediaKeyPlay() {
        if (mIsPlay) {
            mActivity.CallJSFunction("huf.VideoPlayerDMRController.playClicked", null);
        }
    }

    @Override
    public void onMediaKeyPause() {
        if (!mIsPlay) {
            mActivity.CallJSFunction("huf.VideoPlayerDMRController.pauseClicked", null);
        }
    }

    @Override
    public void onMediaKeyStop() {
        mActivity.CallJSFunction("huf.VideoPlayerDMRController.backBtnClicked", null);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
