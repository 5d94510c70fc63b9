/*
 * Drives a music player control bar inside a host screen: it wires its buttons and volume bar to
 * an optional Java listener and to named script functions on the HufHost, and it reflects
 * playback, repeat, shuffle and volume state back onto the views. Every view lookup goes through
 * mRootView, so initListener must follow construction. When the root view is replaced, restore
 * replays the saved visibility, selection, playback status, volume and margins. toggleControlBar
 * slides the control area between an expanded and a shrunk position, and the offset and margin it
 * computes are kept so restore and setEnabled can reapply or reset them.
 */
package com.torletro.widget;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Holds the last applied UI state in fields so it can be reapplied to a fresh root view.
 */
public class MusicControlBar {
	public final static String TAG 				= "MusicControlBar";
	
	public final static String STATUS_PLAYLING 	= "Playing"; 
	public final static String STATUS_PAUSED 	= "Paused"; 
	public final static String STATUS_STOPPED 	= "Stopped";
	
    /**
     * Keyed by view id; only ids passed to saveViewSelectedConfig are replayed on restore.
     */
    private SparseArray<Boolean> mViewSelectedConfigMap         = new SparseArray<Boolean>();
    /**
     * Keyed by view id; holds View visibility constants recorded by setVisible.
     */
    private SparseArray<Integer> mVisibilityConfigMap           = new SparseArray<Integer>();
    private String  mPlaybackStatus  = STATUS_STOPPED;
    private boolean mIsEnabled       = false;
    private boolean mIsMaximized     = false;
    /**
     * Horizontal shift applied by layout(): negative when expanded, positive when shrunk, reset to
     * 0 on disable.
     */
    private int     mOffset          = 0;
    private int     mMarginRight     = 0;
    private int     mMuteThumb       = R.drawable.player_seekbar_volume_thumb_mute;
    private int     mThumb           = R.drawable.player_seekbar_volume_thumb;
    private boolean mPauseEnabled    = true;
    private boolean mIsPause         = false;
    /**
     * Defaults to 0.0; kept even before the volume bar exists so initVolumeBar can apply it later.
     */
    private double  mVolumeRate;
    private int 	mVolumeThumbOffset;
    
	private VolumeBar          	mVolumeBar         = null;
	private OnSeekBarChangeListener mOnSeekBarChangeListener = null;
	private OnClickListener        	mOnClickListener        = null;
	private HufHost 			mActivity;
	private View 				mRootView;

	public MusicControlBar(HufHost av, View rootView) {
		mActivity = av; 
		mRootView = rootView;
		// setBackgroundColor runs here, so mRootView must already be assigned; the constructor
		// sets it first.
		mVolumeThumbOffset = mActivity.getResources().getInteger(R.integer.volume_bar_offset);
		setBackgroundColor();
	}
	
	public void setRootView(View rootView){
		mRootView = rootView;
	}
	
