/*
 * Wraps the android list found inside a parent layout and feeds it rows through a ListViewAdapter.
 * Rows arrive one at a time through addData, and the view counts them. When a call marks the end,
 * it tells the adapter whether the count matched the declared total, reapplies any remembered
 * playing index and forces a refresh. Configuration changes need preConfigChanged to detach the
 * list before postConfigChanged reattaches it under the new layout's scroll parent.
 */
package com.torletro.browser;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.powerdvd.HPP130219_01.R;

public class ListView implements ContentBrowserView {
	private final static String TAG = "ListView";
	
	private final Activity mActivity;
	private final ViewGroup mRootView;
	private ListViewAdapter mAdapter = null;
	private ViewGroup mParentView = null;
	private boolean mIsReady = false;
	/**
	 * -1 means nothing is playing; leave resets it to -1, and addData only reapplies it when it is
	 * not -1.
	 */
	private int mPlayingIndex = -1;
	/**
	 * Counts rows added since the last resetData or reload; it is compared with totalDataLength
	 * once the final row arrives.
	 */
	private int addedCount = 0;
	private int totalDataLength = 0;
	private CLGLGridView.Mode mCurrMode = CLGLGridView.Mode.Normal;
	private android.widget.ListView mListView = null;

	public ListView(Activity activity, ViewGroup parentView) {
		Log.d(TAG, "ListView()");

		mActivity = activity;
		mParentView = parentView;
		mRootView = (ViewGroup)mParentView.findViewById(ID_LAYOUT_ROOT);
		mListView = (android.widget.ListView)mParentView.findViewById(R.id.music_listView);
		mListView.setFocusable(false);
		mAdapter = new ListViewAdapter(mActivity, mListView);
	}

	public void setOnPlaying(int index, String album) {
		mPlayingIndex = index;

		// Before loading ends, only the field is stored; addData applies the index when the last
		// row comes in.
		if (mIsReady) {
			mAdapter.setOnPlaying(index, false);
			mAdapter.forceNotify();
		}
	}

	public void setOnPlayingWithoutNotify(int index, String album) {
		Log.d(TAG, "setOnPlayingWithoutNotify");
		mPlayingIndex = index;

		if (mIsReady) {
			mAdapter.setOnPlaying(index, true);
		}
	}
	
	// Show artwork titles in the list rows when the album header is not visible.
	private void checkArtworkTitle() {
		View headerAlbum = mParentView.findViewById(ID_VIEW_HEADER_ALBUM);
		// Titles show only when the header is hidden: for example, a VISIBLE header gives newVis
		// INVISIBLE, so toggleArtworkTitle receives false.
		int newVis = (headerAlbum.getVisibility() == View.VISIBLE) ? 
				View.INVISIBLE: View.VISIBLE;
		mAdapter.toggleArtworkTitle(newVis == View.VISIBLE);
	}
	
	@Override
	public void setParentView(ViewGroup parent) {
		mParentView = parent;
	}

	@Override
	public View getView() {
		return mRootView;
	}

	@Override
	public void toggleView(boolean show) {
		if (mRootView != null) {
			Log.i(TAG, "toggleView: " + show);
			mRootView.setVisibility((show) ? View.VISIBLE : View.GONE);
			// Both the root and the parent are toggled, and hiding also clears the adapter's data.
			mParentView.setVisibility((show) ? View.VISIBLE : View.GONE);
			if (show == false) {
				mAdapter.resetData(true);
			}
		}
	}

	@Override
	public void setType(String type) {
	}

	@Override
	public void setMode(CLGLGridView.Mode edit) {
		Log.i(TAG, "setMode " + edit);
		mCurrMode = edit;
		mAdapter.toggleCheckbox(mCurrMode == CLGLGridView.Mode.Edit);
	}

	@Override
	public void setCheckedData(int index, boolean ischecked) {
		mAdapter.setCheckedData(index, ischecked);
	}

