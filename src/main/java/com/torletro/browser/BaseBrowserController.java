package com.torletro.browser;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.PageController;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.TopBar;

/**
 * Parent of the pages with a top bar. It owns the page's TopBar (bound to the page root on every
 * start and after a configuration change, with the spec of getTopBarSpec) and its BottomBar, and
 * gives the page script their calls. While a bar popup is open, viewBlockRootBrowser covers the
 * page.
 */
public abstract class BaseBrowserController implements PageController {
	protected String TAG = "BaseBrowserController";
	protected HufHost mActivity = null;
	protected TopBar mTopBar = null;
	protected BottomBar mBottomBar = null;
	private boolean mShowBottomBar = false;

	public BaseBrowserController(HufHost activity) {
		mActivity = activity;
		mTopBar = new TopBar(activity);
		mTopBar.setListener(new TopBar.OnTopBarListener() {
			public void OnPreShowPopUp() {
				setBlockView(true);
			}

			public void OnDismissPopUp() {
				setBlockView(false);
			}
		});
		mBottomBar = new BottomBar(activity);
		mBottomBar.setListener(new BottomBar.OnBottomBarListener() {
			public void OnPreShowPopUp() {
				setBlockView(true);
			}

			public void OnDismissPopUp() {
				setBlockView(false);
			}
		});
	}

	public abstract TopBar.TopBarSpec getTopBarSpec();

	private void setBlockView(boolean block) {
		View root = getRootView();
		View blockView = (root != null) ? root.findViewById(R.id.viewBlockRootBrowser) : null;
		if (blockView != null) {
			blockView.setVisibility(block ? View.VISIBLE : View.GONE);
		}
	}

	private void bindTopBar() {
		View root = getRootView();
		if (root != null) {
			mTopBar.setSpec(getTopBarSpec());
			mTopBar.setRootView(root);
		}
	}

	/**
	 * Shows the page's camera button with the given image and click listener; -1 hides it.
	 */
	protected void setCamera(int drawableRes, View.OnClickListener listener) {
		ImageButton camera = (ImageButton) getRootView().findViewById(R.id.imageButtonCamera);
		if (camera != null) {
			if (drawableRes == -1) {
				camera.setOnClickListener(null);
				camera.setVisibility(View.GONE);
			} else {
				camera.setImageResource(drawableRes);
				camera.setOnClickListener(listener);
				camera.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the module of the current spec (its name and icon) on the top bar.
	 */
	protected void initModule() {
		mTopBar.setSpec(getTopBarSpec());
		mTopBar.setModule();
	}

	@Override
	public void onAnimStartBegin() {
		Log.i(TAG, "onAnimStartBegin");
		bindTopBar();
		setBlockView(false);
	}

	@Override
	public void onAnimStartEnd() {
	}

	@Override
	public void onAnimLeaveBegin() {
		mTopBar.closeAllPopup();
		mBottomBar.showHideBottomListPopup(getRootView(), false);
	}

	@Override
	public void onAnimLeaveEnd() {
		mTopBar.closeAllPopup();
	}

	@Override
	public void preConfigChanged() {
		mTopBar.closeAllPopup();
		mBottomBar.showHideBottomListPopup(getRootView(), false);
	}

	@Override
	public void postConfigChanged() {
		bindTopBar();
		if (mShowBottomBar) {
			mBottomBar.showHideBottomBar(true, getRootView(), getTopBarSpec().jsController);
		}
	}

	@Override
	public void setDomVisibility(final String domName, final boolean isVisible) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			int id = mTopBar.getViewIdByString(domName);
			View view = (id != -1) ? getRootView().findViewById(id) : null;
			if (view != null) {
				view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		}});
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onChangedBackground(boolean isOrientation) {
	}

	/**
	 * API - setTitle(html: Str)
	 */
	public void setTitle(final String title) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mTopBar.setTitle(title);
		}});
	}

	/**
	 * API - resetTopBar(): Local selection, the first view-by of the spec.
	 */
	public void resetTopBar() {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mTopBar.reset();
		}});
	}

	/**
	 * API - showHideBottomBar(show: Str); clicks go to this page's script controller.
	 */
	public void showHideBottomBar(final String show) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mShowBottomBar = Boolean.parseBoolean(show);
			mBottomBar.showHideBottomBar(mShowBottomBar, getRootView(), getTopBarSpec().jsController);
		}});
	}

	/**
	 * API - setBottomBarStyle(style: "BottomBarDMS" | "BottomBarPlaylist" | "BottomBarPlaylistMulti" | other)
	 */
	public void setBottomBarStyle(final String style) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mBottomBar.setBottomBarStyle(style);
		}});
	}

	/**
	 * API - setBottomListDataProvider(list: JSON array Str)
	 */
	public void setBottomListDataProvider(final String list) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mBottomBar.setBottomListDataProvider(list);
		}});
	}

	/**
	 * API - showHideBottomListPopup(show: Str): the list opens above the last clicked bar button.
	 */
	public void showHideBottomListPopup(final String show) {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			mBottomBar.showHideBottomListPopup(getRootView(), Boolean.parseBoolean(show));
		}});
	}
}
