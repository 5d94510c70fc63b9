/*
 * Runs the home page, which has four HomeThumbnail tiles (photo, music, video, webcam) and a set
 * of buttons that forward presses to JavaScript functions through the host. The constructor builds
 * the tiles once, and the page lifecycle callbacks then move them between states. Start and resume
 * put default drawables on them; leave and pause recycle them and restore the defaults. A
 * configuration change detaches them in preConfigChanged and reattaches them to freshly looked-up
 * containers in postConfigChanged. setIcon lets callers show an image path on the video, music or
 * photo tile, and media keys are forwarded to music player functions even on this page.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

public class HomeController implements PageController
{
	protected static final String TAG = "HomeController";	
	/**
	 * Host used for view lookups, resources and every JavaScript call; set once in the
	 * constructor.
	 */
	private HufHost mActivity = null;
	
	/**
	 * All four tiles are assigned by initLayout during construction, so they are non-null for
	 * every later callback.
	 */
	private HomeThumbnail mPhoto = null;
	private HomeThumbnail mVideo = null;
	private HomeThumbnail mMusic = null;
	private HomeThumbnail mWebcam = null;
    
    public HomeController(HufHost activity)
    {
    	Log.i(TAG,"init");
    	mActivity = activity;
    	initLayout();
    }
    
    @Override
	public int getRootID(){ return R.id.RootHome; }    
    @Override
	public View getRootView() { return mActivity.findViewById(R.id.RootHome); }
    @Override
	public int getBGDrawable() { return R.drawable.home_bg; };    
    @Override
	public int getHeadBGDrawable() { return -1; };
	@Override
	public void onAnimStartBegin()
	{
		Log.i(TAG,"onAnimStartBegin");
		// Each tile starts from its bundled default image, so a start never shows the previous
		// image.
		mPhoto.setNewDrawableRes( R.drawable.home_img_default_photo );
		mMusic.setNewDrawableRes( R.drawable.home_img_default_music );
		mVideo.setNewDrawableRes( R.drawable.home_img_default_video );
		mWebcam.setNewDrawableRes( R.drawable.home_img_webcam );
		// Listeners are rebound on every start, not just once, so they are set on whatever views
		// the host currently returns.
		initButton();
	}
	@Override
	public void onAnimStartEnd()
	{
		
	}
	@Override
	public void onAnimLeaveBegin() {}
	@Override
	public void onAnimLeaveEnd()
	{
		Log.i(TAG,"onAnimLeaveEnd");
		// Each tile is recycled before it gets its default resource, so after leaving the page it
		// holds only that default.
		if( mPhoto != null ){ 
			mPhoto.recycle();
			mPhoto.setNewDrawableRes( R.drawable.home_img_default_photo );
		}
		if( mVideo != null ){
			mVideo.recycle();
			mVideo.setNewDrawableRes( R.drawable.home_img_default_video );
		}
		if( mMusic != null ){
			mMusic.recycle();
			mMusic.setNewDrawableRes( R.drawable.home_img_default_music );
		}
		if( mWebcam != null ){
			mWebcam.recycle();
			mWebcam.setNewDrawableRes( R.drawable.home_img_webcam );
		}
	}    
	@Override
	public void preConfigChanged() 
	{
		Log.i(TAG,"preConfigChanged");
		// Tiles are detached here so postConfigChanged can add them to new containers; the two
		// calls must run in this order.
		mPhoto.removeFromParent();
		mVideo.removeFromParent();
		mMusic.removeFromParent();
		mWebcam.removeFromParent();
	}
	@Override
	public void postConfigChanged() 
	{
		Log.i(TAG,"postConfigChanged");
		((ViewGroup)mActivity.findViewById(R.id.layoutPhoto)).removeAllViews();
		((ViewGroup)mActivity.findViewById(R.id.layoutMusic)).removeAllViews();
		((ViewGroup)mActivity.findViewById(R.id.layoutVideo)).removeAllViews();
		((ViewGroup)mActivity.findViewById(R.id.layoutWebcam)).removeAllViews();
		// The containers were emptied just above, so each one ends up holding only its tile.
		mPhoto.addToParent( (ViewGroup)mActivity.findViewById(R.id.layoutPhoto) );
		mMusic.addToParent( (ViewGroup)mActivity.findViewById(R.id.layoutMusic) );
		mVideo.addToParent( (ViewGroup)mActivity.findViewById(R.id.layoutVideo) );
		mWebcam.addToParent( (ViewGroup)mActivity.findViewById(R.id.layoutWebcam) );
		// Click listeners are attached again to the buttons found after the configuration change.
		initButton();
	}
	@Override
	public void onChangedBackground(boolean isOrientation){};
	@Override
	public void setDomVisibility(String dom, final boolean visibility){}
	@Override
	public void onPause() { 
		// Pausing reuses the leave cleanup: the tiles are recycled and reset to defaults.
		onAnimLeaveEnd(); 
	}
	@Override
	public void onResume() {
		// Resume only restores default images; unlike onAnimStartBegin, it does not rebind button
		// listeners.
		mPhoto.setNewDrawableRes( R.drawable.home_img_default_photo );
		mMusic.setNewDrawableRes( R.drawable.home_img_default_music );
		mVideo.setNewDrawableRes( R.drawable.home_img_default_video );
		mWebcam.setNewDrawableRes( R.drawable.home_img_webcam );
	};	
	/**
	 * Each button calls a fixed huf.HomeController JavaScript function with no arguments.
	 */
	private void initButton() 
	{
		Log.i(TAG,"initButton");
		//home page
		mActivity.findViewById(R.id.buttonMusic).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                mActivity.CallJSFunction("huf.HomeController.musicBtnClicked", null);
			}
		});
		mActivity.findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.HomeController.photoBtnClicked", null);
			}
		});
		mActivity.findViewById(R.id.buttonVideo).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.HomeController.videoBtnClicked", null);
			}
		});		
		mActivity.findViewById(R.id.buttonWebcam).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.HomeController.webcamBtnClicked", null);
			}
		});		
		mActivity.findViewById(R.id.imageButtonAbout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.HomeController.aboutBtnClicked", null);
			}
		});
		// The layout in use may lack this button, so it is wired only when the lookup finds it.
		if( mActivity.findViewById(R.id.imageButtonLifeStore) != null )
		{
			mActivity.findViewById(R.id.imageButtonLifeStore).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mActivity.CallJSFunction("huf.HomeController.logoBtnClicked", null);
				}
			});
		}
	}
	private void initLayout()
	{
		Log.i(TAG,"initLayout");
		mPhoto = new HomeThumbnail(mActivity, R.id.buttonPhoto, R.id.ImageViewPhoto1, R.id.ImageViewPhoto2);
		mMusic = new HomeThumbnail(mActivity, R.id.buttonMusic, R.id.ImageViewMusic1, R.id.ImageViewMusic2);
		mVideo = new HomeThumbnail(mActivity, R.id.buttonVideo, R.id.ImageViewVideo1, R.id.ImageViewVideo2);
		// The webcam tile gets -1 for its second image id and, unlike the other three tiles, no
		// border or region rectangle.
		mWebcam = new HomeThumbnail(mActivity, R.id.buttonWebcam, R.id.ImageViewWebcam, -1);
		mPhoto.setBorderDrawable( R.drawable.home_img_border_photo );
		mMusic.setBorderDrawable( R.drawable.home_img_border_music );
		mVideo.setBorderDrawable( R.drawable.home_img_border_video );
		// Region rectangles come from integer-array resources, one per tile.
		mPhoto.setRegionRect( mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_photo));
		mMusic.setRegionRect( mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_music));
		mVideo.setRegionRect( mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_video));		
	}
    /**
     * type must match "Video", "Music" or "Photo" exactly, case-sensitively; any other value,
     * including "Webcam", is only logged, and a null type throws at compareTo.
     */
    public void setIcon(String type, final String filePath)
    {
    	Log.i(TAG,"setIcon: "+type+" "+filePath);
    	if( type.compareTo("Video")==0 )
        {
			mVideo.setNewImagePath(filePath);
        }
        else if( type.compareTo("Music")==0 )
        {
        	mMusic.setNewImagePath( filePath );
        }	            
        else if( type.compareTo("Photo")==0 )
        {
           	mPhoto.setNewImagePath( filePath );
        }
    	Log.i(TAG,"setIcon: END "+type+" "+filePath);
    }
	@Override
	public int getBGSamplingSize() {
		return 1;
	}
	@Override
	public void onMediaKeyPrevious() {
		// Media keys always go to the music player controller functions, whichever page is
		// showing.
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
  
}
