/*
 * Drives a media browser page whose items are pushed in by script code, showing them either in a
 * GL grid or in one of two list implementations that share the ContentBrowserView interface. The
 * script-facing methods each post their work to the UI thread and, for most of them, do nothing
 * until onAnimStartBegin has built a view and published it in mCurrBrowserView. A text overlay
 * covers the browser while the page animates in or out and while a status message is pinned. A
 * background waiter removes the overlay once the current view reports ready. Taps, preload
 * requests and list rows flow back to the script controller named by the top bar spec.
 */
package com.torletro.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapEx;
import com.torletro.util.BitmapUtil;
import com.torletro.widget.CLBitmapManager;

import java.util.Locale;

abstract public class ContentBrowserController  extends BaseBrowserController {

	protected final static String JS_BROWSERTYPE_GRID = "grid";
	protected final static String JS_BROWSERTYPE_LIST = "list";

	private final static int ID_BROWSER_GRIDVIEW = R.id.browserGridView;
	private final static int ID_BROWSER_LISTVIEW = R.id.browserListView;
	private final static int ID_BROWSER_TEXTVIEW = R.id.browserTextView;
	private final static int ID_BROWSER_TEXTVIEWROOT = R.id.browserTextViewRoot;
	private final static int ID_BROWSER_TEXTVIEWBODY = R.id.browserTextViewBodyBG;
	private final static int ID_BROWSER_TEXTVIEWHEAD = R.id.browserTextViewHeadBG;
	private final static int ID_BROWSER_TEXTVIEWLAYOUT = R.id.browserTextViewLayout;

	protected enum BrowserType {
		Grid, List,
	}

	/**
	 * Survives leave and re-entry, so onAnimStartBegin rebuilds whichever type was chosen last,
	 * with Grid on the first entry.
	 */
	protected BrowserType mBrowserType = BrowserType.Grid;
	/**
	 * Bitmaps currently held from LayoutManager; each is released just before it is replaced, and
	 * mBG is also released on leave.
	 */
	protected BitmapEx mBG = null;
	protected BitmapEx mHeadBG = null;
	/**
	 * Only substring tests read this: "music" picks the list implementation and "dms" suppresses
	 * forceReload, so the empty default matches neither.
	 */
	protected String mCurrContentType = "";
	/**
	 * While true, the UI step queued by showContentBrowserView does nothing, so a message set
	 * through showTextView stays over the browser.
	 */
	private boolean mAlwaysShowText = false;
	private ContentBrowserView mCurrBrowserView = null;
	/**
	 * Guards mCurrBrowserView between the UI thread, which assigns it, and the waiter thread in
	 * showContentBrowserView, which reads it.
	 */
	private Object mCurrBrowserViewLock = new Object();
	private CLGLGridView mGridView = null;
	private ContentBrowserView mListView = null;
	private TextView mTextView = null;
	/**
	 * Shared with the waiter thread: it is false while a wait is pending, and setting it true ends
	 * the wait even if the view is not ready.
	 */
	private boolean mBrowseDone = true;
	/**
	 * Last edit mode requested by script, held as a grid mode value even when the list is shown.
	 */
	private CLGLGridView.Mode mCurrMode = CLGLGridView.Mode.Normal;

	public ContentBrowserController(HufHost activity) {
		super(activity);
	}
	
	/**
	 * A content type containing "music" selects ListView; anything else selects CLListView with
	 * row callbacks. The type comes from the last setType call, and a new instance replaces the
	 * previous one (which leaves) on every call.
	 */
	private void initListView() {
		// If the list container is absent from the root view, nothing is built and mListView keeps
		// its previous value.
		Log.i(this.TAG, "initListView");
		ViewGroup layoutlistview = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
		if (layoutlistview != null) {
			if (mListView != null)
				mListView.leave();
			if (mCurrContentType.contains("music")) {
				mListView = new com.torletro.browser.ListView(this.mActivity, layoutlistview);
			} else {
				mListView = new CLListView(this.mActivity, layoutlistview, R.id.cllistView,
						R.id.cllistViewRoot, R.id.cllistViewScrollViewParent);
				((CLListView)mListView).setOnGetViewListener(new OnListViewListener());
			}
		}
	}
	
	/**
	 * The grid is built once and reused; only initBrowserView and onAnimLeaveEnd drop it, so a
	 * repeated Grid request keeps the same instance.
	 */
	private void initGridView() {
		if (mGridView == null) {
			Log.i(this.TAG, "initGridView ");

			mGridView = new CLGLGridView(mActivity, this.getRootView().findViewById(R.id.browserGridView), new OnGridViewListener());

		}
	}

