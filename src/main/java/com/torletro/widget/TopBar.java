/*
 * Drives a top bar made of views inside a host-supplied root view. It tracks the current source
 * tab (Local, Home or Playlist), view-by mode, list/grid mode, title and saving indicator, and
 * opens PopupWindow menus anchored to the bar's buttons. Each choice is forwarded by calling the
 * host's CallJSFunction with a name built from the spec's jsController. Callers must construct it,
 * then call setSpec (which builds the tab and selection maps from the spec), then setRootView
 * (which attaches listeners and redraws the stored state). After a handled choice all
 * lock-checking buttons ignore clicks for BUTTON_LOCK_DURATION milliseconds.
 */
package com.torletro.widget;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

public class TopBar
{	
	static private final String TAG = "TopBar";
	
    /**
     * Delay in milliseconds before a lock set by lockButton is released through mHandler.
     */
    private static final int BUTTON_LOCK_DURATION = 1000;

	/**
	 * Pairs a tab button or selection popup item with the string passed to drawViewSelected, the
	 * SelectionType to display and the ViewByType to display; viewby is null for Playlist, and
	 * setViewBy then keeps the current view-by.
	 */
	static public class TopBarInfo
	{
		public final String jsCmd ;				// js cmd
		public final ViewByType viewby;			// ViewBy type for Local/Home switch
		public SelectionType selection;

		public TopBarInfo(String jscmd, SelectionType st, ViewByType vbt) {
			this.jsCmd   = jscmd;
			this.selection = st;
			this.viewby = vbt;
		}
	}
	/**
	 * Define what we can have on popup selection
	 */
	static public class SelectionType
	{
		/**
		 * Id of this choice's item in the selection popup; it is disabled while this selection is
		 * current.
		 */
		int idSelection;
		
		/**
		 * Id of the tab button that setSelection disables while this selection is current.
		 */
		int idTab;
		int idIconRes;
		int idStringRes;
		
		/**
		 * The constructor is private, so these three instances are the only ones, which lets
		 * isLocal, isHome and isPlaylist compare by identity.
		 */
		public static final SelectionType Local = new SelectionType(
				R.id.TopSelectionLocal, R.id.TopImageButtonLocal,
				R.drawable.top_selection_switch_local,
				R.string.Local_Media);
		public static final SelectionType Home = new SelectionType(
				R.id.TopSelectionHome, R.id.TopImageButtonHome,
				R.drawable.top_selection_switch_home,
				R.string.Home_Media);
		public static final SelectionType Playlist = new SelectionType(
				R.id.TopSelectionPlaylists, R.id.TopImageButtonPlaylist,
				R.drawable.top_selection_switch_playlist,
				R.string.Playlists);
		
		private SelectionType(int selection, int tab, int iconres, int stringres){
			this.idSelection = selection;
			this.idTab = tab;
			this.idIconRes = iconres;
			this.idStringRes = stringres;
		}
		
		public boolean isLocal(){
			return this == Local;
		}
		public boolean isHome(){
			return this == Home;
		}
		public boolean isPlaylist(){
			return this == Playlist;
		}
	}
	
	/**
	 * Define what we can have on popup viewby 
	 */
	static public class ViewByType
	{
		/**
		 * Id of this mode's item in the view-by popup, disabled while it is current; the icon and
		 * string are shown on the bar's view-by switch.
		 */
		int id;
		int idIconRes;
		int idStringRes;
		
		/**
		 * Several instances share an icon, so the string resource is what tells them apart on
		 * screen.
		 */
		public static final ViewByType All = new ViewByType(R.id.TopViewByAll,
				R.drawable.top_viewby_switch_all, R.string.All);
		public static final ViewByType Date = new ViewByType(R.id.TopViewByDate,
				R.drawable.top_viewby_switch_date, R.string.Date);
		public static final ViewByType Albums = new ViewByType(R.id.TopViewByAlbums,
				R.drawable.top_viewby_switch_album, R.string.Album);
		public static final ViewByType Artists = new ViewByType(R.id.TopViewByArtists,
				R.drawable.top_viewby_switch_artist, R.string.Artist);
		public static final ViewByType Songs = new ViewByType(R.id.TopViewBySongs,
				R.drawable.top_viewby_switch_song, R.string.Songs);
		public static final ViewByType Folder = new ViewByType(R.id.TopViewByFolder,
				R.drawable.top_viewby_switch_date, R.string.Folder);
		public static final ViewByType Size = new ViewByType(R.id.TopViewBySize,
				R.drawable.top_viewby_switch_all, R.string.Size);
		public static final ViewByType Duration = new ViewByType(R.id.TopViewByDuration,
				R.drawable.top_viewby_switch_all, R.string.Duration);
		
		private ViewByType(int id, int iconres, int stringres){
			this.id = id;
			this.idIconRes = iconres;
			this.idStringRes = stringres;
		}
	}
	