	/**
	 * Each button first calls the local OnClickListener, if any, and then the matching script
	 * handler. Stop has no local callback and only reaches the script.
	 */
	public void initListener() {
		ImageButton btnRepeat = (ImageButton) mRootView.findViewById(R.id.btnMusicRepeat);
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) mOnClickListener.onRepeatButtonClick();
				mActivity.CallJSFunction("huf.MusicPlayerController.onRepeatButtonClick",null);
			}
		});
		ImageButton btnPrevious = (ImageButton) mRootView.findViewById(R.id.btnMusicPrevious);
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) mOnClickListener.onPreviousButtonClick();
				mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick",null);
			}
		});
		ImageButton btnPlayPause = (ImageButton) mRootView.findViewById(R.id.btnMusicPlayPause);
		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) mOnClickListener.onPlayPauseButtonClick();
				mActivity.CallJSFunction("huf.MusicPlayerController.onPlayPauseButtonClick",null);
			}
		});
		ImageButton btnStop = (ImageButton) mRootView.findViewById(R.id.btnMusicStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.MusicPlayerController.onStopButtonClick",null);
			}
		});
		ImageButton btnNext = (ImageButton) mRootView.findViewById(R.id.btnMusicNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) mOnClickListener.onNextButtonClick();
				mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick",null);
			}
		});
		ImageButton btnShuffle = (ImageButton) mRootView.findViewById(R.id.btnMusicShuffle);
		btnShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) mOnClickListener.onShuffleButtonClick();
				mActivity.CallJSFunction("huf.MusicPlayerController.onShuffleButtonClick",null);
			}
		});
		
		// The volume bar is optional in the layout and is built only when its seek bar exists.
		View volumeView = mRootView.findViewById(R.id.seekBarVolume);
		if (volumeView != null){
			initVolumeBar(mRootView);
		}
	}

	public void initVolumeBar(View rootView) {
		// Rebuilds the bar on every call, then reapplies the stored thumbs, rate and offset so a
		// new bar matches earlier state.
		mVolumeBar = new VolumeBar(mActivity,rootView.findViewById(R.id.seekBarVolume),
			new VolumeBar.VolumeBarListener() {
				public void OnProgressChanged(float value) {
					mVolumeRate = value;
					if (mOnSeekBarChangeListener != null)
						mOnSeekBarChangeListener.onVolumeBarRateChanged(mVolumeRate);
					// Switches mute mode only when it disagrees with the rate. For example, if the
					// bar is muted and the user drags to 0.4, setMuteMode(0.4) is called; if it is
					// unmuted and the rate reaches 0, it mutes.
					if (mVolumeBar.getMuteMode()&&mVolumeRate>0 || !mVolumeBar.getMuteMode()&&mVolumeRate<=0)
						mVolumeBar.setMuteMode(mVolumeRate);
					// The script receives the rate as its Double.toString text.
					String[] params = new String[]{Double.toString(mVolumeRate)};
					mActivity.CallJSFunction("huf.MusicPlayerController.onVolumeRateChange",params);
				}
		});
		mVolumeBar.setThumb(mThumb,mMuteThumb);
		mVolumeBar.setVolume(mVolumeRate,mVolumeBar.getMuteMode());
		mVolumeBar.setOffset(mVolumeThumbOffset);
	}
	
	public static interface OnClickListener {
		public void onPlayPauseButtonClick();

		public void onRepeatButtonClick();

		public void onShuffleButtonClick();

		public void onNextButtonClick();

		public void onPreviousButtonClick();

	}
	
	public static interface OnSeekBarChangeListener {
		public void onVolumeBarRateChanged(double value);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
		mOnSeekBarChangeListener = onSeekBarChangeListener;
	}

	/**
	 * Remembers a view's selected state so it can be restored after the root view changes.
	 */
	private void saveViewSelectedConfig(int id, boolean isSelected) {
        mViewSelectedConfigMap.put(id, isSelected);
    }

	/**
	 * Looks each saved id up under the current mRootView; an id missing from the new root gives a
	 * null view here.
	 */
	private void restoreAllViewSelectedConfig() {
        for (int i=0; i<mViewSelectedConfigMap.size(); i++) {
            int viewId = mViewSelectedConfigMap.keyAt(i);
            View view = mRootView.findViewById(viewId);
            boolean isSelected = mViewSelectedConfigMap.get(viewId);
            view.setSelected(isSelected);
        }
    }

	private void saveVisibilityConfig(int id, int visibility) {
        mVisibilityConfigMap.put(id, visibility);
    }

    /**
     * Visibility ids are resolved through the host's findViewById rather than mRootView.
     */
    private void restoreAllVisibilityConfig() {
        for (int i=0; i<mVisibilityConfigMap.size(); i++) {
            int viewId = mVisibilityConfigMap.keyAt(i);
            View view = mActivity.findViewById(viewId);
            int visibility = mVisibilityConfigMap.get(viewId);
            view.setVisibility(visibility);
        }
    }
    
    /**
     * The root is swapped first because every later step looks its views up under mRootView.
     */
    public void restore(View rootView){
    	setRootView(rootView);
    	restoreAllVisibilityConfig();
    	restoreAllViewSelectedConfig();
    	setPlaybackStatus(mPlaybackStatus);
    	setVolumeBar(mVolumeRate);
    	setMargins(0, 0, mMarginRight, 0);
    	setBackgroundColor();
    }
    
    /**
     * Moves controlArea horizontally by mOffset while keeping its measured size. With right 500,
     * width 400 and offset -344, the new bounds run from -244 to 156.
     */
    private void layout(){
    	View v = mRootView.findViewById(R.id.controlArea);
    	if(v!=null){
    		v.layout(v.getRight()+mOffset-v.getMeasuredWidth(), v.getTop(), 
    				v.getRight()+mOffset, v.getTop()+v.getMeasuredHeight());
    	}
    }
    
    
    private void setMargins (int left, int top, int right, int bottom){
    	View v = mRootView.findViewById(R.id.controlArea);
    	if(v!=null){
    		// Older platforms get padding in place of margins; newer ones require the parent to
    		// use RelativeLayout.LayoutParams.
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    			v.setPadding(left, top, right, bottom);
    		else
    			((RelativeLayout.LayoutParams)v.getLayoutParams()).setMargins(left, top, right, bottom);
    	}
    }
	
	public void setPlaybackStatus(String curState){
		mPlaybackStatus = curState;
    	// Only the exact string "Playing" shows the pause image; any other status shows play. A
    	// null status throws from compareTo.
    	int img = STATUS_PLAYLING.compareTo(curState)!=0? 
    			R.drawable.state_controller_play : R.drawable.state_controller_pause;
    	ImageButton btnPlayPause = (ImageButton) mRootView.findViewById(R.id.btnMusicPlayPause);
		if (btnPlayPause!=null) {
			btnPlayPause.setImageResource(img);
		}
		// mIsPause is true when the pause image is shown, which means playback is running.
		mIsPause = (img==R.drawable.state_controller_pause);
		togglePlayPause();
	}
	
	/**
	 * mPauseEnabled only gates the button while it shows pause; in the play state the button is
	 * always enabled.
	 */
	private void togglePlayPause(){
    	Log.i(TAG, "setPauseEnabled togglePlayPause mPauseEnabled:"+mPauseEnabled+" mIsPause:"+mIsPause);
		ImageButton btnPlayPause = (ImageButton) mRootView.findViewById(R.id.btnMusicPlayPause);
		if (btnPlayPause!=null) {
			if (mIsPause){
				btnPlayPause.setEnabled(mPauseEnabled);
			}
			else   			   			          
				btnPlayPause.setEnabled(true);
		}
	} 
	
	public void setPauseEnabled(boolean isEnable){
		Log.i(TAG, "setPauseEnabled " + isEnable);
    	mPauseEnabled = isEnable;
		togglePlayPause();
	}
	
	public void setRepeatState(boolean isRepeat){
		ImageButton repeatView = (ImageButton) mRootView.findViewById(R.id.btnMusicRepeat);
		repeatView.setSelected(isRepeat);
		// Recorded so restore can reselect the button on a new root view.
		saveViewSelectedConfig(R.id.btnMusicRepeat, isRepeat);
	}
	
	public void setShuffleState(boolean isShuffle)   {
		ImageButton shuffleView = (ImageButton) mRootView.findViewById(R.id.btnMusicShuffle);
		shuffleView.setSelected(isShuffle);
		saveViewSelectedConfig(R.id.btnMusicShuffle, isShuffle);
	}
	
	/**
	 * The value is unboxed into mVolumeRate, so null throws. The listener is notified even when no
	 * bar exists yet.
	 */
	public void setVolumeBar( Double value ) {
		mVolumeRate = value;
		if(mVolumeBar != null ){
			mVolumeBar.setVolume(value, mVolumeBar.getMuteMode());
		}
		if(mOnSeekBarChangeListener!=null)
			mOnSeekBarChangeListener.onVolumeBarRateChanged(mVolumeRate);
	}
	
	private void setBackgroundColor(){
		// Only older platforms get the solid gray background; newer ones keep the layout's own
		// background.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			View v = mRootView.findViewById(R.id.controlArea);
			if(v!=null)
				v.setBackgroundColor(Color.parseColor("#888888"));
		}
	}
	
	/**
	 * Animations are skipped entirely on older platforms.
	 */
	private void startAnim(View v, Animation anim){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			// do nothing
		}else
			v.startAnimation(anim);
	}

	public void setEnabled(boolean enable) {
		RelativeLayout musicCtrlLayout = (RelativeLayout) mRootView.findViewById(R.id.musicControlBar);
		// setVisible runs first and clears any running animation before the slide-in starts.
		setVisible(enable);
		
		// The slide-in plays only on a change from disabled to enabled, so repeated enable calls
		// don't replay it.
		if (enable && !mIsEnabled)
			startAnim(musicCtrlLayout, AnimationUtils.loadAnimation(mActivity,R.anim.slide_show_from_right));
		else if(!enable){
	    	// Disabling drops the expand/shrink shift, so the next restore or enable starts
	    	// unshifted.
	    	mOffset = 0;
	    	mMarginRight = 0;
		}
		
		mIsEnabled = enable;
	}
	
	public void setVisible(boolean visable) {
		RelativeLayout musicCtrlLayout = (RelativeLayout) mRootView.findViewById(R.id.musicControlBar);
		musicCtrlLayout.clearAnimation();
		int state = visable ? View.VISIBLE : View.GONE;
		musicCtrlLayout.setVisibility(state);
		saveVisibilityConfig(R.id.musicControlBar, state);
	}
	
	public void toggleControlBar(boolean isShown){
		View v = mRootView.findViewById(R.id.controlArea);
		// Acts only while enabled and when isShown differs from mIsMaximized; a request for the
		// current state does nothing.
		if(v!=null && mIsEnabled && !(isShown&&mIsMaximized) && !(!isShown&&!mIsMaximized)){
			Animation anim = isShown ? 
					AnimationUtils.loadAnimation(mActivity,R.anim.music_control_bar_expand) :
					AnimationUtils.loadAnimation(mActivity,R.anim.music_control_bar_shink);
					
	    	// The shift is 86% of the measured width. For a width of 400 the shift is 344:
	    	// expanding uses an offset of -344 and a margin of 0, and shrinking uses an offset of
	    	// 344 and a right margin of -344.
	    	mOffset = (int) ( (double)v.getMeasuredWidth() * 0.86 );
	    	if(isShown){
	        	mMarginRight = 0;
	        	mOffset*=-1;
	    	}else{
	    		mMarginRight = mOffset*-1;
	    	}
			layout();
			setMargins(0, 0, mMarginRight, 0);
			startAnim(v, anim);
			mIsMaximized = isShown;
		}
	}
	
	/**
	 * Stored so a volume bar built later by initVolumeBar uses these thumbs.
	 */
	public void setThumb (int ori_resid, int mute_resid){
		mThumb = ori_resid;
		mMuteThumb = mute_resid;
		if (mVolumeBar != null ) {
			mVolumeBar.setThumb(ori_resid, mute_resid);
		}
	}
	
	public void setVolumeThumbOffset(int offset) {
		mVolumeThumbOffset = offset;
		if(mVolumeBar != null) {
			mVolumeBar.setOffset(offset);
		}
	}
}
