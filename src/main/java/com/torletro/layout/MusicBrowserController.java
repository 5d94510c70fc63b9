/*
 * Adds music playback controls on top of the generic content browser. These are a MusicControlBar,
 * a volume button that opens a popup volume bar, an album-art button, and a top-bar spec for the
 * view-by choices. On page start it builds or restores the control bar, binds listeners and
 * registers a ringer-mode receiver that asks JavaScript to refresh the volume. On leave it
 * unregisters that receiver and hides the bar. Most public setters take strings, parse them, and
 * post their view work through runOnUiThread, skipping the bar when it has not been created yet.
 * Mute is read from the system ringer mode rather than from stored state.
 */
package com.torletro.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.torletro.browser.ContentBrowserController;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.MusicControlBar;
import com.torletro.widget.TopBar;

public class MusicBrowserController extends ContentBrowserController
{
	/**
	 * Mirrors the last setMusicControlBarEnabled value; postConfigChanged checks it before
	 * refreshing the volume button and the popup.
	 */
	private Boolean mIsMusicControlBarEnabled = false;
	private MusicControlBar mMusicControlBar = null;	
	/**
	 * True between a volume-button click and the popup's dismissal; while true, volume-bar changes
	 * refresh the mute icon.
	 */
	private boolean mIsVolumePanelEnabled = false;
	private View mViewPopupVolumeBar = null;
	private PopupWindow mPopupVolume = null;
	/**
	 * Holds the last mute value set, but every getMuteMode call overwrites it with the ringer-mode
	 * result.
	 */
	private boolean mIsMuted;
	/**
	 * Kept so initMusicControlBar can reapply the pause state to a new or restored bar.
	 */
	private boolean mPauseEnabled = true;
	private TopBar.TopBarSpec mTopBarSpec = null;
	
	public MusicBrowserController( HufHost activity )
    {
		super( activity );
		// This log runs before TAG is assigned below, so it uses the value the superclass left in
		// TAG.
		Log.i(TAG,"init");
		TAG = "MusicBrowserController";	
	}
	