	/**
	 * Runs only while a grid exists, so list mode never touches the page backgrounds here.
	 */
	protected void resetGridBackground() {
		if (mGridView != null) {
			Log.i(this.TAG, "resetGridBackground");
			// A drawable id of -1 means none: the body background is applied only when one is
			// given, and the head stays GONE unless its own id is also set.
			if(this.getBGDrawable() != -1){
				LinearLayout Headlout = (LinearLayout) this.getRootView().findViewById(R.id.PageHeadBG);
				LinearLayout Bodylout = (LinearLayout) this.getRootView().findViewById(R.id.PageBodyBG);
				Headlout.setVisibility(View.GONE);
				if(this.getHeadBGDrawable() != -1){
					Headlout.setBackgroundDrawable(mActivity.getResources().getDrawable(this.getHeadBGDrawable()));
					Headlout.setVisibility(View.VISIBLE);
				}
				Bodylout.setBackgroundDrawable(mActivity.getResources().getDrawable(this.getBGDrawable()));
			}

			mGridView.setBackground(LayoutManager.getCurrBG());
			// Heights are refreshed after each background change because the grid offsets its
			// content by the bar heights.
			resetGridHeight();
		}
	}

	protected void resetGridHeight() {
		if (mGridView != null) {
			Log.i(this.TAG, "resetGridHeight");
			int top = 0;
			// The top offset is the sum of the two optional top bars. For example, bars of 48 and
			// 40 px with a 56 px bottom bar give setTopBottomHeight(88, 56). A missing bar, or one
			// not yet laid out, counts as 0.
			top += this.getRootView().findViewById(R.id.gl_topbar_view) != null ? this.getRootView().findViewById(R.id.gl_topbar_view).getHeight() : 0; 
			top += this.getRootView().findViewById(R.id.gl_topbar2_view) != null ? this.getRootView().findViewById(R.id.gl_topbar2_view).getHeight() : 0;
			int bottom = this.getRootView().findViewById(R.id.gl_bottombar_view) != null ? this.getRootView().findViewById(R.id.gl_bottombar_view).getHeight() : 0;
			mGridView.setTopBottomHeight(top, bottom);
		}
	}

	/**
	 * Tears down the view of the other type, builds the requested one, and then wires it up. It is
	 * run on every entry and on every setBrowserType call, even when the type does not change.
	 */
	private void initBrowserView(BrowserType type) {
		mBrowserType = type;
		if (type == BrowserType.List) {
			if (mGridView != null) {
				mGridView.leave();
				mGridView = null;
			}
			this.initListView();
			mTopBar.setViewByListGrid(true);
		} else {
			if (mListView != null) {
				mListView.leave();
				mListView = null;
			}
			this.initGridView();
			mTopBar.setViewByListGrid(false);
		}

		// Published under the lock so that a waiter thread never sees a half-switched reference.
		synchronized (mCurrBrowserViewLock) {
			mCurrBrowserView = (type == BrowserType.Grid) ? mGridView : mListView;
		}

		// Order matters: the tap listener and layout visibility are set before the backgrounds and
		// heights, and start() comes last, once the view is fully configured.
		mCurrBrowserView.setHighlightState(mActivity.getHufPalCore().needsBrowseHighlight());
		setListener();
		switchBrowserView();
		resetGridBackground();
		mCurrBrowserView.start();
	}

	/**
	 * Listeners are cleared on both views and then installed only on the current one, so a hidden
	 * view cannot report taps.
	 */
	private void setListener() {
		if (mListView != null) {
			mListView.setOnClickListener(null);
		}

		if (mGridView != null) {
			mGridView.setOnClickListener(null);
		}

		if (mCurrBrowserView != null) {
			mCurrBrowserView.setOnClickListener(new ContentBrowserViewClickListener());
		}
	}

