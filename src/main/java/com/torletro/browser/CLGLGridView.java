/*
 * Shows a grid of media items on an OpenGL surface and fills it from a caller that pushes items in
 * batches. The data controller pulls items through onGetDataPreLoadSync. That method asks the grid
 * listener for a range via OnGetPreload, then blocks on mLockDataLoader until addData delivers a
 * batch ending with isEnd, or until clearAll or setTotalDataLength wakes it. The renderer draws
 * into a GLRootView placed inside the parent's gl_root_view_layout container. Lifecycle calls
 * pause or resume the renderer while holding the render-thread lock. A static placeholder
 * GLRootView can be parked in a parent and is removed once the real view is added.
 */
package com.torletro.browser;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.gridview.CLGLConfig;
import com.torletro.gridview.CLMediaData;
import com.torletro.gridview.CLMediaDataController;
import com.torletro.gridview.CLMediaDataRenderer;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.gridview.gl.GLView;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapEx;
import com.torletro.util.MiscUtils;

import java.util.ArrayList;

public class CLGLGridView implements ContentBrowserView 
{
	/**
	 * Callbacks to the owner: OnGetPreload asks for items in [start, end) with end = start + 50,
	 * OnItemCountChanged follows the renderer's count change, and OnLayout is forwarded from the
	 * renderer.
	 */
	public static interface OnGridViewListener 
	{
		public abstract void OnGetPreload(int start, int end);
		public abstract void OnItemCountChanged();
		public abstract void OnLayout();
	}
	/**
	 * Edit switches the renderer into check mode through setMode; Normal switches it off.
	 */
	public static enum Mode
	{
		Normal,
		Edit,
	}

	private static final String TAG = "CLGLGridView";
	private CLGLConfig.SlotSpec mCurrSlotSpec = null;
	private CLGLConfig.LabelSpec mCurrLabelSpec = null;
	private CLMediaDataRenderer mDataRenderer = null;
	private CLMediaDataController mDataController = null;
	private ContentBrowserView.onClickListener mClickListener = null;
	private ContentBrowserView.CaptionType mCaptionType = ContentBrowserView.CaptionType.Unknown;
	private Mode mCurrMode = Mode.Normal;
	private final OnGridViewListener mListener;
	private final Activity mActivity;
	private ViewGroup mParentView = null;
	private GLRootView mGLRootView = null;
	private GLView mRootPane = null;

	/**
	 * Set false by start and true when the renderer reports an item count change, so isReady
	 * reflects whether the grid has received items since the last start.
	 */
	private boolean mIsReady = false;
	/**
	 * True while a batch is still arriving (addData called with isEnd false); the loader waits on
	 * mLockDataLoader while it is set.
	 */
	private boolean mIsAddingData = false;

	/**
	 * Placeholder shared by all instances and guarded by mGLTempLock; it is created at most once
	 * until removeGLTemp detaches it and clears the reference.
	 */
	private static GLRootView mGLTemp = null;
	private static Object mGLTempLock = new Object();
	/**
	 * A null parent does nothing. Otherwise the placeholder is created if needed, detached from
	 * any earlier parent so addView does not fail, and attached to the new parent.
	 */
	public static void addGLTemp(Activity activity, ViewGroup parent)
	{
		if(parent != null)
		{
			synchronized(mGLTempLock)
			{
				if(mGLTemp == null)
					mGLTemp = new GLRootView(activity);
				if(mGLTemp.getParent() != null)
				{
					Log.w(TAG, "addGLTemp: mGLTemp already got a parent");
					((ViewGroup)mGLTemp.getParent()).removeView(mGLTemp); 		
				}
				parent.addView(mGLTemp);
			}
		}
	}

	/**
	 * The reference is cleared only when the placeholder had a parent; one that was created but
	 * never attached is kept for the next addGLTemp.
	 */
	public static void removeGLTemp()
	{
		synchronized(mGLTempLock)
		{
			if( mGLTemp != null && mGLTemp.getParent() != null )
			{
				((ViewGroup)mGLTemp.getParent()).removeView(mGLTemp); 
				mGLTemp = null;
			}
		}
	}
	
