/*
 * Hosts the application's single WebView page and bridges it to native media, UPnP, download,
 * update and system services. RegisterNativeObjects creates each plugin and exposes it to page
 * script under a fixed global name. Lifecycle, key, phone-call, configuration and activity-result
 * events go back to the page through CallJSFunction, mostly as "_on..." names handed to
 * HUFPALNATIVECALLBACK. When the app is opened to view a media file, getLaunchParams resolves that
 * file either to a media-library object id or to a single-playback JSON description, and passes
 * the result to the page. onDestroy undoes the registrations, listeners and locks that onCreate
 * and RegisterNativeObjects set up.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torletro.dmc.kernel.UPnPDMCWrapper;
import com.torletro.dmr.kernel.UPnPDMRWrapper;
import com.torletro.util.Logger;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf.IHufJS;
import com.torletro.layout.LayoutManager;
import com.torletro.network.kernel.UPnPNetworkWrapper;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.downloader.DownloadManager;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;
import com.torletro.spark.powercinema.kernel.SysUtil;
import com.torletro.spark.update.Update;
import com.torletro.util.MiscUtils;
import com.torletro.widget.CLSurfaceView;
import com.torletro.widget.DeviceFilter;
import com.torletro.widget.KeyboardManager;
import com.torletro.wonton.AndroidProfile;
import com.torletro.wonton.BroadcastMonitor;
import com.torletro.wonton.DMRController;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.PreferencesMeneger;
import com.torletro.wonton.ProductActivation;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MainPage extends HufHost
{

	/******************************
	 * Debug Tags
	 ******************************/
	protected final String DEBUG_TAG = MainPage.class.getSimpleName();

	/******************************
	 * Native Objects
	 ******************************/
	// Plug Ins
	private PhotoPlayer mPhotoPlayer = null;
	/**
	 * Created in onCreate and handed to PhotoPlayer during registration, then to the layout
	 * manager in setup, so both share one surface.
	 */
	private CLSurfaceView mSurfaceView = null;
	private AudioPlayer mAudioPlayer = null;
	/**
	 * Set by getLaunchParams when the launch file counts as video. Read in onActivityResult to
	 * send the extra _onActivityResult callback after the player returns.
	 */
	private boolean mSingleVideoPlayback = false;

	private LayoutManager mLayoutManager = null;
	
	// Downloader
	private DownloadManager mDownloadManager = null;
	
	private ProductActivation mProductActivation = null;
	
	// Other
	private PipeController mPipeController = null;
	private PipeManager mPipeManager = null;
	private PhoneStateListener mPhoneStateListener = null;
	private TelephonyManager mTelephonyManager = null;
	private BroadcastMonitor mBroadcastMonitor = null;

	// UPnP
	private UPnPDMRWrapper     mUPnPDMRWrapper     = null;
	private UPnPDMSWrapper     mUPnPDMSWrapper     = null;
	private DMRController      mDMRController      = null;
	private UPnPNetworkWrapper mUPnPNetworkWrapper = null;

	/**
	 * Held for the activity's lifetime so Wi-Fi delivers multicast traffic to the UPnP plugins. It
	 * is released only in onDestroy, and only if it is still held.
	 */
	private WifiManager.MulticastLock mMulticastLock = null;
	
	// for DeviceBrowse
	private SysUtil mSysUtil = null;
	private Update mUpdate = null;
	private DeviceBrowsePlugin mDeviceBrowsePlugin = null;
	private AndroidProfile mAndroidProfile = null;
	private PreferencesMeneger mPreferencesMeneger = null;

	/******************************
	 * Member
	 ******************************/

	// Configuration(switch) changed status
	private int mCurrKeyboard = -1;
	/**
	 * These track the last seen configuration values. They start at -1 and are filled from the
	 * real configuration in onCreate, but only on supported devices. onConfigurationChanged
	 * compares each incoming value against them.
	 */
	private int mCurrNavigationMethod = -1;
	private int mCurrUIMode = -1;
	private String mAbsFilePath = "";
	private int mCurrOrientation = -1;

	/******************************
	 * JavaScript Bridge
	 ******************************/
	@Override
	protected void RegisterNativeObjects(IHufJS javascipt_host) {
		// The base class registers its own objects first. The objects below are added to the same
		// script host.
		super.RegisterNativeObjects(javascipt_host);
	
		mAudioPlayer = new AudioPlayer(this, javascipt_host);
		javascipt_host.addJavascriptInterface(mAudioPlayer, "HUFPALAUDIOPLAYER");
		
		// If the shared directory library cannot be initialised, the CLDLException skips only the
		// device-browse plugin. mDeviceBrowsePlugin then stays null, and getLaunchParams and
		// onDestroy both check for that.
		try {
			if (!CLDirectoryLibrary.isGlobalCLDirectoryLibraryInitiated()) {
				CLDirectoryLibrary.initGlobalCLDirectoryLibrary(this.getApplicationContext(), false);
			}
			mDeviceBrowsePlugin = new DeviceBrowsePlugin(MainPage.this, javascipt_host);
			javascipt_host.addJavascriptInterface(mDeviceBrowsePlugin, "HUFPALLOCALDEVICEBROWSE");
		} catch (CLDLException e) {
			e.printStackTrace();
		}
		
		mSysUtil = new SysUtil(this, javascipt_host);
		javascipt_host.addJavascriptInterface(mSysUtil, "HUFPALSYSUTIL");
		
		// UPnP
		javascipt_host.addJavascriptInterface(new UPnPDMCWrapper(javascipt_host), "HufUPnPDMCPlugin");
		mUPnPDMRWrapper = new UPnPDMRWrapper(javascipt_host);
		javascipt_host.addJavascriptInterface(mUPnPDMRWrapper, "HufUPnPDMRPlugin");
		mUPnPDMSWrapper = new UPnPDMSWrapper(javascipt_host);
		javascipt_host.addJavascriptInterface(mUPnPDMSWrapper, "HufUPnPDMSPlugin");
		
		// mSurfaceView must already exist at this point, which is why onCreate builds it before
		// calling the base onCreate.
		mPhotoPlayer = new PhotoPlayer(this, mSurfaceView, javascipt_host);
		javascipt_host.addJavascriptInterface(mPhotoPlayer,"HUFPHOTOPLAYER");
		
		mDownloadManager = new DownloadManager(this, javascipt_host);
		javascipt_host.addJavascriptInterface(mDownloadManager, "HUFDOWNLOADMANAGER");
		
		mPipeManager = new PipeManager(javascipt_host);
		javascipt_host.addJavascriptInterface(mPipeManager, "HUFPIPEMANAGER");
		
		mUpdate = new Update(this, javascipt_host);
		javascipt_host.addJavascriptInterface(mUpdate, "HUFUPDATE");
		
		mBroadcastMonitor  = new BroadcastMonitor(this.getApplicationContext(), javascipt_host);
		javascipt_host.addJavascriptInterface(mBroadcastMonitor, "HUFBROADCASTMONITOR");
		
		mDMRController = new DMRController(javascipt_host);
		javascipt_host.addJavascriptInterface(mDMRController, "HUFPALDMRCONTROLLER");
		
		mPipeController = new PipeController();
		javascipt_host.addJavascriptInterface(mPipeController, "HUFPIPECONTROLLER");
		
		mProductActivation = new ProductActivation(this);
		javascipt_host.addJavascriptInterface(mProductActivation, "HUFPRODUCTACTIVATION");
		
		mAndroidProfile = new AndroidProfile();
		javascipt_host.addJavascriptInterface(mAndroidProfile, "HUFANDROIDPROFILE");
		
		mLayoutManager = new LayoutManager(this);
		javascipt_host.addJavascriptInterface(mLayoutManager, "HUFLAYOUTMANAGER");
		
		mUPnPNetworkWrapper = new UPnPNetworkWrapper(getApplicationContext());
		javascipt_host.addJavascriptInterface(mUPnPNetworkWrapper, "HufUPnPNetworkPlugin");
		
		// Preference
		mPreferencesMeneger = new PreferencesMeneger(this);
		javascipt_host.addJavascriptInterface(mPreferencesMeneger, "HUFPREFERENCESMENEGER");
	}
	
	/**
	 * Load the main page.
	 */
	@Override
	protected void LoadPage(WebView webview)
	{
		// Loads the packaged page from the APK assets, not from the network.
		String pagePath = "file:///android_asset/MainPage.html";

		webview.loadUrl(pagePath);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		TAG = "MainPage";
		
		// Built before super.onCreate so that PhotoPlayer and the layout manager receive a real
		// view rather than null.
		mSurfaceView = new CLSurfaceView(this);
		
		Context context = this.getApplicationContext();
		try {
			// Looks up this app's own package flags. A debuggable build turns logging on, and
			// release builds leave it at the Logger default. A lookup failure is ignored.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		    if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		        Logger.setEnabled(true);
		        com.torletro.util.Logger.setEnabled(true);
		        com.torletro.util.Logger.setEnabled(true);
		    }
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		
		// Everything below uses members that are only assigned once the base activity setup has
		// run.
		super.onCreate(savedInstanceState);
	
		mMainActivity = this;
 
		// On unsupported devices no content view, page, relay service, multicast lock or call
		// listener is set up. onDestroy tolerates this because each of those members is still
		// null.
		if (DeviceFilter.isSupportedDevice(this))
		{
			
			setContentView(R.layout.activity_main);
			
			// mLayoutManager is assigned in RegisterNativeObjects, so registration must have
			// happened before this line runs.
			mLayoutManager.setup(mPhotoPlayer, mSurfaceView);
			
			// The resource string must parse as an integer, or parseInt throws. A value of 1
			// enables hardware-key navigation through the layout manager.
			if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
				mKeyboardManager = new KeyboardManager(mLayoutManager);
			}
			
			LoadPage(mWebRuntime);
	
			RelativeLayout webviewLayout = (RelativeLayout)findViewById(R.id.webviewLayer);
			webviewLayout.addView(mWebRuntime, 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			// The launch parameters are computed only after the page starts loading. The computed
			// string is "" unless the app was opened with a view intent.
			setPageParam(getLaunchParams());
			TcpRelayUdpService.getInstance().startRelayService();
			
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
		        // Multicast lock acquisition counts as reference-counted by default on Android.
		        // The single acquire here is matched by the single release in onDestroy.
		        mMulticastLock = wifiManager.createMulticastLock("mylock");
		        if (mMulticastLock != null)
		        	mMulticastLock.acquire();
		        else
		        	Log.w(TAG, "Cannot get wifi multicast lock.");
			} else {
				Log.w(TAG, "Cannot get WifiManager.");
			}

			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneStateListener = new onPhoneStateListener();
			// Only call-state changes are delivered. onPhoneStateListener turns them into page
			// callbacks, and onDestroy unregisters with LISTEN_NONE.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			
			// Records the configuration at start, so that the first onConfigurationChanged can
			// tell which values actually changed.
			mCurrKeyboard = getResources().getConfiguration().keyboard;
			mCurrNavigationMethod = getResources().getConfiguration().navigation;
			mCurrOrientation = getResources().getConfiguration().orientation;
			mCurrUIMode = getResources().getConfiguration().uiMode;
		}
	}

	// Ignored once back has been pressed
	@Override
	protected void onPageFinished(String url) 
	{
		// After back has been pressed the page may be closing, so the base page-finished handling
		// is skipped for every later load.
		if(isBackPressed() == true)return;
		android.util.Log.d("main", "onPageFinished start");
		super.onPageFinished(url);
		android.util.Log.d("main", "onPageFinished end");
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		
		// Each plugin is torn down only if it was created. This covers unsupported devices and a
		// failed device-browse initialisation.
		if (mDeviceBrowsePlugin != null) {
			Log.d(TAG, "Uninitialize DeviceBrowsePlugin");
			mDeviceBrowsePlugin.uninitDevice(this);
		}
		
		//downloader
		if (mDownloadManager != null) {
			Log.d(TAG, "Uninitialize DownloadManager");
			mDownloadManager.uinit();			
		}
		
		//pipeManager
		if (mPipeManager != null) {
			Log.d(TAG, "Uninitialize PipeManager");
			mPipeManager.unint();
		}
		
		//BroadcastMonitor
		if (mBroadcastMonitor != null) {
			Log.d(TAG, "Uninitialize BroadcastMonitor");
			mBroadcastMonitor.uninit();
		}
		
		//SysUtil
		if (mSysUtil != null) {
			Log.d(TAG, "Uninitialize SysUtil");
			mSysUtil.uninit();
		}
		
		//UPnPDMSWrapper
		if (mUPnPDMSWrapper != null) {
			Log.d(TAG, "Uninitialize UPnPDMSWrapper");
			// The UPnP wrappers are shut down through their generic script entry point, with an
			// empty JSON argument array.
			mUPnPDMSWrapper.callNativeUPnPMethod("uninit", "[]");
		}
		
		//UPnPDMRWrapper
		if (mUPnPDMRWrapper != null) {
			Log.d(TAG, "Uninitialize UPnPDMRWrapper");
			mUPnPDMRWrapper.callNativeUPnPMethod("uninit", "[]");
		}

		//MultiCast
		if (mMulticastLock != null) {
			// release on an unheld lock throws on Android, hence the isHeld check.
			if (mMulticastLock.isHeld()) {
				Log.d(TAG, "Uninitialize MultiCast");
				mMulticastLock.release();
			}
		}
		
		if (mAudioPlayer != null) {
			Log.d(TAG, "Uninitialize AudioPlayer");
			mAudioPlayer.stop();
			mAudioPlayer.unReg();
		}

		if (mTelephonyManager != null && mPhoneStateListener != null) {
			// Stops call-state delivery so the listener no longer calls into a destroyed activity.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		TcpRelayUdpService.getInstance().stopRelayService();
		
		if (mLayoutManager != null) {
			mLayoutManager.release();
			mLayoutManager = null;
		}
		
		// Cleared last, just before the base teardown, so that plugin uninit calls above can still
		// reach the activity.
		mMainActivity = null;
		super.onDestroy();	
	}

	@Override
	public void onBackPressed()
	{
		Log.w(TAG, "onBackPressed()");
		// Back does not close the activity here. The flag is set and the page is told, and the
		// page can later call Back() to perform the real back navigation.
		setBackPressed(true);

		// doNativeCallback
		String f1 = "_onBack";
		String[] f1a = { f1 };
		CallJSFunction("HUFPALNATIVECALLBACK", f1a);
	}

	
	@Override
	public void onPause() {
		// The page is told to stop playback before the layout manager pauses and before the
		// activity actually pauses.
		CallJSFunction("huf.pal.onPlayerStopCallback", null);
		if (mLayoutManager != null) {
			mLayoutManager.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mLayoutManager != null) {
			mLayoutManager.onResume();
			// The video player's own manager replaced it; the keys come back to the pages shown here.
			if (mKeyboardManager != null)
				mKeyboardManager.setKeyboardPageControllerManager(mLayoutManager);
		}
	}
	
	public void Back()
	{
		// Invokes the platform back behaviour directly, bypassing the override above that only
		// notifies the page.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) // doCallback
	{
		String f1 = "_onMenu";
		String[] f1a = { f1 };
		CallJSFunction("HUFPALNATIVECALLBACK", f1a);
		// Returning false tells Android not to show an options menu. The menu key only produces
		// the _onMenu callback.
		return false;
	}
	
	@Override
	protected void onVolumeChanged(boolean raise) 
	{
		// doNativeCallback
		String f1 = "_onVolumeChange";
		String[] f1a = { f1 };
		CallJSFunction("HUFPALNATIVECALLBACK", f1a);
		
		// Two notifications are sent for each volume change: a generic native callback and a
		// dedicated volume callback.
		CallJSFunction("huf.pal.onVolumeChangeCallback", null);
	}

	/************************************************
	 * Process launched program like camera.
	 *******************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 100: // camera
				mSysUtil.invokeOnCameraFinishCallback();
				break;

			case 101: // video player
				// Any result other than a cancel, or a cancel with no intent data, counts as a
				// normal finish. For example RESULT_OK gives _onVideoPlayerFinish, and
				// RESULT_CANCELED with null data does too.
				if (resultCode != RESULT_CANCELED || data == null)
				{
					// doNativeCallback
					String f1  = "_onVideoPlayerFinish";
					String[] f1a = { f1 };
					CallJSFunction("HUFPALNATIVECALLBACK", f1a);
				}
				else
				{
					// Only a cancel that carries data reaches here. The error callback fires only
					// when the player set the storage-unmounted extra to true, and otherwise
					// nothing is reported.
					boolean storageUnmounted = data.getBooleanExtra("IS_STORAGE_UNMOUNTED", false);
					if (storageUnmounted)
					{
						// doNativeCallback
						String f2  = "_onVideoPlayerError";
						String[] f2a = { f2 };
						CallJSFunction("HUFPALNATIVECALLBACK", f2a);
					}
				}

				// Sent in addition to the finish or error callback above, and only for launches
				// that started a single video.
				if (mSingleVideoPlayback)
				{
					String f1  = "_onActivityResult";
					String[] f1a = { f1 };
					CallJSFunction("HUFPALNATIVECALLBACK", f1a);
				}
				break;
			case 102: // wifi settings
				mSysUtil.onWifiSettingsResult(requestCode, resultCode, data);
				break;
			case 104: // miracast settings
				mSysUtil.onMiracastSettingsResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.w(TAG, "onConfigurationChanged " + newConfig.toString());
		super.onConfigurationChanged(newConfig);
		
		// Keyboard, navigation and UI-mode changes only refresh the tracked values. No layout is
		// rebuilt for them.
		if (newConfig.keyboard != mCurrKeyboard
			|| newConfig.navigation != mCurrNavigationMethod
			|| newConfig.uiMode != mCurrUIMode) {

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
		}
		
		// Only a real orientation change rebuilds the layout. A repeated notification with the
		// same orientation is ignored.
		if (newConfig.orientation == mCurrOrientation) {
			Log.d(TAG, "onConfigurationChanged: orientation is same.");
		} else {
			mCurrOrientation = newConfig.orientation;
			
			RelativeLayout webviewLayout = (RelativeLayout)findViewById(R.id.webviewLayer);
			if (webviewLayout == null) {
				return;
			}
			// A view can have only one parent, so the shared WebView must be detached from the old
			// container before the new layout is inflated and it is re-added.
			webviewLayout.removeView(mWebRuntime);

			// The layout manager is bracketed around setContentView so it can detach from the old
			// views and attach to the newly inflated ones.
			mLayoutManager.preConfigChanged();
			setContentView(R.layout.activity_main);
			mLayoutManager.postConfigChanged();
			
			RelativeLayout newWebviewLayout = (RelativeLayout)findViewById(R.id.webviewLayer);
			newWebviewLayout.addView(mWebRuntime, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			// Without this check, a page that has not finished loading would be sent callbacks it
			// cannot handle yet. The layout is rebuilt either way.
			if(mPageFinished) { //If Page is ready, will call the following callback
				String f1 = "_onOrientationChanged";
				String param = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
				String[] f1a = { f1, param};
				CallJSFunction("HUFPALNATIVECALLBACK", f1a);
				
				// Reports the display size after rotation. For example, a 1080x1920 portrait
				// screen becomes width 1920 and height 1080 in landscape.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				String f2 = "_onSizeChanged";
				String f2a[] = {f2, String.valueOf(width), String.valueOf(height)};
				CallJSFunction("HUFPALNATIVECALLBACK", f2a);
			}
		}
	}
	
	private String getLaunchParams() {
		Intent intent = getIntent(); 
		// The MIME type is resolved from the intent's explicit type or its data URI. If it is
		// null, no launch parameters are produced.
		String type = intent.resolveType(this);

		String params = "";
		
		String objectId = "";
		
		// Returns "" for ordinary launches, for view launches with no resolvable type, and for
		// view launches with no data URI.
		if (isViewIntent() && type != null) {
			Uri uri =  intent.getData();
			if (uri == null) {
				return params;
			}else{
				// The incoming uri may be a content:// or a file:// uri;
				// resolve it to a file path first
				String newFilePath = MiscUtils.getFilePathByUri(this, uri);
				Log.w(TAG, "getLaunchParams: type:[" + type + "] mediaUri:[" + uri 
				+ "] newFilePath:[" + newFilePath + "]");
				
				// From here on the URI is the resolved path parsed again. A plain path parses with
				// no scheme, so scheme checks further down depend on what getFilePathByUri
				// returns.
				uri = Uri.parse(newFilePath);
				// The page plays a video it was sent on its own; the player's return ends MainPage.
				mSingleVideoPlayback = isVideoType(type);
				objectId = getObjectId(uri, type);
				Log.w(TAG, "getLaunchParams: objectId:[" + objectId + "]");
				// When the file is known to the media library and the browse plugin exists, the
				// page receives a full browse item. Otherwise it receives a minimal
				// single-playback description.
				if (objectId == null || objectId.equals("") || mDeviceBrowsePlugin == null) {
					params = getSinglePlaybackResult(uri, type);
				} else {
					params = mDeviceBrowsePlugin.getMediaItem(objectId, mAbsFilePath, type).safeToJSON("BROWSE_OK");
				}
			}
		}
		
		return params;
	}
	
	private String getSinglePlaybackResult(Uri uri, String mimeType) {

		String mediaResourceUri = "";
		
		if (uri.getScheme().equals("file")) {
			mediaResourceUri = uri.getPath();
		}else {
			mediaResourceUri = uri.toString();
		}
		
		StringBuilder sb = new StringBuilder();

		// Builds the JSON by hand. JSONObject.quote escapes the resource and MIME strings, so
		// quotes or backslashes in a path stay valid JSON.
		sb.append("{\r\n").
				append("\t\t\"").append("mediaResource").append("\" : ").
						append(JSONObject.quote(mediaResourceUri)).append(",\r\n").
				append("\t\t\"").append("singlePlayback").append("\" : ").
						append(true).append(",\r\n").
				append("\t\t\"").append("mimeType").append("\" : ").
						append(JSONObject.quote(mimeType)).append(",\r\n");
		
		// At most one itemType line is added. The first matching category wins, in the order
		// audio, video, image.
		if ( isAudioType(mimeType) ) {
			sb.append("\t\t\"").append("itemType").append("\" : ").
			append("\"object.item.audioItem\"").append("\r\n");
		} else if ( isVideoType(mimeType) ) {
			sb.append("\t\t\"").append("itemType").append("\" : ").
			append("\"object.item.videoItem\"").append("\r\n");
		} else if ( isImageType(mimeType) ) {
			sb.append("\t\t\"").append("itemType").append("\" : ").
			append("\"object.item.imageItem\"").append("\r\n");
		}
		
		sb.append("}\r\n");
		 
		return sb.toString();
	}
	
	private boolean isViewIntent () {
		String action = getIntent().getAction();
		// Accepts the standard view action and one gallery-specific review action. Any other
		// action, including null, gives false.
		return ("com.cooliris.media.action.REVIEW".equals(action) ||
				Intent.ACTION_VIEW.equals(action));
	}
	
	private boolean isAudioType( String type ) {
		return MiscUtils.isSupportedMedia(type, "audio");
	}
	
	private boolean isImageType ( String type ) {
		return MiscUtils.isSupportedMedia(type, "image");
	}
	
	private boolean isVideoType( String type ) {
		return MiscUtils.isSupportedMedia(type, "video");
	}
	
	private String getObjectId(Uri mediaUri, String type) {
		Log.e(TAG, "getObjectId: " + mediaUri + " " + type);
        
        Uri queryUri = null;
        String queryWhere = null;
        String[] queryArgments = null;
        
        boolean isImageType = isImageType(type);
        boolean isVideoType = isVideoType(type);
        boolean isAudioType = isAudioType(type);
        
        // A file URI is matched against the media store by canonical path, using the store
        // matching its media type. Any other URI is queried as given, with no selection.
        if (mediaUri.getScheme().equals("file")) {
        	mAbsFilePath = mediaUri.getPath();
        	try {
				// Canonicalising resolves symbolic links and ".." segments so the path can match
				// the form stored in the _data column. If that fails, the launch falls back to
				// single playback.
				mAbsFilePath = new File(mAbsFilePath).getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
        	// Without wildcards, LIKE acts as an equality test on the stored file path.
        	queryWhere = "_data like ?";
        	queryArgments = new String[]{ mAbsFilePath };
        	if (isImageType) {
        		queryUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        	} else if (isVideoType) {
        		queryUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        	} else if (isAudioType) {
        		queryUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        	} else {
        		Log.e(TAG, "set queryUri: Type recognizing fail! Switch to normal launch...");
        		return "";
        	}
        } else {
        	// A content URI already identifies one row, so it is queried directly.
        	queryUri = mediaUri;
        }
        
        String[] queryPrjs = null;
        // Audio rows are looked up without bucket columns, because the audio object id is built
        // from the row id alone.
        if (isAudioType) {
            queryPrjs = new String[] { android.provider.MediaStore.MediaColumns._ID, android.provider.MediaStore.MediaColumns.DATA };
        } else {
        	queryPrjs = new String[] { android.provider.MediaStore.MediaColumns._ID, android.provider.MediaStore.MediaColumns.DATA, 
        			android.provider.MediaStore.MediaColumns.BUCKET_ID, android.provider.MediaStore.MediaColumns.BUCKET_DISPLAY_NAME };
        }

        Cursor c = null;
        try {
        	c = getContentResolver().query(queryUri, queryPrjs, queryWhere, queryArgments, null);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // A failed query or no matching row gives "", which makes getLaunchParams use the
        // single-playback result.
        if (c == null) {
        	return "";
        } else if (c.getCount() == 0) {
        	c.close();
            return "";
        }
        
        String idColName = "_id";
        String bucketIdColName = "bucket_id";
        
        int idColumnIdx = 0;
        int bucketIdColumnIdx = 0;

        if (isAudioType) {
        	// getColumnIndexOrThrow throws if the provider did not return the requested column.
        	idColumnIdx = c.getColumnIndexOrThrow(idColName);
        } else {
        	idColumnIdx = c.getColumnIndexOrThrow(idColName);
        	bucketIdColumnIdx = c.getColumnIndexOrThrow(bucketIdColName);
        }

        // When several rows match, only the first one is used.
        c.moveToFirst();
        Long media_id = c.getLong(idColumnIdx);
        // A non-positive row id is treated as not found.
        if (media_id <= 0) {
        	Log.e(TAG, "getObjectId media_id: " + c.getLong(idColumnIdx));
        	c.close();
        	return "";
        }
    
    	String objectIdPrefix = null;
    	if (isImageType) {
    		objectIdPrefix = "id_medialibrary_image_localmedia"; 
    	} else if (isVideoType) {
    		objectIdPrefix = "id_medialibrary_video_localmedia"; 
    	} else if (isAudioType) {
    		objectIdPrefix = "id_medialibrary_music_localmedia_one";
    	} else {
    		Log.e(TAG, "set mediaIdPrefix: Type recognizing fail! Switch to normal launch...");
    		return "";
    	}
        
        // Audio ids are prefix_rowId. Image and video ids are prefix_bucketId_rowId. For example,
        // video row 42 in bucket 123 gives id_medialibrary_video_localmedia_123_42.
        String objectId = null;
        if (isAudioType) {
    		objectId = objectIdPrefix + "_" + String.valueOf(c.getLong(idColumnIdx));
        } else {
        	String bucketId = c.getString(bucketIdColumnIdx);
        	String parentId = objectIdPrefix + "_" + bucketId;
        	objectId = parentId + "_" + String.valueOf(c.getLong(idColumnIdx));
        }
        c.close();
        return objectId;
    }
	
	public void forceReload() {
		if (mBroadcastMonitor != null) {
			Log.d(TAG, "forceReload request!");
			// Makes the page react as if a media scan had just finished, so it reloads its media
			// lists. This does nothing if the monitor was never created.
			mBroadcastMonitor.callbackJSReceiver(Intent.ACTION_MEDIA_SCANNER_FINISHED, null);
		}
	}
	
	public class onPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.v(TAG, "onCallStateChanged(): ");
			String[] javaScriptParam;
			// Each call state maps to one string argument for the same page callback. Any other
			// state value sends nothing.
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.v(TAG, "CALL_STATE_IDLE(): ");
				javaScriptParam = new String[] { "idle" };
				CallJSFunction("huf.pal.onCallStateChangeCallback", javaScriptParam);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.v(TAG, "CALL_STATE_RINGING(): ");
				javaScriptParam = new String[] { "ringing" };
				CallJSFunction("huf.pal.onCallStateChangeCallback", javaScriptParam);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.v(TAG, "CALL_STATE_OFFHOOK(): ");
				javaScriptParam = new String[] { "offHook" };
				CallJSFunction("huf.pal.onCallStateChangeCallback", javaScriptParam);
				break;
			}

			// The base listener is called after the page has been notified.
			super.onCallStateChanged(state, incomingNumber);
		}
	}

}