	@Override
	public int getRootID(){ return R.id.RootMusicBrowser; }
	@Override
	public View getRootView() { return mActivity.findViewById(R.id.RootMusicBrowser); }
    @Override
	public int getBGDrawable() { 
		// In Grid mode the content types "dms", "dms_folder" and "music_dms_file" use the generic
		// background, and other grid content uses the music one. For example, Grid with
		// "dms_folder" gives R.drawable.bg. List mode always uses the list body background.
		if(mBrowserType == BrowserType.Grid){
			if (mCurrContentType.compareTo("dms")==0 || 
				mCurrContentType.compareTo("dms_folder")==0 || 
				mCurrContentType.compareTo("music_dms_file")==0 )
			{
				Log.i(TAG,"getBGDrawable: isHome");
				return R.drawable.bg;
			}
			else{
				Log.i(TAG,"getBGDrawable: isGridBrowser");
				return R.drawable.music_bg;
			}
		}
		else{
			Log.i(TAG,"getBGDrawable: isListBrowser");
			return R.drawable.musiclist_body_bg;
		}
		
	};	
    @Override
	public int getHeadBGDrawable() {
		// Mirrors the branches of getBGDrawable only for logging; every path returns -1.
		if(mBrowserType == BrowserType.Grid){
			if (mCurrContentType.compareTo("dms")==0 || 
				mCurrContentType.compareTo("dms_folder")==0 || 
				mCurrContentType.compareTo("music_dms_file")==0 )
			{
				Log.i(TAG,"getBGDrawable: isHome");
			}
			else{
				Log.i(TAG,"getBGDrawable: isGridBrowser");
			}
		}
		else{
			Log.i(TAG,"getBGDrawable: isListBrowser");
		}
		return -1;
	}
	@Override
	public void onAnimStartBegin() {
        TAG = "MusicBrowserController";
		super.onAnimStartBegin();
		setCamera(-1, null);
		initUI();
		initListener();
        
        // Registered on each start and paired with the unregister in onAnimLeaveBegin.
        mActivity.regRingerModeChangedReceiver(new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	mActivity.CallJSFunction("huf.MusicPlayerController.updateMusicBrowserVolume", null);
            }
        });
	}
	

	@Override
	public void onAnimStartEnd() {
		super.onAnimStartEnd();
	}

	@Override
	public void onAnimLeaveBegin() {
        // Unregistered before the superclass leave handling runs.
        mActivity.unregRingerModeChangedReceiver();					
		super.onAnimLeaveBegin();
	}

	@Override
	public void onAnimLeaveEnd() {
		super.onAnimLeaveEnd();
		setMusicControlBarVisible("false");
	}
	
	@Override
	public void preConfigChanged() {
		super.preConfigChanged();
	}
	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		// If the popup was open, it is closed and shown again anchored to the volume button found
		// in the current root. Closing it triggers the dismiss listener, which reports false to
		// JavaScript.
		if(mIsMusicControlBarEnabled){
			setVolumeBtnState(mIsMuted);
			if ( mPopupVolume !=null &&  mPopupVolume.isShowing() ){
				dismissVolumePanel();
				showVolumeBarePopUp(getRootView().findViewById(R.id.btnMusicVolume));
			}
		}
		// The bar is restored into the new root before listeners are bound, because initListener
		// calls into the bar.
		initUI();
		initListener();
		setCamera(-1, null);
	}

	@Override
	public void setDomVisibility(String dom, final boolean visibility) {
		super.setDomVisibility(dom, visibility);
	}

	protected void initListener() {
		View root = getRootView();
		if (mMusicControlBar != null){
			mMusicControlBar.initListener();
		}
		ImageButton btnMusicVolume = (ImageButton)root.findViewById(R.id.btnMusicVolume);
		btnMusicVolume.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {	
				// The popup is shown first, then JavaScript is told the panel is open.
				showVolumeBarePopUp(v);
				onVolumeButtonClick(true);
			}
		});
		ImageButton btnAlbumArt = (ImageButton)root.findViewById(R.id.btnAlbumArt);
		btnAlbumArt.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
			}
		});
	}

	/**
	 * The first call creates and configures the bar, and later calls restore it into the current
	 * root view. In both cases the saved pause state is reapplied.
	 */
	private void initMusicControlBar() {
		if( mMusicControlBar == null ){
			mMusicControlBar = new MusicControlBar(mActivity, getRootView());
			mMusicControlBar.setThumb(R.drawable.state_btn_radio_volbar, R.drawable.state_btn_radio_volbar);
			mMusicControlBar.setOnSeekBarChangeListener(new MusicControlBar.OnSeekBarChangeListener(){
				@Override		
				public void onVolumeBarRateChanged(double volumeRate){					
					if(mIsVolumePanelEnabled){
						setVolumeBtnState(getMuteMode());
					}
				}
			});
			mMusicControlBar.setVolumeThumbOffset(mActivity.getResources().getInteger(R.integer.music_control_bar_volume_bar_offset));
		}else{
			mMusicControlBar.restore(getRootView());
		}
		setPauseEnabled(mPauseEnabled);
	}
	
	/**
	 * Records the flag and passes it to JavaScript as a single "true" or "false" string argument.
	 */
	private void onVolumeButtonClick(boolean enable) {
		mIsVolumePanelEnabled = enable;
		String[] params= new String[1];
		params[0] = Boolean.toString(enable);
		mActivity.CallJSFunction("huf.MusicPlayerController.onVolumeButtonClick", params);
	}
	/**
	 * The popup content view is inflated once and reused, and a new PopupWindow is built each time
	 * it opens. If a popup is already showing, the call only logs a warning.
	 */
	private void showVolumeBarePopUp(View v) {
		if (mViewPopupVolumeBar == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mViewPopupVolumeBar = inflater.inflate(R.layout.popup_volumebar, null, false);
		}
		
		if (mPopupVolume != null && mPopupVolume.isShowing()) {
			Log.w(TAG, "mPopupVolume isShowing");
		}else{
			
			if (mMusicControlBar != null){
				mMusicControlBar.initVolumeBar(mViewPopupVolumeBar);
			}
			
			// The first element of the array is the popup width and the second is its height, as
			// the PopupWindow constructor below takes them.
			final int[] size = mActivity.getResources().getIntArray(R.array.videoPlayerDMR_volume_popup_size);
			
			// A view can have only one parent, so the reused content view is removed from its old
			// parent before it goes into a new window.
			if(mViewPopupVolumeBar.getParent()!=null){
				Log.w(TAG,"mViewPopupVolumeBar.getParent()!=null");
				((ViewGroup)mViewPopupVolumeBar.getParent()).removeView(mViewPopupVolumeBar);
			}
			mPopupVolume = new PopupWindow(mViewPopupVolumeBar, size[0], size[1], true);
			mPopupVolume.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.shape_transparent));
			mPopupVolume.setOutsideTouchable(true);
			// However the popup closes, the panel flag is cleared and JavaScript is told false.
			mPopupVolume.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					onVolumeButtonClick(false);
				}
			});
			
			View seekBarVolume = mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
			seekBarVolume.setFocusableInTouchMode(true);
			// Key events on the seek bar go to the activity's dispatchKeyEvent, and its result
			// decides whether the key counts as handled.
			seekBarVolume.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					return mActivity.dispatchKeyEvent(event);
				}
			});
			
			// Anchored directly below the pressed view, with no offset.
			mPopupVolume.showAsDropDown(v, 0, 0);
		}
	}
	private void dismissVolumePanel(){
		// Posted to the UI thread so callers on other threads can close the popup.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(mPopupVolume != null && mPopupVolume.isShowing()){
					mPopupVolume.dismiss();	
				}
			}
		});
	}
	

	public void setMusicControlBarEnabled(String enabled){
		// Boolean.parseBoolean yields true only for "true", ignoring case; null or any other text
		// disables the bar.
		mIsMusicControlBarEnabled = Boolean.parseBoolean(enabled);
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					mMusicControlBar.setEnabled(mIsMusicControlBarEnabled); 
				}
			}
		});
	}
	
	public void setPauseEnabled(final boolean isEnable)
	{
		Log.i(TAG,"setPauseEnabled:"+isEnable);
		// Stored before posting, so a bar created later still picks up this state.
		mPauseEnabled = isEnable;
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					mMusicControlBar.setPauseEnabled(isEnable);
				}
			}
		});
	}
	
	public void toggleMusicControlBar(final String maximize){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					// The control bar is asked for a mute-state refresh only if it exists. A
					// non-maximized request also closes the volume popup.
					mMusicControlBar.toggleControlBar(Boolean.parseBoolean(maximize));
					mActivity.CallJSFunction("huf.MusicPlayerController.updateMuteState", null);
				}
				if(!Boolean.parseBoolean(maximize)){
					dismissVolumePanel();
				}
			}
		});
	}
	
	public void setPlaybackStatus(final String curState) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMusicControlBar != null){
					mMusicControlBar.setPlaybackStatus(curState);
				};
			}
		});
	}
	public void setRepeatState(final String isRepeat){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					mMusicControlBar.setRepeatState(Boolean.parseBoolean(isRepeat));
				}
			}
		});
	}
	public void setShuffleState(final String isShuffle){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					mMusicControlBar.setShuffleState(Boolean.parseBoolean(isShuffle));
				}
			}
		});
	}
	public void setVolume(final String position){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					// A malformed or null position makes parseDouble throw inside this runnable,
					// on the UI thread.
					mMusicControlBar.setVolumeBar(Double.parseDouble(position));					
				}
			}
		});
	}
	public void setMuteState(String isMuted){
		setVolumeBtnState(Boolean.parseBoolean(isMuted));
	}
	
	public void setVolumeBtnState(final Boolean isMuted) {
		// The argument is only stored here. The icon below follows getMuteMode, which reads the
		// ringer mode and overwrites the stored value.
		this.mIsMuted = isMuted;
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){				
				// The button is looked up each time because the root view can be replaced by a
				// configuration change.
				ImageButton btnMusicVolume = (ImageButton)getRootView().findViewById(R.id.btnMusicVolume);
				if(getMuteMode()){
					btnMusicVolume.setImageResource(R.drawable.state_controller_volume_mute);
				}else{
					btnMusicVolume.setImageResource(R.drawable.state_controller_volume);
					}
			}
		});
	}   
	
	public void setMusicControlBarVisible(final String visible){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mMusicControlBar != null){
					mMusicControlBar.setVisible(Boolean.parseBoolean(visible));					
				}
			}
		});
	}
	
	private void initUI(){
		initMusicControlBar();	
	}
	
	@Override
	public TopBar.TopBarSpec getTopBarSpec()
	{
		// Built on first request and cached. viewBy holds the local choices Album, Artist and All,
		// and viewByDMS holds the remote choices.
		if( mTopBarSpec == null )
		{
			mTopBarSpec = new TopBar.TopBarSpec();
			
			//Music
			mTopBarSpec.viewBy = new SparseArray<TopBar.TopBarViewBy>();
			mTopBarSpec.viewBy.put(R.id.TopViewByAlbums, new TopBar.TopBarViewBy( "Album", TopBar.ViewByType.Albums) );
			mTopBarSpec.viewBy.put(R.id.TopViewByArtists, new TopBar.TopBarViewBy( "Artist", TopBar.ViewByType.Artists) );
			mTopBarSpec.viewBy.put(R.id.TopViewBySongs, new TopBar.TopBarViewBy( "All", TopBar.ViewByType.Songs) );
			
			mTopBarSpec.viewByDMS = new SparseArray<TopBar.TopBarViewBy>();
			mTopBarSpec.viewByDMS.put(R.id.TopViewByAll, new TopBar.TopBarViewBy( "remoteAll", TopBar.ViewByType.All) );
			mTopBarSpec.viewByDMS.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy( "remoteFolder", TopBar.ViewByType.Folder) );
			
			mTopBarSpec.jsController = "huf.MusicBrowserController";
			mTopBarSpec.moduleNameResId = R.string.Music;		
			mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_music;
			mTopBarSpec.moduleButtonId =  R.id.TopButtonModuleMusic;			
			mTopBarSpec.viewByDefaultLocal = TopBar.ViewByType.Albums;
			mTopBarSpec.viewByRootId = R.id.TopViewByMusicRoot;
			mTopBarSpec.viewByPopupLayoutId = R.layout.top_viewby_music_popup_;
			// The float dimensions are truncated to whole pixels by the int cast.
			mTopBarSpec.viewByPopupSizeHeight = (int)mActivity.getResources().getDimension(R.dimen.top_viewby_music_popupsize_height);
			mTopBarSpec.viewByPopupSizeWidth = (int)mActivity.getResources().getDimension(R.dimen.top_viewby_music_popupsize_width);
		}
		return mTopBarSpec;
	}
	
	@Override
	public int getBGSamplingSize() {
		return 1;
	}
	@Override
	public void onMediaKeyPrevious() {
		mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick", null);
	}
	@Override
	public void onMediaKeyNext() {
		mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick", null);
	}
	@Override
	public void onMediaKeyPlayPause() {
		mActivity.CallJSFunction("huf.MusicPlayerController.onPlayPauseButtonClick", null);
	}
	@Override
	public void onMediaKeyStop() {
		mActivity.CallJSFunction("huf.MusicPlayerController.onStopButtonClick", null);
	}
	@Override
	public void onMediaKeyPlay() {
		mActivity.CallJSFunction("huf.MusicPlayerController.onPlayButtonClick", null);
	}
	@Override
	public void onMediaKeyPause() {		
		mActivity.CallJSFunction("huf.MusicPlayerController.onPauseButtonClick", null);
	}
    public boolean getMuteMode()
    {
    	AudioManager audioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
    	// Only RINGER_MODE_NORMAL counts as unmuted, so silent and vibrate both report muted; the
    	// result is also written to mIsMuted.
    	int ringVolume = audioManager.getRingerMode();
        mIsMuted = true;
    	if(ringVolume == AudioManager.RINGER_MODE_NORMAL) {
        mIsMuted = false;
        }
        return mIsMuted;
    }
}