	/**
	 * Buffer filled by addData and handed to the data controller as the same list instance, so a
	 * later clear() also empties what the controller received.
	 */
	private ArrayList<CLMediaData> mReloadedDatas = new ArrayList<CLMediaData>();
	/**
	 * Id given to the next added item; reset to 0 by clearAll and compared with the requested
	 * start to decide whether a new batch must be fetched.
	 */
	private int mLastDataIdx = 0;
	/**
	 * Position in mReloadedDatas where the latest complete batch begins; mLastAddedDataLength
	 * counts the items of the batch now arriving.
	 */
	private int mLastAddedDataIndex = 0;
	private int mLastAddedDataLength = 0;
	@Override
	public void addData(boolean isEnd, String title, String album, String artist, String albumArt, String type, int state, String filepath, String duration, String size, String childCount, String addedDate, String modifiedDate, String takenDate, String orientation)
	{
		// Each call appends one item. The batch counter is bumped outside the lock, before the
		// item is actually stored.
		mIsAddingData = !isEnd;
		mLastAddedDataLength ++;
		synchronized(mLockDataLoader)		
		{
			// Ids are sequential across batches until clearAll resets mLastDataIdx, so an item's
			// id is its position in the whole grid.
			int idx = mLastDataIdx;
			mLastDataIdx ++;
			
			CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
			CLMediaData data = new CLMediaData(idx);
			data.id = idx;
			data.thumbnailPath = albumArt;
			data.spec = config.getSlotSpec(type);
			data.caption = "";
			data.state = state;
			// Unknown or any other caption type falls through to the combined form, e.g. title
			// "Song" and artist "Band" give "Song/Band".
			if(mCaptionType == ContentBrowserView.CaptionType.Artist) {
				data.caption = artist;
			}
			else if(mCaptionType == ContentBrowserView.CaptionType.Album) {
				data.caption = album;
			}
			else if(mCaptionType == ContentBrowserView.CaptionType.Title) {
				data.caption = title;
			}
			else {
				data.caption = title + "/" + artist;
			}

			// An orientation that parses to 0 leaves the item's default orientation untouched.
			int ori = MiscUtils.castStringToInt(orientation);
			if( ori != 0 )
				data.orientation = ori;

			Log.d(TAG, "onGetDataPreLoadSync addData " + data.caption + " " + data.orientation);
			mReloadedDatas.add(data);
			if(isEnd)
			{
				// Example: 5 older items stay in the buffer and a 4-item batch arrives, so the
				// size is 9 and the index is 5; the loader then trims the first 5. When the loader
				// cleared the buffer before requesting, the index is 0 and nothing is trimmed.
				mLastAddedDataIndex = mReloadedDatas.size() - mLastAddedDataLength;
				mLastAddedDataLength = 0;
				Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll mLastAddedDataIndex:" + mLastAddedDataIndex + " mLastAddedDataLength:" + mLastAddedDataLength);
				// Wakes the loader blocked in onGetDataPreLoadSync once the whole batch is
				// present.
				mLockDataLoader.notifyAll();
			}
		}
	}

	/**
	 * The photo-folder specs are the defaults until setType picks others. The view must be a
	 * ViewGroup, because addGLView searches it for the container.
	 */
	public CLGLGridView(Activity activity, View view, OnGridViewListener listener)
	{
		mActivity = activity;
		mParentView = (ViewGroup)view;
		mListener = listener;

		CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
		mCurrLabelSpec = config.labelSpec;
		mCurrSlotSpec = config.photoFolderSlotViewSpec;
		this.onCreate();	
	}

	public void onCreate() 
	{
		// Order matters: the GL root view and the controller must exist before initializeViews
		// passes both to the renderer.
		this.addGLView();
		this.initializeData();
		this.initializeViews();
	}

	private void initializeData()
	{
		mDataController = new CLMediaDataController(new Handler(mActivity.getMainLooper()));
		mDataController.setContentLoaderListener(new CLMediaDataControllerListener());
	}