	/**
	 * Shows the overlay root with empty text, which hides the browser while it is being built or
	 * torn down.
	 */
	private void blockBrowserView() {
		Log.i(this.TAG, "blockBrowserView");
		TextView txtview = (TextView)(this.getRootView().findViewById(ID_BROWSER_TEXTVIEW));
		txtview.setText("");
		this.getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.VISIBLE);
	}

	private void unblockBrowserView() {
		Log.i(this.TAG, "unblockBrowserView");
		this.getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.GONE);
	}

	/**
	 * Polls from a new thread until the current view is ready, or until mBrowseDone is set
	 * elsewhere, and then hides the overlay on the UI thread. The wait ends early if the view is
	 * cleared.
	 */
	private void showContentBrowserView() {
		if (mCurrBrowserView != null) {
			Thread t = new Thread(new Runnable() { public void run() { 
				// Marks a wait as pending. setTextView can end it by setting this flag back to
				// true.
				mBrowseDone = false;
				while (true) {
					synchronized (mCurrBrowserViewLock) {
						if (mCurrBrowserView == null)
							break;
						if (mCurrBrowserView.isReady()) {
							mBrowseDone = true;
						} else {
							// While the view is not ready and no one has set mBrowseDone, the loop
							// re-checks at once without sleeping.
							if (mBrowseDone == false)
								continue;
						}
					}
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							// Re-checked on the UI thread, because showTextView may have pinned a
							// message or leave may have cleared the view since the poll ended.
							if (!mAlwaysShowText) {
								if (mCurrBrowserView != null) {
									Log.i(TAG, "showContentBrowserView");
									mCurrBrowserView.toggleView(true);
									unblockBrowserView();
								}
							}
						}
					});
					break;
				}
			}});
			t.start();
		}
	}

	/**
	 * Visibility follows mBrowserType, not which view objects exist, so it must run after
	 * mBrowserType is assigned.
	 */
	private void switchBrowserView() {
		View listlayout = this.getRootView().findViewById(R.id.browserListView);
		View gridlayout = this.getRootView().findViewById(R.id.browserGridView);

		boolean showList = (mBrowserType == BrowserType.List);
		Log.i(this.TAG, "switchBrowserView: showList: " + showList);
		if (listlayout != null) {
			listlayout.setVisibility(showList ? View.VISIBLE : View.GONE);
		}
		if (gridlayout != null) {
			gridlayout.setVisibility(showList ? View.GONE : View.VISIBLE);
		}
	}

	private void setTextView(String type, String tailText) {
		// Keys are matched exactly and case-sensitively. An unknown key leaves the previous text
		// on screen.
		if (type.compareTo("there_are_no_media_items") == 0) {
			mTextView.setText(R.string.There_are_no_media_items);
			// show UI first
			mBrowseDone = true;			
		} else if (type.compareTo("Preparing_media_files") == 0) {
			// tailText is appended directly after the localized text with no separator, so any
			// spacing must come from the caller.
			if (tailText != null)
				mTextView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
			else
				mTextView.setText(R.string.Preparing_media_files);
			
		} else if (type.compareTo("Discovering_DMS") == 0) {
			mTextView.setText(R.string.Discovering_DMS);
		} else if (type.compareTo("There_are_no_playlists") == 0) {
			mTextView.setText(R.string.There_are_no_playlists);
		}
	}

	/**
	 * Swaps in LayoutManager's current background, releasing the one held before. It returns null
	 * and keeps the old one when LayoutManager has none.
	 */
	private Bitmap getBGFromLayoutManager() {
		Bitmap bitmap;
		if (LayoutManager.getCurrBG() == null)
			bitmap =  null;
		else {
			if (mBG != null)
				mBG.release();
			mBG = LayoutManager.getCurrBG();
			bitmap = mBG.get();
		}
		return bitmap;
	}

	private Bitmap getHeadBGFromLayoutManager() {
		Bitmap bitmap;
		if (LayoutManager.getCurrHeadBG() == null)
			bitmap = null;
		else {
			if (mHeadBG != null)
				mHeadBG.release();
			mHeadBG = LayoutManager.getCurrHeadBG();
			bitmap = mHeadBG.get();
		}
		return bitmap;
	}
	
	/**
	 * Applies the LayoutManager backgrounds to the overlay, with the head hidden unless a head
	 * bitmap exists. When bgonly is false, it also moves mTextView into the overlay layout.
	 */
	private void resetTextView(boolean bgonly) {
		Bitmap bg = getBGFromLayoutManager();
		if (bg != null) {
			Drawable bgdrawable = new BitmapDrawable(mActivity.getResources(), bg);
			getRootView().findViewById(ID_BROWSER_TEXTVIEWBODY).setBackgroundDrawable(bgdrawable);
			
			getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setVisibility(View.GONE);
			Bitmap head = getHeadBGFromLayoutManager();
			if(head != null){
				Drawable headdrawable = new BitmapDrawable(mActivity.getResources(), head);
				getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setBackgroundDrawable(headdrawable);
				getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setVisibility(View.VISIBLE);
			}
			else
				getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setBackgroundDrawable(null);
		}
		if (!bgonly && mTextView != null) {
			// A View can have only one parent, and addView throws if it still has one, so the text
			// view is detached first and the container is emptied before re-adding it.
			if (mTextView.getParent() != null)
				((ViewGroup)(mTextView.getParent())).removeView(mTextView);
			((ViewGroup)getRootView().findViewById(ID_BROWSER_TEXTVIEWLAYOUT)).removeAllViews();
			((ViewGroup)getRootView().findViewById(ID_BROWSER_TEXTVIEWLAYOUT)).addView(mTextView);
		}
	}

	/**
	 * API - replaceData(index: Str, thumbnailPath: Str, album: Str, title: Str, artist: Str)
	 */
	public void replaceData(final String index, final String thumbnailPath, final String album, final String title, final String artist) {
		// index must parse as a decimal int. Otherwise, Integer.parseInt throws
		// NumberFormatException on the UI thread.
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "replaceData: " + index + " " + thumbnailPath + " " + title);
				mCurrBrowserView.replaceData(Integer.parseInt(index), thumbnailPath, album, title, artist);
			}
		}});
	}

	/**
	 * API - setType(type: Str)
	 */
	public void setType(final String type) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setType: " + type);
				// Recorded only while a view exists; it decides the list implementation, and a
				// shown list of the other implementation is rebuilt for it.
				mCurrContentType = type;
				// The list is rebuilt only when the "music" test disagrees with the current list
				// class, for example a CLListView shown when "music_album" arrives.
				if (mBrowserType == BrowserType.List && (mListView instanceof com.torletro.browser.ListView) != type.contains("music"))
					initBrowserView(BrowserType.List);
				mCurrBrowserView.setType(type);
			}
		}});
	}

	/**
	 * API - setCaptionType(type: Str)
	 */
	public void setCaptionType(final String type) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setCaptionType: " + type);
				ContentBrowserView.CaptionType t = ContentBrowserView.CaptionType.Unknown;
				// Matching ignores case by upper-casing with Locale.ENGLISH, which keeps "title"
				// matching under locales with special case rules. Anything else maps to Unknown.
				if (type.toUpperCase(Locale.ENGLISH).compareTo("ARTIST") == 0)
					t = ContentBrowserView.CaptionType.Artist;
				else if (type.toUpperCase(Locale.ENGLISH).compareTo("ALBUM") == 0)
					t = ContentBrowserView.CaptionType.Album;
				else if (type.toUpperCase(Locale.ENGLISH).compareTo("TITLE") == 0)
					t = ContentBrowserView.CaptionType.Title;
				mCurrBrowserView.setCaptionType(t);
			}
		}});
	}

	/**
	 * API - showTextView(type: Str?, tailText: Str?)
	 */
	public void showTextView(final String type, final String tailText) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			Log.i(TAG, "showTextView: type:" + type + " tailText:" + tailText);
			// A null type unpins the message. In list mode the wait is restarted here; in grid
			// mode it is restarted when the grid reports OnItemCountChanged.
			if (type == null) {
				mAlwaysShowText = false;
				if (mBrowserType == BrowserType.List)
					showContentBrowserView();
			} else {
				// Pinning comes before the text and overlay change, so a wait that finishes
				// meanwhile will not hide the overlay again.
				mAlwaysShowText = true;
				setTextView(type, tailText);
				getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.VISIBLE);
				if (mCurrBrowserView != null) {
					mCurrBrowserView.toggleView(false);
				}
			}
		}});
	}

	/**
	 * API - toggleEditMode(isedit: Str)
	 */
	public void toggleEditMode(final String isedit) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "toggleEditMode: " + isedit);
				// Boolean.parseBoolean is true only for "true" in any case, so null or "1" selects
				// Normal.
				mCurrMode = Boolean.parseBoolean(isedit) ? CLGLGridView.Mode.Edit : CLGLGridView.Mode.Normal;
				mCurrBrowserView.setMode(mCurrMode);
			}
		}});
	}

	/**
	 * API - reloadBrowser(totalSize: Str, bNoReload: Str)
	 */
	public void reloadBrowser(final String totalSize, final String bNoReload) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "reloadBrowser " + totalSize);
				// totalSize goes through Integer.valueOf, so non-numeric text throws
				// NumberFormatException. bNoReload is true only for "true".
				mCurrBrowserView.reload(Integer.valueOf(totalSize), Boolean.parseBoolean(bNoReload));
			}
		}});
	}

	/**
	 * toggleGridNeedsAnimation(bNeedsAnimation: Str)
	 */
	public void toggleGridNeedsAnimation(final String bNeedsAnimation) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			// mGridView is null in list mode and after leave, so this acts only while a grid
			// exists.
			if (mGridView != null) {
				Log.i(TAG, "toggleGridNeedsAnimation " + bNeedsAnimation);
				mGridView.toggleGridNeedsAnimation(Boolean.parseBoolean(bNeedsAnimation));
			}
		}});
	}

	/**
	 * setBrowserType(type: Str)
	 */
	public void setBrowserType(final String type) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			Log.i(TAG, "setBrowserType: " + type);
			// Only the exact string "list" selects List; any other value, including "List",
			// selects Grid.
			initBrowserView(type.compareTo(JS_BROWSERTYPE_LIST) == 0 ? BrowserType.List : BrowserType.Grid);
		}});
	}

	/**
	 * addData(isEnd: boolean, thumbnailPath: Str, title: Str, album: Str, artist: Str, type: Str, 
	 * state:int, filepath: Str, duration:Str, size: Str, childCount: Str,
	 * addedDate: Str, modifiedDate: Str, takenDate: Str, orientation: Str)
	 */
	public void addData(final boolean isEnd, final String thumbnailPath, final String title, final String album, 
			final String artist, final String type, final int state, final String filepath, final String duration, 
			final String size, final String childCount, final String addedDate, 
			final String modifiedDate, final String takenDate, final String orientation) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "addData: isEnd:[" + isEnd + "]" +
						" thumbnailPath:[" + thumbnailPath + "]" +
						" title:[" + title + "]" +
						" artist:[" + artist + "]" +
						" filepath:[" + filepath + "]" +
						" duration:[" + duration + "]" + 
						" type:[" + type + "]" + 
						" childCount:[" + childCount + "]" +
						" addedDate:[" + addedDate + "]" +
						" modifiedDate:[" + modifiedDate + "]]" +
						" takenDate:[" + takenDate + "]");
				
				// Titles must not be null. An empty one is shown as the localized Unknown string.
				String stitle = title;
				if (stitle.length() <= 0)
					stitle = mActivity.getResources().getString(R.string.Unknown);
				// The view takes title, album, artist, thumbnailPath in that order, which differs
				// from this method's parameter order.
				mCurrBrowserView.addData(isEnd, stitle, album, artist, thumbnailPath, type, 
					state, filepath, duration, size, 
						childCount, addedDate, modifiedDate, takenDate, orientation);
			}
		}});
	}

	/**
	 * setTotalDataLength(total:int)
	 */
	public void setTotalDataLength(final int total) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setTotalDataLength: total:[" + total + "]");
				mCurrBrowserView.setTotalDataLength(total);
			}
		}});
	}

	/**
	 * setCheckedData(index: Str, isChecked: Str)
	 */
	public void setCheckedData(final String index, final String isChecked) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setCheckedData: " + index + " " + isChecked);
				// Boolean.valueOf(String) has the same rule as parseBoolean: only "true" in any
				// case is true.
				mCurrBrowserView.setCheckedData(Integer.parseInt(index), Boolean.valueOf(isChecked));
			}
		}});
	}

	/**
	 * setDisableLabel(set: Str)
	 */
	public void setDisableLabel(final String set) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setDisableLabel: " + set);
				// The label flag exists only on the grid, so list mode ignores it.
				if (mBrowserType == BrowserType.Grid && mGridView != null)
					mGridView.setDisableLabel(Boolean.parseBoolean(set));
			}
		}});
	}

	/**
	 * setOnPlaying(index: Str, album: Str)
	 */
	public void setOnPlaying(final String index, final String album) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				Log.i(TAG, "setOnPlaying: " + index);
				// The cast needs mListView to be the music ListView, which initListView picks only
				// when the content type contains "music".
				if (mBrowserType == BrowserType.List && mListView != null)
					((com.torletro.browser.ListView)mListView).setOnPlaying(Integer.parseInt(index), album);
			}
		}});
	}

	/**
	 * setOnPlayingWithoutNotify(index: Str, album: Str)
	 */
	public void setOnPlayingWithoutNotify(final String index, final String album) {
		mActivity.runOnUiThread(new Runnable() { public void run() { 
			if (mCurrBrowserView != null) {
				// Same as setOnPlaying but calls the non-notifying variant. The log tag text is
				// shared with setOnPlaying.
				Log.i(TAG, "setOnPlaying: "+index);
				if (mBrowserType == BrowserType.List && mListView != null)
					((com.torletro.browser.ListView)mListView).setOnPlayingWithoutNotify(Integer.parseInt(index), album);
			}
		}});
	}

	/**
	 * API - resetData()
	 */
	public void resetData() {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			// Unlike the other calls, this does not require mCurrBrowserView, so it also reaches a
			// list instance that is still referenced after leave.
			if (mListView != null) {
				mListView.resetData();
			}
		}});
	}

	@Override
	public void onAnimStartBegin() {
		super.onAnimStartBegin();
		Log.i(this.TAG, "onAnimStartBegin");
		// The text view is fetched before resetTextView uses it. The overlay is raised before
		// initBrowserView, so the new view stays hidden until the waiter finds it ready.
		mTextView = (TextView)(this.getRootView().findViewById(ID_BROWSER_TEXTVIEW));
		resetTextView(false);
		blockBrowserView();
		initBrowserView(mBrowserType);
	}

	@Override
	public void onAnimStartEnd() {
		super.onAnimStartEnd();
		Log.i(this.TAG, "onAnimStartEnd");
	}

	@Override
	public void onAnimLeaveBegin() {
		super.onAnimLeaveBegin();
		Log.i(this.TAG, "onAnimLeaveBegin");
		// Covers the browser for the whole exit animation.
		blockBrowserView();
	}

	@Override
	public void onAnimLeaveEnd() {
		super.onAnimLeaveEnd();
		// Runs only if a view was built. It leaves it, clears the shared reference under the lock
		// so a pending waiter stops, and frees the held background.
		if(mCurrBrowserView != null){
			Log.i(this.TAG, "onAnimLeaveEnd");
			mCurrBrowserView.leave();
			synchronized (mCurrBrowserViewLock) {
				mCurrBrowserView = null;
			}
			mGridView = null;
			if (mBG != null) {
				mBG.release();
				mBG = null;
			}
			blockBrowserView();
		}
	}

	@Override
	public void preConfigChanged() {
		super.preConfigChanged();
		if(mCurrBrowserView != null){
			Log.i(this.TAG, "preConfigChanged");
			mCurrBrowserView.preConfigChanged();
			// The text view is detached here, and postConfigChanged re-attaches it through
			// resetTextView(false).
			if (mTextView.getParent() != null)
				((ViewGroup)(mTextView.getParent())).removeView(mTextView);
		}
	}

	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		if(mCurrBrowserView != null){
			Log.i(this.TAG, "postConfigChanged");
			// After a configuration change, the overlay and backgrounds are re-applied, and both
			// views are re-parented to the containers found in the current root view. The overlay
			// is then cleared once the view is ready again.
			resetTextView(false);
			resetGridBackground();
			
			if (mGridView != null) {
				ViewGroup layoutGridParent = (ViewGroup)this.getRootView().findViewById(R.id.browserGridView);
				mGridView.setParentView(layoutGridParent);
			}
			if (mListView != null) {
				ViewGroup layoutlistview = (ViewGroup)this.getRootView().findViewById(R.id.browserListView);
				mListView.setParentView(layoutlistview);
			}

			mCurrBrowserView.postConfigChanged();
			showContentBrowserView();
		}
	}

	/**
	 * Both views are forwarded, but at most one normally exists because initBrowserView drops the
	 * other.
	 */
	@Override
	public void onPause() {
		if (mGridView != null) {
			mGridView.onPause();
		}
		if (mListView != null) {
			mListView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mGridView != null) {
			mGridView.onResume();
		}
		if (mListView != null) {
			mListView.onResume();
		}
		// Each resume asks the page to reload unless no view exists or the content type contains
		// "dms".
		forceReload();
	}

	@Override
	public void onChangedBackground(boolean isOrientation) {
		Log.i(this.TAG, "onChangedBackground");
		// For orientation changes, only the grid background is redone here. For other changes, the
		// overlay text view is also reset.
		if(!isOrientation)
			resetTextView(false);
		resetGridBackground();
	}


	private void forceReload() {
		if (mCurrBrowserView != null) {
			// The cast requires the hosting activity to be a MainPage.
			if (!mCurrContentType.contains("dms")) {
				Log.d(this.TAG, "forceReload request...");
				((MainPage)mActivity).forceReload();
			}
		}
	}

	private class OnGridViewListener implements CLGLGridView.OnGridViewListener {
		@Override
		public void OnGetPreload(int start, int end) {
			Log.i(TAG, "OnGetPreload");
			// Sends the inclusive-or-exclusive range exactly as the grid gives it, as decimal
			// strings, to the script's endOfDataHandler.
			String params[] = new String[2];
			params[0] = String.valueOf(start);
			params[1] = String.valueOf(end);
			mActivity.CallJSFunction(getTopBarSpec().jsController + ".endOfDataHandler", params);
		}
		
		@Override
		public void OnLayout() {
			// Heights are read from views, so the work is posted to the UI thread.
			mActivity.runOnUiThread(new Runnable() { public void run() {
				Log.i(TAG, "OnLayout/OnOrientation");
				resetGridHeight();
			}});
		}
		
		@Override
		public void OnItemCountChanged() {
			mActivity.runOnUiThread(new Runnable() { public void run() {
				Log.i(TAG, "OnItemCountChanged");
				// The overlay is removed once the grid is ready, unless showTextView's message is sticky.
				showContentBrowserView();
			}});
		}
	};

	private class OnListViewListener implements CLListView.OnCLListViewListener {
		@Override
		public void onGetPreload(int start, int end) {
			Log.d(TAG, "onGetPreload " + start + " " + end);
			String params[] = new String[2];
			params[0] = String.valueOf(start);
			params[1] = String.valueOf(end);
			mActivity.CallJSFunction(getTopBarSpec().jsController + ".endOfDataHandler", params);
		}
		
		@Override
		public View onGetView(int position, View view, ViewGroup parent, CLListView.CLListViewData data) {
			// A null data item yields a null row view.
			if (data == null) {
				Log.w(TAG, "onGetView() position=" + position + " data==null");
				return null;
			}
		
			Log.d(TAG, "onGetView() position=" + position);
			// Rows are recycled: a row is inflated and its holder stored in the tag only once, and
			// later calls reuse the holder from the tag.
			if (view == null) {
				Log.d(TAG, "onGetView() new rowView");
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.cllistview_row, parent, false);
				view.setDrawingCacheEnabled(false);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				
				CLListView.CLViewHolder vh = ((CLListView)mListView).newViewHolder();
				vh.thumbnail = (ImageView) view.findViewById(R.id.clListViewThumbnail);
				vh.title = (TextView) view.findViewById(R.id.clListViewTitle);
				vh.fileSize = (TextView) view.findViewById(R.id.clListViewFileSize);
				vh.duration = (TextView) view.findViewById(R.id.clListViewDuration);
				vh.lastModifiedDate = (TextView) view.findViewById(R.id.clListViewLastModifiedDate);
				vh.checkBox = (CheckBox) view.findViewById(R.id.clListViewCheckBox);
				vh.itemCount = (TextView) view.findViewById(R.id.clListViewItemCount);
				view.setTag(vh);
			}
			
			CLListView.CLViewHolder vh = (CLListView.CLViewHolder) view.getTag();
			vh.position = position;
			
			int countTypeID;
			// A non-numeric childCount is logged and treated as 0, which selects the singular
			// label.
			int childCount = 0;
			try {
				childCount = Integer.valueOf(data.childCount);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			countTypeID = getCountTypeID("none", childCount);
			
			// Dummy rows hide all text and get an empty thumbnail URL. Types that are neither
			// video nor photo keep the visibilities left on the recycled row.
			if (data.isDummy) {
				setViewHolderVisibility(vh, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
				data.thumbnailURL = "";
				
			} else if (data.type.contains("video")) {
				countTypeID = getCountTypeID("video", childCount);
				if (data.type.contains("file")) {
					// Video files show everything but the item count. Folders keep duration
					// INVISIBLE so the layout space stays, hide the file size, and show the count.
					setViewHolderVisibility(vh, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
				} else {
					setViewHolderVisibility(vh, View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
				}
				
			} else if (data.type.contains("photo")) {
				countTypeID = getCountTypeID("photo", childCount);
				if (data.type.contains("file")) {
					setViewHolderVisibility(vh, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
				} else {
					setViewHolderVisibility(vh, View.VISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
				}
				
			}
			
			// DMS entries hide the count and date after the per-type visibilities are set, so this
			// overrides them.
			if (data.type.contains("dms")) {
				vh.itemCount.setVisibility(View.INVISIBLE);
				vh.lastModifiedDate.setVisibility(View.INVISIBLE);
				
			}  
			
			if (!data.isDummy) {
				if (((CLListView)mListView).isNeedHighlight()) {
					// A state of 1 turns the title blue. Other states reset it to the count
					// label's colors, because a recycled row may still be blue.
					if (data.state == 1) {
						vh.title.setTextColor(Color.BLUE);
					} else {
						vh.title.setTextColor(vh.itemCount.getTextColors());
					}
				}
				vh.title.setText(data.title);
				vh.duration.setText(data.duration);
				// filesize must parse as a float. It is formatted with grouping and two decimals
				// in the default locale, so "1234.5" becomes "1,234.50" under an English locale.
				vh.fileSize.setText(mActivity.getResources().getString(R.string.MB, String.format("%1$,.2f", Float.valueOf(data.filesize))));
				vh.lastModifiedDate.setText(data.modifiedDate);
				// For example, a video folder with childCount 3 uses R.string.videos with "3". The
				// checkbox is shown only in Edit mode.
				vh.itemCount.setText(mActivity.getResources().getString(countTypeID, String.format("%d", childCount)));
				vh.checkBox.setVisibility((((CLListView)mListView).getMode() == CLGLGridView.Mode.Edit) ? View.VISIBLE : View.GONE);
				vh.checkBox.setChecked(data.isChecked);
			}
			
			((CLListView)mListView).loadThumbnailToImageview(position, 0, data.thumbnailURL, vh.thumbnail);
			return view;
		}
		
		/**
		 * Counts above 1 select the plural string. Both 0 and 1 select the singular.
		 */
		private int getCountTypeID(String type, int count) {
			int countTypeID; 
			if (type.contains("video")) {
				countTypeID = (count > 1) ? R.string.videos : R.string.video;
			} else if (type.contains("photo")) {
				countTypeID = (count > 1) ? R.string.photos : R.string.photo;
			} else {
				countTypeID = (count > 1) ? R.string.items : R.string.item;
			}
			return countTypeID;
		}
		
		/**
		 * The order of the arguments is title, duration, fileSize, lastModifiedDate, itemCount.
		 */
		private void setViewHolderVisibility(CLListView.CLViewHolder vh,
				int title, int duration, int fileSize, int lastModifiedDate, int itemCount) {
			vh.title.setVisibility(title);
			vh.duration.setVisibility(duration);
			vh.fileSize.setVisibility(fileSize);
			vh.lastModifiedDate.setVisibility(lastModifiedDate);
			vh.itemCount.setVisibility(itemCount);
		}
		
		@Override
		public Bitmap getBitmap(String albumArt, String type, int orientation) {
			Log.d(TAG, "getBitmap albumArt=" +albumArt);
			Bitmap bmp = null, newBmp = null;
			// The image is decoded to fit a square of the configured size and rotated by a
			// non-zero orientation before it is framed.
			int decodesize = mActivity.getResources().getInteger(R.integer.browser_music_list_decode_size);
			bmp = BitmapUtil.decodeSampledBitmapFromUri(mActivity, albumArt, decodesize, decodesize);
			if (orientation != 0) {
				bmp = BitmapUtil.rotateBitmap(bmp, orientation);
			}
 	 		int[] rectArr = null;
			int bg = 0;
			if (type.contains("video")) {
				if (type.contains("file")) { 
					bg = R.drawable.browser_video_file_bg;
					rectArr = mActivity.getResources().getIntArray(R.array.browser_video_file_list_bordercontentpos);
				} else {// folder
					bg = R.drawable.browser_video_folder_bg;
					rectArr = mActivity.getResources().getIntArray(R.array.browser_video_folder_list_bordercontentpos);
				}
			} else if (type.contains("photo")) {
				if (type.contains("file")) { 
					bg = R.drawable.browser_photo_file_bg;
					rectArr = mActivity.getResources().getIntArray(R.array.browser_photo_file_list_bordercontentpos);
				} else { // folder
					bg = R.drawable.browser_photo_folder_bg;
					rectArr = mActivity.getResources().getIntArray(R.array.browser_photo_folder_list_bordercontentpos);
				}
			}
			
			// Framing needs at least four values (left, top, right, bottom). Without them, as for
			// types that are neither video nor photo, the result is null even if decoding
			// succeeded.
			if (rectArr != null && rectArr.length >= 4) 
				newBmp = BitmapUtil.createBitmapWithBackground(mActivity, bmp, true, 
						new Rect(rectArr[0], rectArr[1], rectArr[2], rectArr[3]), bg, true, false, 1);

			return newBmp;
		}

		@Override
		public Bitmap getDefaultBitmap(String type) {
			Log.d(TAG, "getDefaultBitmap type=" + type);
			Bitmap bitmap = null;
			
			// "dms_folder" is tested first, so it wins over the video and photo branches. Each
			// default is decoded once and then served from the CLBitmapManager singleton under a
			// fixed key. Other types return null.
			if (type.contains("dms_folder")) {
				bitmap = CLBitmapManager.getInstance().get("dms_folder");
				if (bitmap == null) {
					bitmap = getResourceBitmap(R.drawable.browser_folder);
					CLBitmapManager.getInstance().put("dms_folder", bitmap);					
				}
				
			} else if (type.contains("video")) {
				if (type.contains("file")) {
					bitmap = CLBitmapManager.getInstance().get("video_file");
					if (bitmap == null) {
						bitmap = getResourceBitmap(R.drawable.browser_video_file_bg);
						CLBitmapManager.getInstance().put("video_file", bitmap);					
					}
				} else {
					bitmap = CLBitmapManager.getInstance().get("video_folder");
					if (bitmap == null) {
						bitmap = getResourceBitmap(R.drawable.browser_video_folder_bg);
						CLBitmapManager.getInstance().put("video_folder", bitmap);					
					}
				}
			} else if (type.contains("photo")) {
				if (type.contains("file")) {
					bitmap = CLBitmapManager.getInstance().get("photo_file");
					if (bitmap == null) {
						bitmap = getResourceBitmap(R.drawable.browser_photo_file_bg);
						CLBitmapManager.getInstance().put("photo_file", bitmap);					
					}
				} else {
					bitmap = CLBitmapManager.getInstance().get("photo_folder");
					if (bitmap == null) {
						bitmap = getResourceBitmap(R.drawable.browser_photo_folder_bg);
						CLBitmapManager.getInstance().put("photo_folder", bitmap);					
					}
				}
			} 
			return bitmap;
		}

		private Bitmap getResourceBitmap(int drawableID) {
			Log.d(TAG, "getResourceBitmap");
			// Default options let BitmapFactory scale the resource for the screen density.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			return BitmapFactory.decodeResource(mActivity.getResources(), drawableID, opts);
		}
		
		@Override
		public CLListView.CLViewHolder getViewHolder(View view) {
			Log.d(TAG, "getViewHolder");
			CLListView.CLViewHolder viewHolder = (CLListView.CLViewHolder)view.getTag();
			// A row without a holder logs an error, and null is returned to the caller.
			if (viewHolder == null) {
				Log.e(TAG, "viewHolder == null");
				viewHolder = null;
			}
			return viewHolder;
		}
	};

	private class ContentBrowserViewClickListener implements ContentBrowserView.onClickListener {
		@Override
		public void onSingleTapUp(int index) {
			// Sends the index and that item's current checked state, as "true" or "false", to the
			// script's onClickedItemByIndex.
			if (mCurrBrowserView != null) {
				Log.d(TAG, "onSingleTapUp " + index);
				String params[] = new String[2];
				params[0] = String.valueOf(index);
				params[1] = String.valueOf(mCurrBrowserView.isCheckedData(index));
				mActivity.CallJSFunction(getTopBarSpec().jsController + ".onClickedItemByIndex", params);
			}
		}
		@Override
		public void onLongTap(int index) {
			// Long taps send only the index and do not require a current view.
			Log.d(TAG, "onLongTap " + index);
			String params[] = new String[1];
			params[0] = String.valueOf(index);
			mActivity.CallJSFunction(getTopBarSpec().jsController + ".onLongClickedItemByIndex", params);
		}
	}
}