	/**
	 * Spec entry pairing a view-by popup item with the string passed to viewBySelected and the
	 * ViewByType to display.
	 */
	static public class TopBarViewBy{
		public final String jsCmd ;				// js cmd
		public final ViewByType viewby;			// ViewBy type for Local/Home switch
		
		public TopBarViewBy(String jscmd, ViewByType vt){
			this.jsCmd = jscmd;
			this.viewby = vt;
		}
	}
	
	/**
	 * Current state starts as Local and All and lives in this object, not in the views, so
	 * setRootView can redraw it onto a new root view.
	 */
	private ViewByType mCurrentViewBy = ViewByType.All;
	private SelectionType mCurrentSelection = SelectionType.Local;
	/**
	 * Inflated content of the popups; showPopup opens nothing while another popup is showing, and
	 * removePopupView detaches and drops these.
	 */
	private View mViewPopupViewBy = null;
	private View mViewPopupModule = null;
	private View mViewPopupSelection = null;
	private View mViewPopupTool = null;
	
	private View mRootView = null;
	private PopupWindow mPopUp = null;
	
	/**
	 * Tab button ids and selection popup item ids mapped to TopBarInfo; both are rebuilt by
	 * initIdMapping from the spec, so they are null until setSpec runs.
	 */
	private SparseArray<TopBarInfo> mInfoTabIdMap = null;
	private SparseArray<TopBarInfo> mInfoPopupIdMap = null;
	/**
	 * Built in the constructor; module and list/grid values are passed as parameters, and button
	 * values are function names appended to jsController.
	 */
	private SparseArray<String> mModuleIdMap = null;
	private SparseArray<String> mViewByListGridIdMap = null;
	private SparseArray<String> mButtonIdMap = null;

	private HufHost mActivity = null;
	private TopBarSpec mSpec = null;
	private OnTopBarListener mListener = null;
	
	/**
	 * Last title shown, replayed by setRootView and initData; it is only updated when the title
	 * view exists.
	 */
	private String mTitle = "";
	private boolean mShowSavingButton = false;
	
	/**
	 * Lock flag read and written only through the synchronized methods below; timestamp marks the
	 * most recent lock so that older delayed releases do nothing.
	 */
	private boolean mLockButton = false;
	private Handler mHandler = null;
	private long timestamp = 0;
	
	/**
	 * OnPreShowPopUp runs just before a popup is shown and OnDismissPopUp runs from the popup's
	 * dismiss listener, so the two can bracket each popup.
	 */
	static public interface OnTopBarListener
	{
		void OnPreShowPopUp();
		void OnDismissPopUp();
	}
	
	public void setListener(OnTopBarListener l){
		mListener = l;
	}

	/**
	 * Spec for each page using TopBar
	 */
	static public class TopBarSpec
	{
		/**
		 * viewBy is used while the selection is not Home and viewByDMS while it is Home;
		 * showViewByPopUp shows nothing unless both are non-null.
		 */
		public SparseArray<TopBarViewBy> viewBy = null;	// [view id] -> js cmd
		public SparseArray<TopBarViewBy> viewByDMS = null;	// [view id] -> js cmd
		
		/**
		 * Prefix for every call to the host; for example "ctrl" with the refresh button yields
		 * "ctrl.refreshBtnClicked".
		 */
		public String jsController = "";				// js controller object name (controller.<in jsCmd>)

		/**
		 * The name and drawable ids are passed straight to resource lookups in setModule, so they
		 * must be set before setModule or setRootView runs.
		 */
		public int moduleNameResId = -1;				// the id of string shown on TopBar
		public int moduleDrawableResId = -1;			// the id of drawable shown on TopBar
		public int moduleButtonId = -1;					// the id of the current module's button in the module popup
		/**
		 * Any value other than TopViewByList is displayed and treated as grid.
		 */
		public int viewByListGridId = -1;				// the id of the selected list/grid view mode

		/**
		 * Read only in initIdMapping, so changes made after setSpec take effect only when setSpec
		 * is called again.
		 */
		public ViewByType viewByDefaultLocal = ViewByType.All;	// default selection View by for local
		public ViewByType viewByDefaultHome = ViewByType.All;	// default selection View by for home