	private void initializeViews()
	{
		Log.i(TAG, "initializeViews");
		// The pane gives the slot view its full width and height on every layout.
		mRootPane = new GLView()
		{
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				// the slot view fills the whole pane
				mDataRenderer.layout(0, 0, right - left, bottom - top);
			}
		};
		mDataRenderer = new CLMediaDataRenderer(mActivity, mDataController, mGLRootView, mCurrSlotSpec, mCurrLabelSpec);
		mDataRenderer.setListener(new CLMediaDataRendererListener());
		mRootPane.addComponent(mDataRenderer.getSlotView());
		mGLRootView.setContentPane(mRootPane);
		Log.i(TAG, "initializeViews End");
	}

	/**
	 * The GL view pauses first. The renderer is then paused under the render-thread lock, and the
	 * lock is released in finally even if pause throws.
	 */
	@Override
	public void onPause() 
	{
		if(mGLRootView == null)
		{
			Log.e(TAG, "onPause mGLRootView is null!");
			return;
		}
		if(mDataRenderer == null)
		{
			Log.e(TAG, "onPause mDataRenderer is null!");
			return;
		}
		Log.i(TAG, "onPause");
		mGLRootView.onPause();
		mGLRootView.lockRenderThread();
		try {
			mDataRenderer.pause();
		} finally {
			mGLRootView.unlockRenderThread();
		}
		Log.i(TAG, "onPause End");
	}

	/**
	 * The content pane is detached and the GL view removed from its parent before the renderer is
	 * destroyed. Afterwards most methods here log and return because the fields are null.
	 */
	public void onDestroy() 
	{
		Log.i(TAG, "onDestroy");
		if (mDataController != null) 
		{
			mDataController.clearAll();
			mDataController = null;
		}
		if( mRootPane != null )
			mRootPane = null;
		if( mGLRootView != null )
		{
			mGLRootView.setContentPane(null);
			this.removeGLView();
			mGLRootView = null;
		}
		if( mDataRenderer != null )
		{
			mDataRenderer.onDestroy();
			mDataRenderer = null;
		}
		Log.i(TAG, "onDestroy End");
	}

	/**
	 * This reverses onPause: the renderer resumes under the lock before the GL view resumes and is
	 * redrawn.
	 */
	@Override
	public void onResume() 
	{
		if(mGLRootView == null)
		{
			Log.e(TAG, "onResume mGLRootView is null!");
			return;
		}
		if(mDataRenderer == null)
		{
			Log.e(TAG, "onResume mDataRenderer is null!");
			return;
		}
		Log.i(TAG, "onResume");
		mGLRootView.lockRenderThread();
		try {
			mDataRenderer.resume();
		} finally {
			mGLRootView.unlockRenderThread();
		}
		mGLRootView.onResume();
		mGLRootView.postInvalidate(); // for draw GL data again
		Log.i(TAG, "onResume End");
	}

	@Override
	public void start() 
	{
		Log.i(TAG, "start");
		mIsReady = false;
	}

	/**
	 * clearAll needs the GL view, the renderer and the controller, so it must run before onDestroy
	 * nulls them.
	 */
	@Override
	public void leave() 
	{
		Log.i(TAG, "leave");
		this.onPause();	
		this.toggleView(false);
		this.clearAll();
		this.onDestroy();	
	}

	/**
	 * Paired with postConfigChanged: mGLRootView is kept, so addGLView re-attaches the same
	 * instance afterwards.
	 */
	@Override
	public void preConfigChanged() 
	{
		Log.i(TAG, "preConfigChanged");
		this.setOnConfigChangedState(true);
		this.onPause();
		this.removeGLView();
	}

	@Override
	public void postConfigChanged() 
	{
		Log.i(TAG, "postConfigChanged");
		this.setOnConfigChangedState(false);
		this.addGLView();
		this.onResume();
	}

	/**
	 * runGLinvalidate is only logged. The grid is emptied and the controller is told the new
	 * total.
	 */
	@Override
	public void reload(int totalSize, boolean runGLinvalidate) 
	{
		Log.i(TAG, "reload: totalSize:" + totalSize + " withReset:" + runGLinvalidate);
		this.clearAll();
		this.setTotalMediaSize(totalSize);
	}

	/**
	 * The label and slot specs are both looked up by the mode string and pushed to the renderer,
	 * with animation turned on for the change.
	 */
	@Override
	public void setType(String contentBrowserMode) 
	{
		Log.v(TAG, "setType: " + contentBrowserMode);
		CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
		mCurrLabelSpec = config.getLabelSpec(contentBrowserMode);
		mCurrSlotSpec = config.getSlotSpec(contentBrowserMode);
		this.setSlotSpec(mCurrSlotSpec);
		this.setLabelSpec(mCurrLabelSpec);
		this.toggleGridNeedsAnimation(true);
	}

	@Override
	public void setCaptionType(ContentBrowserView.CaptionType type)
	{
		Log.v(TAG, "setCaptionType " + type);
		mCaptionType = type;
	}

	@Override
	public void setHighlightState(boolean state) 
	{
		mDataRenderer.setHighlightState(state);
	}

	private void setLabelSpec(CLGLConfig.LabelSpec spec) 
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "setLabelSpec mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setLabelSpec " + spec);
		mDataRenderer.setLabelSpec(spec);
	}

	public void setTopBottomHeight(int top, int bottom)
	{
		if( mGLRootView == null )
		{
			Log.e(TAG, "setTopBottomHeight mGLRootView is null!");
			return;
		}
		Log.v(TAG, "setTopBottomHeight: top:" + top + " bottom:" + bottom);
		mGLRootView.setTopBottomHeight(top, bottom);
	}
	
	public void setBackground(BitmapEx bitmapEx)
	{
		if( bitmapEx == null )
			return;
		if( mGLRootView == null )
		{
			Log.e(TAG, "setBackground mGLRootView is null!");
			return;
		}
		Log.v(TAG, "setBackground " + bitmapEx);
		mGLRootView.setBackground(bitmapEx);
	}

	public void setDisableLabel(boolean disable_label)
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "setDisableLabel mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setDisableLabel: " + disable_label);
		mDataRenderer.setDisableLabel(disable_label);
	}

	private void setSlotSpec(CLGLConfig.SlotSpec spec) 
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "setSlotSpec mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setSlotSpec: " + spec);
		mDataRenderer.setSlotSpec(spec);
	}

	/**
	 * Under the render lock the renderer is paused and emptied, the loader buffer is reset, and
	 * any waiting loader is woken so it returns instead of blocking. Then the controller is
	 * cleared and the renderer resumed. The method stops early if any of the three objects is
	 * missing.
	 */
	public void clearAll()
	{
		if( mGLRootView == null )
		{
			Log.e(TAG, "clearAll mGLRootView is null!");
			return;
		}
		if( mDataRenderer == null )
		{
			Log.e(TAG, "clearAll mDataRenderer is null!");
			return;
		}
		if (mDataController == null) 
		{
			Log.e(TAG, "clearAll mDataController is null!");
			return;
		}
		Log.i(TAG, "clearAll");
		mGLRootView.lockRenderThread();
		try {
			mDataRenderer.pause();
			mDataRenderer.clearAll();
			synchronized(mLockDataLoader)
			{
				mLastDataIdx = 0;
				mReloadedDatas.clear();
				mLockDataLoader.notifyAll();
			}
			mDataController.clearAll();
			mDataRenderer.resume();
		} finally {
			mGLRootView.unlockRenderThread();
		}
		Log.i(TAG, "clearAll End");
	}

	/**
	 * Only a non-empty poster or caption overrides the stored item. An index the renderer does not
	 * know returns null, and then nothing happens.
	 */
	@Override
	public void replaceData(int idx, String poster, String album, String caption, String artist) 
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "replaceData mDataRenderer is null!");
			return;
		}
		CLMediaData data = mDataRenderer.getMediaData(idx);
		if(data != null)
		{
			Log.d(TAG, "replaceData: " + data);
			if(poster != null && poster.length() > 0 )
				data.thumbnailPath = poster;
			if(caption != null && caption.length() > 0 )
				data.caption = caption;
			mDataRenderer.replaceData(idx, data);
		}
	}

	private void setTotalMediaSize(int total_media_size) 
	{
		if( mDataController == null )
		{
			Log.e(TAG, "setTotalMediaSize mDataController is null!");
			return;
		}
		
		Log.v(TAG, "setTotalMediaSize: " + total_media_size );
		mDataController.setTotalMediaSize(total_media_size);		
	}

	/**
	 * Returns 0 once the controller is gone, for example after onDestroy.
	 */
	public int getTotalMediaSize() 
	{
		if( mDataController == null )
		{
			Log.e(TAG, "getTotalMediaSize mDataController is null!");
			return 0;
		}
		return mDataController.getTotalMediaSize();
	}

	
	@Override
	public boolean isCheckedData(int index)
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "isCheckedData mDataRenderer is null!");
			return false;
		}
		return mDataRenderer.isCheckedData(index);
	}

	@Override
	public void setCheckedData(int index, boolean ischecked)
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "setCheckedData mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setCheckedData index:" + index + " ischecked:" + ischecked);
		if(ischecked)
			mDataRenderer.addCheckedData(index) ;
		else
			mDataRenderer.removeCheckedData(index) ;
	}

	public void setOnConfigChangedState(boolean isconfigchanged)
	{
		if( mGLRootView == null )
		{
			Log.e(TAG, "setOnConfigChangedState mGLRootView is null!");
			return;
		}
		Log.v(TAG, "setOnConfigChangedState " + isconfigchanged);
		mGLRootView.setOnConfigChangedState(isconfigchanged);
	}

	@Override
	public GLRootView getView()
	{
		return mGLRootView;
	}

	/**
	 * The placeholder is removed and an existing GL view is reused. The container is emptied so
	 * only this view fills it. If the container is missing, the view is created but not attached.
	 */
	public void addGLView()
	{
		Log.i(TAG, "addGLView");
		this.removeGLTemp();
		if(mGLRootView == null)
			mGLRootView = new GLRootView(mActivity);
		RelativeLayout glContainer = (RelativeLayout) mParentView.findViewById(R.id.gl_root_view_layout);
		if( glContainer != null )
		{
			glContainer.removeAllViews();
			glContainer.addView(mGLRootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void removeGLView() {
		if( mGLRootView == null )
		{
			Log.e(TAG, "removeGLView mGLRootView is null!");
			return;
		}
		Log.i(TAG, "removeGLView");
		if(mGLRootView.getParent()!= null)
			((ViewGroup)mGLRootView.getParent()).removeView(mGLRootView);
	}

	public void toggleGridNeedsAnimation(boolean state) 
	{
		if(mDataRenderer != null)
			mDataRenderer.toggleAnimation(state);
	}

	/**
	 * Clears the adding state and wakes any waiting loader, so a blocked onGetDataPreLoadSync can
	 * continue, then records the count as the total size.
	 */
	@Override
	public void setTotalDataLength(int count) 
	{
		Log.v(TAG, "setTotalDataLength: " + count);
		mIsAddingData = false;
		synchronized(mLockDataLoader)
		{
			mLockDataLoader.notifyAll();
		}
		this.setTotalMediaSize(count);
	}

	/**
	 * Hiding does nothing here; showing only forces a redraw.
	 */
	@Override
	public void toggleView(boolean visible)
	{
		Log.v(TAG, "toggleView:" + visible);
		if(visible)
		{
			if( mGLRootView == null )
			{
				Log.e(TAG, "toggleView mGLRootView is null!");
				return;
			}
			mGLRootView.postInvalidate();
		}
	}

	@Override
	public void setParentView(ViewGroup parent)
	{
		Log.v(TAG, "setParentView " + parent);
		mParentView = parent;
	}

	@Override
	public void setOnClickListener(ContentBrowserView.onClickListener listener)
	{
		Log.v(TAG, "setOnClickListener " + listener);
		mClickListener = listener;
	}

	@Override
	public boolean isReady()
	{
		return mIsReady;
	}
	
	@Override
	public void resetData()
	{		
	}
	
	/**
	 * The mode is recorded only when the renderer exists, so getMode keeps the old value after
	 * onDestroy.
	 */
	@Override
	public void setMode(Mode mode)
	{
		if( mDataRenderer == null )
		{
			Log.e(TAG, "setMode mDataRenderer is null!");
			return;
		}
		Log.v(TAG, "setMode " + mode);
		mCurrMode = mode;
		mDataRenderer.toggleCheckMode(mCurrMode == Mode.Edit);
	}
	
	public Mode getMode()
	{
		return mCurrMode;
	}

	/**
	 * Forwards taps to the click listener and renderer events to the grid listener; an item count
	 * change marks the view ready.
	 */
	private class CLMediaDataRendererListener implements CLMediaDataRenderer.OnRendererListener 
	{
		@Override
		public void onSingleTapUp(int index)
		{
			if( mClickListener != null )
				mClickListener.onSingleTapUp(index);
		}

		@Override
		public void onLongTap(int index) {
			if( mClickListener != null )
				mClickListener.onLongTap(index);
		}
		
		@Override
		public void onItemCountChanged()
		{
			Log.i(TAG, "onItemCountChanged");
			mIsReady = true;
			if( mListener != null )
				mListener.OnItemCountChanged();
		}

		@Override
		public void onLayout()
		{
			if( mListener != null )
				mListener.OnLayout();			
		}
	}
	
	private class CLMediaDataControllerListener implements CLMediaDataController.ContentLoaderListener 
	{
		/**
		 * Batch size requested from the listener, e.g. preStart 100 asks for items 100 to 150.
		 */
		private int GET_SIZE = 50;
		/**
		 * Set while a request is outstanding; a second call during that time returns null instead
		 * of waiting again.
		 */
		private boolean isGetting = false;
		@Override
		public ArrayList<CLMediaData> onGetDataPreLoadSync(int preStart) 
		{
			if( mListener == null )
				return null;

			int start = preStart;
			int end = start + GET_SIZE;

			if( !isGetting )
			{
				synchronized (mLockDataLoader) 
				{
					// An interrupt is only logged, and the loop keeps waiting while a batch is
					// incomplete.
					while(mIsAddingData)
					{
						try {
							Log.i(TAG, "onGetDataPreLoadSync isadding... waiting...");
							mLockDataLoader.wait();
						} catch (InterruptedException e) {
							Log.e(TAG, "onGetDataPreLoadSync::Cannot wait ", e);
						}					
					}

					Log.i(TAG, "onGetDataPreLoadSync start " + start + " end " + end + " mLastDataIdx " + mLastDataIdx + " mLastAddedDataIndex " + mLastAddedDataIndex);
					// When the controller asks for items at or past those already delivered, the
					// buffer is cleared and a new batch is requested; otherwise the current buffer
					// is returned.
					if( start >= mLastDataIdx )
					{
						// ask the listener for the next batch and wait until addData delivers it
						Log.i(TAG, "onGetDataPreLoadSync start getting by endOfDataHandler... waiting...");
						mReloadedDatas.clear();
						isGetting = true;
						Log.i(TAG, "onGetDataPreLoadSync mReloadedDatas.size():" + mReloadedDatas.size());
						mListener.OnGetPreload(start, end);
						try {
							// A single wait. It ends when addData completes a batch, or when
							// clearAll or setTotalDataLength wakes it, in which case the buffer
							// may be empty.
							mLockDataLoader.wait();
						} catch (InterruptedException e) {
							Log.e(TAG, "onGetDataPreLoadSync::Cannot wait ", e);
						}
						isGetting = false;
					}
					// keep only the items of the last added batch
					if( mLastAddedDataIndex > 0 && mReloadedDatas.size() > mLastAddedDataIndex)
					{
						mReloadedDatas.subList(0, mLastAddedDataIndex).clear();
					}
				}
				
				if(mReloadedDatas.size() > 0 && mReloadedDatas.get(0) != null)
					Log.i(TAG, "onGetDataPreLoadSync END -- size:" + mReloadedDatas.size() + " first:" + mReloadedDatas.get(0).caption);

				// Returns the shared buffer itself, not a copy.
				return mReloadedDatas;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Monitor guarding the buffer and the index fields, notified by addData, clearAll and
	 * setTotalDataLength. Field initializers run before the constructor body, so it is set before
	 * onCreate runs.
	 */
	private Object mLockDataLoader = new Object();
}
