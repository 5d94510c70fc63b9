/*
 * Controls the About page: it routes the page's buttons to page functions and shows the version,
 * trial text and activation controls. The page pushes values through the setters, which store them
 * and then refresh the views. When the page animates in, and again after a configuration change,
 * the listeners are rebound and the stored values reapplied. Media keys go to the music player's
 * page functions, whatever page is shown.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Controller for the About page. Its buttons are reported to huf.AboutController; the page sets
 * the version and the trial days shown, which are kept and shown again after a configuration
 * change.
 */
public class AboutController implements PageController
{
	protected static final String TAG = "AboutController";
	private HufHost mActivity = null;

	/**
	 * Kept here so that updateUI can show the values again whenever the views are rebound; empty
	 * until the page sets them.
	 */
	private String mVersion = "";
	private String mTrialDays = "";
	/**
	 * Starts true, so the activation button and trial text show until the page hides them.
	 */
	private boolean mActivationVisible = true;

	public AboutController(HufHost activity)
	{
		Log.i(TAG,"init");
		mActivity = activity;
	}

	@Override
	public int getRootID(){ return R.id.RootAbout; }
	@Override
	public View getRootView() { return mActivity.findViewById(R.id.RootAbout); }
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
		// Listeners are bound before the first refresh so the buttons respond as soon as the page
		// is shown.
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
		bindButton(R.id.AboutPageActivationButton, "huf.AboutController.activationBtnClicked");
		bindButton(R.id.AboutPageDMSSettingButton, "huf.AboutController.dmsSettingBtnClicked");
		bindButton(R.id.AboutPageMiracastSettingButton, "huf.AboutController.miracastSettingBtnClicked");
		bindButton(R.id.AboutPageUserGuideButton, "huf.AboutController.userGuideBtnClicked");
	}

	/**
	 * Each click calls the named page function with no arguments; binding the same view again
	 * replaces its earlier listener.
	 */
	private void bindButton(int id, final String function)
	{
		mActivity.findViewById(id).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction(function, null);
			}
		});
	}

	private void updateUI()
	{
		// Posted to the UI thread, so the setters may be called from other threads; the runnable
		// reads the fields when it runs, so it shows their latest values.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				((TextView)mActivity.findViewById(R.id.AboutPageVersionNum)).setText(mVersion);
				((TextView)mActivity.findViewById(R.id.AboutPageActivationDays)).setText(mTrialDays);
				// One flag drives both views; GONE also removes them from the layout, not just
				// from sight.
				int visibility = mActivationVisible ? View.VISIBLE : View.GONE;
				mActivity.findViewById(R.id.AboutPageActivationButton).setVisibility(visibility);
				mActivity.findViewById(R.id.AboutPageActivationDays).setVisibility(visibility);
			}
		});
	}

	/**
	 * Stores the value and refreshes the whole page, the same as every setter here.
	 */
	public void setVersion(String version)
	{
		mVersion = version;
		updateUI();
	}

	/**
	 * The trial text, e.g. the days left; hidden together with the activation button once the
	 * page says the product is activated.
	 */
	public void setTrialDays(String trialDays)
	{
		mTrialDays = trialDays;
		updateUI();
	}

	public void setActivationVisible(boolean visible)
	{
		mActivationVisible = visible;
		updateUI();
	}

	/**
	 * Media keys are forwarded to the music player controller even on this page, so playback can
	 * be controlled from here.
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