		/**
		 * Layout, root and listener choices here apply only when the selection is not Home; Home
		 * uses top_viewby_dms_popup and TopViewByDMSRoot, but both cases use the width and height
		 * below.
		 */
		public int viewByRootId = -1;					// view id of viewby root
		public int viewByPopupLayoutId = -1;			// popup layout id of viewby
		public int viewByPopupSizeHeight = -1;			// popup height
		public int viewByPopupSizeWidth = -1;			// popup width
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so delayed lock releases run on that
	 * thread; the null checks always pass on a new object because the fields start null.
	 */
	public TopBar(HufHost activity)
	{
		Log.i(TAG, "TopBar");
		mActivity = activity;
		mHandler = new Handler();
		if(mModuleIdMap == null){
			mModuleIdMap = new SparseArray<String>();
			mModuleIdMap.put(R.id.TopButtonModuleMusic, "Music");
			mModuleIdMap.put(R.id.TopButtonModulePhoto, "Photo");
			mModuleIdMap.put(R.id.TopButtonModuleVideo, "Video");
		}
		if(mViewByListGridIdMap == null){
			mViewByListGridIdMap = new SparseArray<String>();
			mViewByListGridIdMap.put(R.id.TopViewByGrid, "grid");
			mViewByListGridIdMap.put(R.id.TopViewByList, "list");
		}
		if(mButtonIdMap == null){
			mButtonIdMap = new SparseArray<String>();
			mButtonIdMap.put(R.id.TopBackButton, "backBtnClicked");
			mButtonIdMap.put(R.id.TopImageButtonHomePage, "homeBtnClicked");
			mButtonIdMap.put(R.id.TopImageButtonRefresh, "refreshBtnClicked");
			mButtonIdMap.put(R.id.ToolBtn, "onMenu");
		}
	}
	
	/**
	 * Must be called before setRootView and before any click, since setRootView and every listener
	 * dereference mSpec.
	 */
	public void setSpec(TopBarSpec s)
	{
    	Log.i(TAG, "setSpec");
		mSpec = s;
		initIdMapping();
	}
		
