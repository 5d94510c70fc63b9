/*
 * Controls the media server and renderer settings page. Buttons call page functions with no
 * arguments, and check boxes pass their new checked state as "true" or "false". The page pushes
 * server, renderer and per-type share states with result texts, plus the server name and SSID,
 * through setters that store them and then refresh every view. Listeners are bound and values
 * reapplied when the page animates in and after a configuration change. Media keys go to the music
 * player's page functions.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Controller for the media server and renderer settings page. Its buttons and check boxes are
 * reported to huf.DMSSettingController (a check box with its new state); the page sets the
 * states, results, shared types, server name and SSID shown, which are kept and shown again after
 * a configuration change.
 */
public class DMSSettingController implements PageController
{
	protected static final String TAG = "DMSSettingController";
	private HufHost mActivity = null;

	/**
	 * Each check box state is paired with the result text shown next to it; all start off and
	 * empty until the page sets them.
	 */
	private boolean mServerEnabled = false;
	private String mServerResult = "";
	private boolean mRendererEnabled = false;
	private String mRendererResult = "";
	private boolean mMusicShared = false, mVideoShared = false, mPhotoShared = false;
	private String mMusicResult = "", mVideoResult = "", mPhotoResult = "";
	private String mFriendlyName = "";
	private String mSSID = "";

	public DMSSettingController(HufHost activity)
	{
		Log.i(TAG,"init");
		mActivity = activity;
	}

	@Override
	public int getRootID(){ return R.id.RootDMSSetting; }
	@Override
	public View getRootView() { return mActivity.findViewById(R.id.RootDMSSetting); }
	@Override
	public int getBGDrawable() { return R.drawable.bg; }
	@Override
	public int getHeadBGDrawable() { return -1; }
	@Override
	public int getBGSamplingSize() { return 2; }
	@Override
	public void onAnimStartBegin()
	{
		Log.i(TAG,"onAnimStartBegin");
		// Listeners are bound before the first refresh so the controls respond as soon as the page
		// shows.
		initButton();
		updateUI();
	}
	@Override
	public void onAnimStartEnd() {}
	@Override
	public void onAnimLeaveBegin() {}
	@Override
	public void onAnimLeaveEnd() {}
	@Override
	public void preConfigChanged() {}
	@Override
	public void postConfigChanged()
	{
		// Rebinds listeners and reapplies the stored values to the views that findViewById returns
		// after the change.
		initButton();
		updateUI();
	}
	@Override
	public void onChangedBackground(boolean isOrientation) {}
	@Override
	public void setDomVisibility(String dom, boolean visibility) {}
	@Override
	public void onPause() {}
	@Override
	public void onResume() {}

	private void initButton()
	{
		bindButton(R.id.DMSSettingPageEnableButton, "huf.DMSSettingController.enableBtnClicked");
		bindButton(R.id.DMSSettingPageMusicButton, "huf.DMSSettingController.musicBtnClicked");
		bindButton(R.id.DMSSettingPageVideoButton, "huf.DMSSettingController.videoBtnClicked");
		bindButton(R.id.DMSSettingPagePhotoButton, "huf.DMSSettingController.photoBtnClicked");
		bindButton(R.id.DMSSettingPageFriendlyNameButton, "huf.DMSSettingController.friendlyNameBtnClicked");
		bindButton(R.id.DMSSettingPageRendererButton, "huf.DMSSettingController.rendererBtnClicked");
		bindButton(R.id.DMSSettingPageClearListButton, "huf.DMSSettingController.clearListBtnClicked");
		bindButton(R.id.NetworkInformationButton, "huf.DMSSettingController.networkInformationBtnClicked");
		bindCheckBox(R.id.checkBoxDMSSettingEnable, "huf.DMSSettingController.enableCheckBoxClicked");
		bindCheckBox(R.id.checkBoxDMSSettingMusicEnable, "huf.DMSSettingController.musicCheckBoxClicked");
		bindCheckBox(R.id.checkBoxDMSSettingVideoEnable, "huf.DMSSettingController.videoCheckBoxClicked");
		bindCheckBox(R.id.checkBoxDMSSettingPhotoEnable, "huf.DMSSettingController.photoCheckBoxClicked");
		bindCheckBox(R.id.checkBoxDMSSettingRendererEnable, "huf.DMSSettingController.rendererCheckBoxClicked");
	}