	@Override
	public void resetData() {
		Log.i(TAG, "resetData");
		addedCount = 0;
		mAdapter.resetData(true);
	}

	@Override
	public void setOnClickListener(onClickListener listener) {
		Log.i(TAG, "setOnClickListener");
		mAdapter.setOnClickListener(listener);
	}
	
	@Override
	public void setTotalDataLength(int total) {
		totalDataLength = total;
	}

	@Override
	public void addData(boolean isEnd, String title, String album,
			String artist, String albumArt, String type, int state,
			String filepath, String duration, String size, String childCount,
			String addedDate, String modifiedDate, String takenDate, String orientation) {
		Log.i(TAG, "addData " + isEnd + " " + title + " " + album + " " + artist
				+ " " + albumArt + " " + childCount);
		mAdapter.addData(new ListViewData(title, album, artist, albumArt));
		// Readiness follows the latest isEnd flag, so intermediate rows leave it false and skip
		// the refresh below.
		mIsReady = isEnd;

		++addedCount;
		if (mIsReady) {
			// Example: with a total of 20, an isEnd on the 20th row gives setAddDone(true), while
			// an isEnd on the 15th row gives setAddDone(false).
			if (addedCount == totalDataLength) {
				mAdapter.setAddDone(true);
			} else {
				mAdapter.setAddDone(false);
			}
			Log.d(TAG, "setNoUpdateAlbumArt addedCount=" + addedCount + " totalDataLength=" + totalDataLength);
			if (mPlayingIndex != -1) {
				mAdapter.setOnPlaying(mPlayingIndex, true);
			}
			mAdapter.forceNotify();
		}
	}

	@Override
	public void replaceData(int index, String thumbnailPath, String album, String title, String artist) {
		// Null or empty thumbnail paths are ignored, and the index and title are not passed to the
		// adapter.
		if (thumbnailPath != null && thumbnailPath.length() > 0) {
			mAdapter.replaceAlbumArt(thumbnailPath, album, false, artist);
		}
	}
	
	@Override
	public void start() {
		Log.i(TAG, "start");
		mAdapter.init();
		checkArtworkTitle();
	}
	
	@Override
	public void leave() {
		Log.i(TAG, "leave");
		mPlayingIndex = -1;
		mAdapter.uninit();
	}
	
	@Override
	public void preConfigChanged() {
		Log.i(TAG, "preConfigChanged");
		// A view can have only one parent, so the list must be removed here before
		// postConfigChanged adds it to the new scroll parent.
		ViewGroup listViewParent = (ViewGroup)mListView.getParent();
		listViewParent.removeView(mListView);
	}

	@Override
	public void postConfigChanged() {
		Log.i(TAG, "postConfigChanged");
		
		ViewGroup scrollViewParent = (ViewGroup)mParentView.findViewById(ID_LAYOUT_SCROLL_PARENT);
		// Clears whatever the new layout put in the scroll parent before adding the retained list,
		// then re-evaluates title visibility against the new header.
		scrollViewParent.removeAllViews();
		scrollViewParent.addView(mListView);
		checkArtworkTitle();
	}
	
	@Override
	public boolean isCheckedData(int index) {
		return mAdapter.isCheckedData(index);
	}

	@Override
	public boolean isReady() {
		return mIsReady;
	}

	@Override
	public void reload(int totalSize, boolean noReload) {
		Log.i(TAG, "reload " + addedCount);
		// Only the row counter is reset here; unlike resetData, the adapter's rows are left in
		// place.
		addedCount = 0;
	}
	
	@Override
	public void setCaptionType(CaptionType type) {
	}

	@Override
	public void setHighlightState(boolean set) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
	
	private static final int ID_LAYOUT_ROOT = R.id.musicListViewRoot;
	private static final int ID_LAYOUT_SCROLL_PARENT = R.id.musicListViewScrollViewParent;
	private static final int ID_VIEW_HEADER_ALBUM = R.id.musicListViewHeaderAlbum;
}