	/**
	 * The three tab buttons share mOnTabListener and back, home page and refresh share
	 * mButtonListener; those shared listeners do not consult isButtonLocked, while each inline
	 * listener below does.
	 */
	private void initListener(){
		Log.i(TAG, "initListener");
		View v = mRootView;
		v.findViewById(R.id.TopImageButtonLocal).setOnClickListener(mOnTabListener);
		v.findViewById(R.id.TopImageButtonHome).setOnClickListener(mOnTabListener);
		v.findViewById(R.id.TopImageButtonPlaylist).setOnClickListener(mOnTabListener);

		v.findViewById(R.id.TopBackButton).setOnClickListener(mButtonListener);
		v.findViewById(R.id.TopImageButtonHomePage).setOnClickListener(mButtonListener);
		v.findViewById(R.id.TopImageButtonRefresh).setOnClickListener(mButtonListener);
		
		// Opening a popup does not set the lock; the lock is set when a popup item is chosen.
		v.findViewById(R.id.TopButtonModule).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopButtonModule");
					showModulePopUp(clicked);
				}
			}
		});
		
		v.findViewById(R.id.TopButtonViewByListGrid).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopButtonViewByListGrid");
					showViewByListGridPopUp(clicked);
				}
			}
		});
		
		v.findViewById(R.id.TopButtonViewBy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopButtonViewBy");
					showViewByPopUp(clicked);
				}
			}
		});
		
		v.findViewById(R.id.TopButtonSelection).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopButtonSelection");
					showSelectionPopup(clicked);
				}
			}
		});
		
		// Calls saveBtnClicked directly, without setting the lock or closing popups.
		v.findViewById(R.id.TopImageButtonSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopImageButtonSave");
					mActivity.CallJSFunction(mSpec.jsController + ".saveBtnClicked", null);
				}
			}
		});
		
		v.findViewById(R.id.TopImageButtonOverFlow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (!isButtonLocked()) {
					Log.i(TAG, "clicked TopImageButtonOverFlow");
					showToolPopup(clicked);
				}
			}
		});
	}
	
	/**
	 * Synchronized on this TopBar, the same monitor that lockButton and unlockButton use for
	 * mLockButton.
	 */
	synchronized private boolean isButtonLocked(){
		return mLockButton;
	}
	
	/**
	 * Each call stores a fresh timestamp and posts a release that captures it. Example: a lock at
	 * t=0 and another at t=600 ms; the release at t=1000 sees a different timestamp and does
	 * nothing, and the release at t=1600 unlocks. Two locks within the same millisecond share a
	 * stamp, so the first release frees both.
	 */
	synchronized private void lockButton(){
		// mHandler is assigned only in the constructor, so this branch runs for every TopBar.
		if (mHandler != null) {
			Log.d(TAG, "lockButton");
			mLockButton = true;
			timestamp = System.currentTimeMillis();
			mHandler.postDelayed(new Runnable() {
				final long stamp = timestamp;

				public void run() {
					// only the latest lock releases the buttons
					if (stamp == timestamp) {
						unlockButton();
					}
				}
			}, BUTTON_LOCK_DURATION);
		}
	}
	
	synchronized private void unlockButton() {
		Log.d(TAG, "unlockButton");
		mLockButton = false;
	}
	
	/**
	 * Lets callers apply the same lock-and-close step that a handled popup click does.
	 */
	public void onItemClick() {
		Log.d(TAG, "unlockButton");
		lockButton();
		closeAllPopup();
	}
	
	/**
	 * Replaces both maps with new TopBarInfo objects that capture the spec's current Local and
	 * Home defaults; Playlist gets a null view-by.
	 */
	private void initIdMapping()
	{
		Log.i(TAG, "initIdMapping");
		if (mInfoTabIdMap != null){
			mInfoTabIdMap.clear();
			mInfoTabIdMap = null;
		}
		mInfoTabIdMap = new SparseArray<TopBarInfo>();
		mInfoTabIdMap.put(R.id.TopImageButtonLocal, new TopBarInfo("local", SelectionType.Local, mSpec.viewByDefaultLocal));
		mInfoTabIdMap.put(R.id.TopImageButtonHome, new TopBarInfo("home", SelectionType.Home, mSpec.viewByDefaultHome));
		mInfoTabIdMap.put(R.id.TopImageButtonPlaylist, new TopBarInfo("playlist", SelectionType.Playlist, null));

		if (mInfoPopupIdMap != null){
			mInfoPopupIdMap.clear();
			mInfoPopupIdMap = null;
		}
		mInfoPopupIdMap = new SparseArray<TopBarInfo>();
		mInfoPopupIdMap.put(R.id.TopSelectionLocal, new TopBarInfo("local", SelectionType.Local, mSpec.viewByDefaultLocal));
		mInfoPopupIdMap.put(R.id.TopSelectionHome, new TopBarInfo("home", SelectionType.Home, mSpec.viewByDefaultHome));
		mInfoPopupIdMap.put(R.id.TopSelectionPlaylists, new TopBarInfo("playlist", SelectionType.Playlist, null));
	}
	
	public void release(){
		Log.i(TAG, "release");
		clear();
	}
	
	/**
	 * Clean up the memory
	 */
	public void clear(){
		Log.i(TAG, "clear");
		closeAllPopup();
		if (mInfoTabIdMap != null){
			mInfoTabIdMap.clear();
			mInfoTabIdMap = null;
		}
		if (mInfoPopupIdMap != null){
			mInfoPopupIdMap.clear();
			mInfoPopupIdMap = null;
		}
		if (mModuleIdMap != null){
			mModuleIdMap.clear();
			mModuleIdMap = null;
		}
		if (mViewByListGridIdMap != null){
			mViewByListGridIdMap.clear();
			mViewByListGridIdMap = null;
		}
		if (mButtonIdMap != null){
			mButtonIdMap.clear();
			mButtonIdMap = null;
		}
	}
	
	/**
	 * Detaches each popup content view from its parent and drops it; every show method inflates a
	 * new view, so nothing is reused.
	 */
	private void removePopupView(){
		if (mViewPopupViewBy != null){
			ViewGroup parent = (ViewGroup)(mViewPopupViewBy.getParent());
			if (parent != null){
				parent.removeView(mViewPopupViewBy);
			}
			mViewPopupViewBy = null;
		}
		if (mViewPopupModule != null){
			ViewGroup parent = (ViewGroup)(mViewPopupModule.getParent());
			if (parent != null){
				parent.removeView(mViewPopupModule);
			}
			mViewPopupModule = null;
		}
		if (mViewPopupSelection != null){
			ViewGroup parent = (ViewGroup)(mViewPopupSelection.getParent());
			if (parent != null){
				parent.removeView(mViewPopupSelection);
			}
			mViewPopupSelection = null;
		}
		if (mViewPopupTool != null){
			ViewGroup parent = (ViewGroup)(mViewPopupTool.getParent());
			if (parent != null){
				parent.removeView(mViewPopupTool);
			}
			mViewPopupTool = null;
		}
	}
	
	/**
	 * Dismissing fires the dismiss listener set in showPopup, which calls OnDismissPopUp; a popup
	 * that is not showing stays referenced, but showPopup replaces it on the next show.
	 */
	public void closeAllPopup(){
		Log.i(TAG, "closeAllPopup");
		if (mPopUp != null && mPopUp.isShowing()){
			mPopUp.dismiss();
			mPopUp = null;
		}
		removePopupView();
	}
	
	/**
	 * Should be called when topBar is ready
	 */
	private void initData(){
		Log.i(TAG, "initData");
		setModule();
		setSelection(mCurrentSelection);
		setViewBy(mCurrentViewBy);
		setTitle(mTitle);
		setViewByListGrid(mSpec.viewByListGridId);
		Log.i(TAG, "initData END");
	}
	
	/**
	 * Does nothing if the root view has no view with this id.
	 */
	private void setDrawable(int viewid, int resid)
	{
		ImageView v = (ImageView)mRootView.findViewById(viewid);
		if (v != null) {
			v.setBackgroundDrawable(mActivity.getResources().getDrawable(resid));
		}
	}
	
	private void setText(int viewid, int stringid)
	{
		TextView v = (TextView)mRootView.findViewById(viewid);
		if (v != null) {
			v.setText(mActivity.getResources().getString(stringid));
		}
	}
	
	/**
	 * Null is ignored. All three tabs are enabled first and then the current tab is disabled, so
	 * only the current one ends up disabled; reversing those steps would leave it enabled.
	 */
	public void setSelection(SelectionType selection) {
		if (selection != null) {
			Log.i(TAG, "setSelection " + selection);

			mCurrentSelection = selection;
			
			setText(R.id.TopSelectionTitle, mCurrentSelection.idStringRes);
			
			setDrawable(R.id.TopImageViewSelectionSwitch, mCurrentSelection.idIconRes);
			mRootView.findViewById(R.id.TopImageButtonLocal).setEnabled(true);
			mRootView.findViewById(R.id.TopImageButtonHome).setEnabled(true);
			mRootView.findViewById(R.id.TopImageButtonPlaylist).setEnabled(true);
			mRootView.findViewById(mCurrentSelection.idTab).setEnabled(false);
			Log.i(TAG, "setSelection END " + selection);
		}
	}
	
	/**
	 * Maps the flag to the list or grid item id and defers to the int overload.
	 */
	public void setViewByListGrid(boolean isList){
		Log.d(TAG, "setViewByListGrid isList=" + isList);
		if (isList){
			setViewByListGrid(R.id.TopViewByList);
		}
		else{
			setViewByListGrid(R.id.TopViewByGrid);
		}
	}
	
	/**
	 * Refresh the current ViewByListGrid by resource id description
	 * @param id		viewById
	 */
	public void setViewByListGrid(int id){
		if (mSpec != null){
			Log.d(TAG, "setViewByListGrid by id=" + id);
			mSpec.viewByListGridId = id;
			if (id == R.id.TopViewByList){
				((TextView)mRootView.findViewById(R.id.TopButtonViewByListGrid).
						findViewById(R.id.TopViewByListGridTitle)).setText(mActivity.getString(R.string.List_view));
			}
			else{
				((TextView)mRootView.findViewById(R.id.TopButtonViewByListGrid).
						findViewById(R.id.TopViewByListGridTitle)).setText(mActivity.getString(R.string.Grid_view));
			}
		}
	}
	
	/**
	 * Refresh the current Module by resource id description
	 */
	public void setModule()
	{
		if (mSpec != null){
			Log.i(TAG, "setModule");
			setText(R.id.TopTextViewModuleName, mSpec.moduleNameResId);
			setDrawable(R.id.TopImageViewModuleSwitch, mSpec.moduleDrawableResId);
		}
	}
	
	/**
	 * Null is ignored, which is how the Playlist tab keeps whatever view-by is current.
	 */
	public void setViewBy(ViewByType viewby)
	{
		if (viewby != null) {
			Log.i(TAG, "setViewBy: " + viewby);

			mCurrentViewBy = viewby;
			
			setText(R.id.TopViewByTitle, mCurrentViewBy.idStringRes);
			setDrawable(R.id.TopImageViewViewbySwitch, mCurrentViewBy.idIconRes);
		}
	}
	
	/**
	 * Uses the Home-specific layout, root, map and listener while Home is selected and the spec's
	 * otherwise. The current view-by id must exist in the chosen layout, or findViewById returns
	 * null here.
	 */
	private void showViewByPopUp(View v){
		if (mSpec.viewByDMS != null && mSpec.viewBy != null) {

			Log.i(TAG, "showViewByPopUp: mCurrentViewBy.id:" + mCurrentViewBy.id);
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
			
			int viewbyLayout;
			if (mCurrentSelection.isHome()) {
				viewbyLayout = R.layout.top_viewby_dms_popup;
			} else {
				viewbyLayout = mSpec.viewByPopupLayoutId;
			}
			
			mViewPopupViewBy = inflater.inflate(viewbyLayout, null, false);
			
			int rootid;
			if (mCurrentSelection.isHome()) {
				rootid = R.id.TopViewByDMSRoot;
			} else {
				rootid = mSpec.viewByRootId;
			}
			ViewGroup root = (ViewGroup) mViewPopupViewBy.findViewById(rootid);
			// Only direct children of the root are re-enabled before the current item is disabled.
			for (int i = 0; i < root.getChildCount(); i++) {
				root.getChildAt(i).setEnabled(true);
			}
			mViewPopupViewBy.findViewById(mCurrentViewBy.id).setEnabled(false);
			SparseArray<TopBarViewBy> arrayMap;
			if (mCurrentSelection.isHome()) {
				arrayMap = mSpec.viewByDMS;
			} else {
				arrayMap = mSpec.viewBy;
			}
			
			View.OnClickListener listener;
			if (mCurrentSelection.isHome()) {
				listener = mOnViewByDMSListener;
			} else {
				listener = mOnViewByListener;
			}
			// Only items whose ids are keys in the chosen map get a click listener; other items in
			// the layout stay inert.
			for (int i = 0; i < arrayMap.size(); i++) {
				int key = arrayMap.keyAt(i);
				mViewPopupViewBy.findViewById(key).setOnClickListener(listener);
			}
			
			showPopup(mViewPopupViewBy, mSpec.viewByPopupSizeWidth, mSpec.viewByPopupSizeHeight, v, 0, 0, false);
		}
	}
	
	/**
	 * Disables the current module's button so that only other modules can be picked; getDimension
	 * returns pixels as a float, which the casts truncate.
	 */
	private void showModulePopUp(View v)
	{
		Log.i(TAG, "showModulePopUp: mSpec.moduleButtonId:" + mSpec.moduleButtonId);
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		mViewPopupModule = inflater.inflate(R.layout.top_module_popup, null, false);
		mViewPopupModule.findViewById(mSpec.moduleButtonId).setEnabled(false);
		for (int i = 0; i < mModuleIdMap.size(); i++) {
			int key = mModuleIdMap.keyAt(i);
			mViewPopupModule.findViewById(key).setOnClickListener(mOnModuleListener);
		}
		int window_height = (int)mActivity.getResources().getDimension(R.dimen.top_module_popupsize_height);
		int window_width = (int)mActivity.getResources().getDimension(R.dimen.top_module_popupsize_width);
		showPopup(mViewPopupModule, window_width, window_height, v, 0, 0, false);
	}
	
	/**
	 * Stores its content in mViewPopupModule, the same field the module popup uses, so
	 * closeAllPopup detaches it the same way.
	 */
	private void showViewByListGridPopUp(View v){
		Log.i(TAG, "showViewByListGridPopUp: mSpec.moduleButtonId:" + mSpec.moduleButtonId);
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		mViewPopupModule = inflater.inflate(R.layout.top_viewby_mode_popup_, null, false);
		// Any id other than TopViewByList is shown as grid, so the grid item is disabled then.
		int currentModeId = (mSpec.viewByListGridId == R.id.TopViewByList) ? R.id.TopViewByList : R.id.TopViewByGrid;
		mViewPopupModule.findViewById(currentModeId).setEnabled(false);
		for (int i = 0; i < mViewByListGridIdMap.size(); i++) {
			int key = mViewByListGridIdMap.keyAt(i);
			mViewPopupModule.findViewById(key).setOnClickListener(mOnViewByListGridListener);
		}
		int window_height = (int)mActivity.getResources().getDimension(R.dimen.top_module_popupsize_height);
		int window_width = (int)mActivity.getResources().getDimension(R.dimen.top_module_popupsize_width);
		showPopup(mViewPopupModule, window_width, window_height, v, 0, 0, false);
	}
	
	/**
	 * Enables each selection item, then disables the current one, before attaching
	 * mOnSelectionListener to all three.
	 */
	private void showSelectionPopup(View v)
	{
		Log.i(TAG, "showSelectionPopup: mCurrentSelection.selectionid:" + mCurrentSelection.idSelection);
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		mViewPopupSelection = inflater.inflate(R.layout.top_selection_popup, null, false);
		for (int i = 0; i < mInfoPopupIdMap.size(); i++) {
			mViewPopupSelection.findViewById(mInfoPopupIdMap.keyAt(i)).setEnabled(true);
		}
		mViewPopupSelection.findViewById(mCurrentSelection.idSelection).setEnabled(false);
		for (int i = 0; i < mInfoPopupIdMap.size(); i++) {
			int key = mInfoPopupIdMap.keyAt(i);
			mViewPopupSelection.findViewById(key).setOnClickListener(mOnSelectionListener);
		}
		
		int window_height = (int)mActivity.getResources().getDimension(R.dimen.top_select_popupsize_height);
		int window_width = (int)mActivity.getResources().getDimension(R.dimen.top_select_popupsize_width);
		showPopup(mViewPopupSelection, window_width, window_height, v, 0, 0, false);
	}
	
	/**
	 * The tool button uses mButtonListener, so a click calls jsController + ".onMenu".
	 */
	private void showToolPopup(View v){
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		mViewPopupTool = inflater.inflate(R.layout.top_tool_popup, null, false);
		mViewPopupTool.findViewById(R.id.ToolBtn).setOnClickListener(mButtonListener);
		
		int window_height = (int) mActivity.getResources().getDimension(R.dimen.top_tool_popupsize_height);
		int window_width = (int) mActivity.getResources().getDimension(R.dimen.top_tool_popupsize_width);
		showPopup(mViewPopupTool, window_width, window_height, v, 0, 0, false);
	}
	
	/**
	 * Does nothing while a popup is showing, so only one popup is open at a time. The popup is
	 * focusable, and the empty BitmapDrawable background lets touches outside dismiss it. Every
	 * caller passes center false and zero offsets, so each popup drops down at the anchor's
	 * lower-left corner.
	 */
	private void showPopup(View contentview, int popup_width, int popup_height, View anchor, int xoff, int yoff, boolean center)
	{
		if (mPopUp == null || !mPopUp.isShowing()){
			mPopUp = new PopupWindow(contentview, popup_width, popup_height, true);
			mPopUp.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
			mPopUp.setOutsideTouchable(true);
			
			int xpos = 0;
			if (center)
			{
				// Compute the proper position of popup
        		final int screenwidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        		xpos = (screenwidth - mPopUp.getWidth())/2;
        		
        		final int[] location = new int[2];
        		anchor.getLocationInWindow(location);
        		xpos -= location[0];
			}
			
			mPopUp.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() 
				{
					if (mListener != null){
						mListener.OnDismissPopUp();
					}
				}
			});
			
			// The listener is told before showAsDropDown, so it can react before the popup
			// appears.
			if (mListener != null){
				mListener.OnPreShowPopUp();
			}
			
			mPopUp.showAsDropDown(anchor, xpos+xoff, yoff);
		}
	}
	
	/**
	 * The string is parsed as HTML, so markup such as <b> is rendered; without a title view
	 * nothing changes, mTitle included.
	 */
	public void setTitle(String str)
	{
		Log.i(TAG, "setTitle: [" + str + "]");
        TextView v = (TextView)mRootView.findViewById(R.id.TopTextViewTitle);
        if (v != null) {
    		mTitle = str;
    		
        	v.setText(Html.fromHtml(str));
        }
	}
	
	/**
	 * Resets to Local and the first view-by, then initData redraws all state, setting the
	 * selection a second time.
	 */
	public void reset()
	{
    	Log.i(TAG, "reset");
		setSelection(SelectionType.Local);
		resetViewBy();
		initData();
	}
	
	/**
	 * Picks the view-by map for the current selection and shows the ViewByType at index 0, which
	 * in a SparseArray is the entry with the smallest view id.
	 */
	public void resetViewBy()
	{
    	Log.i(TAG, "resetViewBy");
		SparseArray<TopBarViewBy> mapViewBy;
		if (mCurrentSelection.isHome()) {
			mapViewBy = mSpec.viewByDMS;
		} else {
			mapViewBy = mSpec.viewBy;
		}
		if (mapViewBy != null){
	        setViewBy(mapViewBy.valueAt(0).viewby);
		}
	}
	
	 /**
     * @param jsDomName the js dom name of html element
     * @return id of the required view which is binded to that js dom
     */
    public int getViewIdByString(String jsDomName){
    	
    	int res = -1;
    	if(jsDomName.compareTo("this.doms.topViewByDiv") == 0){
			res = R.id.TopButtonViewBy;
		}
    	else if(jsDomName.compareTo("this.doms.topDetailTitle") == 0){
			res = R.id.TopTextViewTitle;
		}
		else if(jsDomName.compareTo("this.doms.topRefreshBtn") == 0){
			res = R.id.TopImageButtonRefresh;
		}
		else if(jsDomName.compareTo("this.doms.topTabParent") == 0){
			res = R.id.TopLayoutParent;
		}
		else if(jsDomName.compareTo("this.doms.topModuleCombobox") == 0){
			res = R.id.TopLayoutModule;
		}
		else if (jsDomName.compareTo("this.doms.topOverFlowBtn") == 0) {
			res = R.id.TopImageButtonOverFlow;
		}
		else if (jsDomName.compareTo("this.doms.topViewByListGridBtn") == 0) {
			res = R.id.TopButtonViewByListGrid;
		}
    	
    	return res;
    }
    
    public boolean isHome(){
    	return mCurrentSelection.isHome();
    }
	
	/**
	 * Bind the TopBar to its root view and restore the current state
	 */
	public void setRootView(View root){
		Log.i(TAG, "setRootView");
		mRootView = root;
		initListener();
		setModule();
		setTitle(mTitle); // the TopBar object stores the current title
		setViewBy(mCurrentViewBy);
		setSelection(mCurrentSelection);
		setViewByListGrid(mSpec.viewByListGridId);
		if(mShowSavingButton){
			showSavingButton();
		}
	}
	
	/**
	 * Looks up the clicked tab's TopBarInfo, locks, closes popups, updates selection and view-by,
	 * then calls drawViewSelected with jsCmd, for example "home" for the Home tab.
	 */
	private OnClickListener mOnTabListener = new OnClickListener() 
	{
		public void onClick(View v)
		{
			TopBarInfo curr = mInfoTabIdMap.get(v.getId());

    		if (curr != null) {
    			Log.i(TAG, "mOnTabListener");
    			lockButton();
				closeAllPopup();
				setSelection(curr.selection);
				setViewBy(curr.viewby);
				String params[] = { curr.jsCmd };
				mActivity.CallJSFunction(mSpec.jsController + ".drawViewSelected", params);
    		}
		}
	};
	
	/**
	 * Same steps as the tab listener, but the lookup uses the selection popup's item ids.
	 */
	private OnClickListener mOnSelectionListener = new OnClickListener() 
	{
		public void onClick(View v)
		{
			TopBarInfo curr = mInfoPopupIdMap.get(v.getId());
			if (curr != null) {
    			Log.i(TAG, "mOnSelectionListener");
    			lockButton();
				closeAllPopup();
				setSelection(curr.selection);
				setViewBy(curr.viewby);
				String params[] = { curr.jsCmd };
				mActivity.CallJSFunction(mSpec.jsController + ".drawViewSelected", params);
    		}
		}
	};
	
	/**
	 * Used for non-Home selections; the clicked item's spec entry sets the displayed view-by and
	 * its jsCmd is passed to viewBySelected.
	 */
	private OnClickListener mOnViewByListener = new OnClickListener() 
	{
		public void onClick(View v)
		{
			if (mSpec.viewBy != null) {
				TopBarViewBy vby = mSpec.viewBy.get(v.getId());
				if (vby != null) {
	    			Log.i(TAG, "mOnViewByListener");
	    			lockButton();
					closeAllPopup();
					setViewBy(vby.viewby);
					String[] params = { vby.jsCmd };
					mActivity.CallJSFunction(mSpec.jsController + ".viewBySelected", params);
	    		}
			}
		}
	};
	
	/**
	 * Used while Home is selected, with entries from viewByDMS instead of viewBy.
	 */
	private OnClickListener mOnViewByDMSListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSpec.viewByDMS != null) {
				TopBarViewBy vby = mSpec.viewByDMS.get(v.getId());
				if (vby != null) {
	    			Log.i(TAG, "mOnViewByDMSListener");
	    			lockButton();
					closeAllPopup();
					setViewBy(vby.viewby);
					String[] params = { vby.jsCmd };
					mActivity.CallJSFunction(mSpec.jsController + ".viewBySelected", params);
	    		}
			}
		}
	};

	/**
	 * Does not change the bar's module text; it only passes the module string, for example
	 * "Photo", to moduleSelected.
	 */
	private View.OnClickListener mOnModuleListener = new View.OnClickListener(){
		public void onClick(View v){
			String str = mModuleIdMap.get(v.getId());
			if (str != null) {
    			Log.i(TAG, "mOnModuleListener");
    			lockButton();
				closeAllPopup();
				String[] params = { str };
				mActivity.CallJSFunction(mSpec.jsController + ".moduleSelected", params);
    		}
		}
	};
	
	/**
	 * Clicking the list item, for example, stores TopViewByList, shows the List_view string and
	 * passes "list" to viewByListGridSelected.
	 */
	private OnClickListener mOnViewByListGridListener = new View.OnClickListener(){
		public void onClick(View v){
			String str = mViewByListGridIdMap.get(v.getId());
			if (str != null) {
    			Log.i(TAG, "mOnViewByListGridListener");
    			lockButton();
				closeAllPopup();
				setViewByListGrid(v.getId());
				String[] params = { str };
				mActivity.CallJSFunction(mSpec.jsController + ".viewByListGridSelected", params);
    		}
		}
	};
	
	/**
	 * The mapped string is the function name itself; for example the back button calls
	 * jsController + ".backBtnClicked" with null parameters.
	 */
	private OnClickListener mButtonListener = new OnClickListener() {
		public void onClick(View v){
			String str = mButtonIdMap.get(v.getId());
			if (str != null) {
    			Log.i(TAG, "mButtonListener");
    			lockButton();
				closeAllPopup();
				mActivity.CallJSFunction(mSpec.jsController + "." + str, null);
    		}
		}
	};
	
	/**
	 * The save button's background must be an AnimationDrawable, or the cast throws
	 * ClassCastException. The flag is recorded only when the view exists, and setRootView replays
	 * it.
	 */
	public void showSavingButton(){
		View img = mRootView.findViewById(R.id.TopImageButtonSave);
		if(img != null){
			Log.i(TAG, "showSavingButton");
			mShowSavingButton = true;
			img.setVisibility(View.VISIBLE);
			AnimationDrawable save = (AnimationDrawable)img.getBackground();
			save.start();
		}
	}
	
	/**
	 * Stops the animation before hiding the view and clears the flag, so setRootView will not show
	 * it again.
	 */
	public void hideSavingButton(){
		View img = mRootView.findViewById(R.id.TopImageButtonSave);
		if(img != null){
			Log.i(TAG, "hideSavingButton");
			mShowSavingButton = false;
			AnimationDrawable save = (AnimationDrawable)img.getBackground();
			save.stop();
			img.setVisibility(View.GONE);
		}
	}
}