	private void bindButton(int id, final String function)
	{
		mActivity.findViewById(id).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction(function, null);
			}
		});
	}

	/**
	 * Like bindButton, but the function also receives the box's state.
	 */
	private void bindCheckBox(int id, final String function)
	{
		mActivity.findViewById(id).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A check box toggles itself before its click listener runs, so this is the new
				// state, e.g. "true" right after the box is ticked.
				String[] params = { String.valueOf(((CheckBox)v).isChecked()) };
				mActivity.CallJSFunction(function, params);
			}
		});
	}

	private void updateUI()
	{
		// Posted to the UI thread, so the setters can be called from any thread; the stored fields
		// are read when the runnable runs.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// setChecked does not fire the click listeners bound above, so refreshing a box
				// never calls the page back.
				setState(R.id.checkBoxDMSSettingEnable, mServerEnabled, R.id.textViewDMSSettingPageEnableResult, mServerResult);
				setState(R.id.checkBoxDMSSettingRendererEnable, mRendererEnabled, R.id.textViewDMSSettingPageMediaRendererResult, mRendererResult);
				setState(R.id.checkBoxDMSSettingMusicEnable, mMusicShared, R.id.textViewDMSSettingPageMusicResult, mMusicResult);
				setState(R.id.checkBoxDMSSettingVideoEnable, mVideoShared, R.id.textViewDMSSettingPageVideoResult, mVideoResult);
				setState(R.id.checkBoxDMSSettingPhotoEnable, mPhotoShared, R.id.textViewDMSSettingPagePhotoResult, mPhotoResult);
				// The shared types, name and allow list apply only while the server is on.
				mActivity.findViewById(R.id.layoutDMSSettingDetails).setVisibility(mServerEnabled ? View.VISIBLE : View.GONE);
				((TextView)mActivity.findViewById(R.id.textViewDMSSettingPageFriendlyName)).setText(mFriendlyName);
				((TextView)mActivity.findViewById(R.id.textViewNetworkInformationSSID)).setText(mSSID);
			}
		});
	}

	/**
	 * Sets one check box and its result text together; both ids must be present in the current
	 * layout.
	 */
	private void setState(int checkBoxId, boolean checked, int resultId, String result)
	{
		((CheckBox)mActivity.findViewById(checkBoxId)).setChecked(checked);
		((TextView)mActivity.findViewById(resultId)).setText(result);
	}

	/**
	 * Besides the box and result text, this state decides whether the details section is shown.
	 */
	public void setServerState(boolean enabled, String result)
	{
		mServerEnabled = enabled;
		mServerResult = result;
		updateUI();
	}

	public void setRendererState(boolean enabled, String result)
	{
		mRendererEnabled = enabled;
		mRendererResult = result;
		updateUI();
	}

	/**
	 * type is "Music", "Video" or "Photo"; any other type changes nothing.
	 */
	public void setSharedType(String type, boolean shared, String result)
	{
		// compareTo == 0 is an exact, case-sensitive match, so "music" changes nothing; a null
		// type throws a NullPointerException.
		if (type.compareTo("Music") == 0) {
			mMusicShared = shared;
			mMusicResult = result;
		} else if (type.compareTo("Video") == 0) {
			mVideoShared = shared;
			mVideoResult = result;
		} else if (type.compareTo("Photo") == 0) {
			mPhotoShared = shared;
			mPhotoResult = result;
		}
		// The page is refreshed even when the type matched nothing.
		updateUI();
	}

	/**
	 * The name is shown as given; an empty string clears the label.
	 */
	public void setFriendlyName(String name)
	{
		mFriendlyName = name;
		updateUI();
	}

	public void setSSID(String ssid)
	{
		mSSID = ssid;
		updateUI();
	}

	/**
	 * Media keys go to the music player controller even while this page is shown.
	 */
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
}
