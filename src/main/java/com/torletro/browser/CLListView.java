/*
 * Shows content items as rows of an Android ListView and implements ContentBrowserView on top of a
 * CLListViewAdapter. Rows arrive one at a time through addData, which turns raw strings into
 * CLListViewData. When a batch ends, addData refreshes the list if the requested range is on
 * screen and asks the OnCLListViewListener to preload the next range of up to 50 items, until the
 * adapter's real data count reaches the total from setTotalDataLength. The listener builds each
 * row in onGetView, and this class wires the row's click, long-click and checkbox handlers to
 * report positions. Thumbnail loads run as adapter thread tasks: they pause while the list is
 * dragged or flung, and on idle they resume and rows next to the visible ones are queued.
 */
package com.torletro.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.util.MiscUtils;
import com.torletro.widget.CLListViewAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class CLListView implements CLListViewAdapter.OnGetCLViewListener, ContentBrowserView {
	private static final String TAG = "CLListView";
	
    /**
     * Batch size for preload requests: mEnd is mStart + 50, capped at mTotalDataLength.
     */
    private final int GET_SIZE = 50;
    private final int FADEIN_DURATION = 500;
    /**
     * postSetToImageview fades a thumbnail from 0.2 to full opacity over 500 ms.
     */
    private final float FADEIN_FROMALPHA = (float) 0.2;
    private final float FADEIN_TOALPHA = 1;
    
    /**
     * Looked up once in the constructor; setParentView does not refresh it.
     */
    private final ViewGroup mRootView;
    
    private Activity mActivity = null;
    private ViewGroup mParentView = null;
    private ListView mListView = null;
        
    private CLListViewAdapter mCLListViewAdapter = null;
    /**
     * A single shared placeholder. setType writes its type, so a position with no data still gets
     * a default bitmap of that type. Its isDummy flag makes replaceData and setCheckedData skip
     * such positions.
     */
    private CLListViewData mDummyData = null; //returned by getItem when the adapter has no data
    
    private boolean mIsNeedHighlight = false;
	/**
	 * False until a batch ending with isEnd arrives. Only start clears it; resetData and reload
	 * leave it unchanged.
	 */
	private boolean mIsReady = false;
	private CLGLGridView.Mode mCurrMode = CLGLGridView.Mode.Normal;
	private int mTotalDataLength = 0;
	/**
	 * mStart and mEnd hold the range of the last onGetPreload request. addData uses them to decide
	 * whether the arriving batch lands on screen.
	 */
	private int mStart = 0;
	private int mEnd = 0;
    private int mListViewID = -1;
    private int mListViewRootID = -1;
    private int mListViewScrollViewParentID = -1;
    ContentBrowserView.onClickListener mListener = null;
    OnCLListViewListener mOnGetViewListener = null;

    public CLViewHolder newViewHolder() {
    	return new CLViewHolder();
    }

    public void setOnGetViewListener (OnCLListViewListener listener) {
    	mOnGetViewListener = listener;
    }
	
	/**
	 * Per-row view references. The listener's getViewHolder must return one whose checkBox is
	 * non-null, because onGetView tags and wires it. position is what the click handlers report.
	 */
	public class CLViewHolder {
        public int position;
		public ImageView thumbnail = null;
        public TextView title = null;
        public TextView duration = null;
        public TextView fileSize = null;
        public TextView lastModifiedDate = null;
        public TextView itemCount = null;
        public CheckBox checkBox = null;
    }
    
    public class CLListViewData {
    	public int id = -1;
    	public int state = -1;
        public float filesize = 0;
    	public String thumbnailURL = "";
        public String title = "";
        public String modifiedDate = "";
        public String type = "";
        public String duration = "";
        public String childCount = "";
        public boolean isChecked = false;
        public boolean isDummy = false;
        public int orientation = 0;

        /**
         * The no-argument form always marks a placeholder.
         */
        public CLListViewData() {
        	isDummy = true;
        }

        /**
         * isChecked always starts false whatever the caller passes.
         */
        public CLListViewData(int iState, float iFilesize, String iThumbnailURL, String iTitle, String iModifiedDate, String iType, String iDuration, String iChildCount, int iOrientation, boolean iDummy) {
        	state = iState;
        	filesize = iFilesize;
			thumbnailURL = iThumbnailURL;
			title = iTitle;
			modifiedDate = iModifiedDate;
			type = iType;
			duration = iDuration;
			childCount = iChildCount;
			orientation = iOrientation;
			isChecked = false;
			isDummy = iDummy;
        }
    } 
    
    /**
     * listViewID and listViewRootID must exist inside parent. listViewScrollViewParentID is only
     * resolved later, in postConfigChanged.
     */
    public CLListView(Activity activity, ViewGroup parent, int listViewID, int listViewRootID, int listViewScrollViewParentID) {
    	Log.d(TAG, "CLListView construct");

        this.mActivity = activity;
        this.mParentView = parent;
        this.mListViewID = listViewID;
        this.mListViewRootID = listViewRootID;
        this.mListViewScrollViewParentID = listViewScrollViewParentID;
        
        mRootView = (ViewGroup) mParentView.findViewById(mListViewRootID);

        mListView = (ListView) mParentView.findViewById(mListViewID);
        mCLListViewAdapter = new CLListViewAdapter (mActivity);
        // The adapter calls back into onGetView for every row it draws.
        mCLListViewAdapter.setOnGetViewListener(this);
        mDummyData = new CLListViewData();
        mListView.setAdapter(mCLListViewAdapter);        
        mIsReady = false;

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging and flinging pause the queued thumbnail tasks. Going idle resumes them,
                // queues thumbnails around the visible rows and redraws the rows.
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                	mCLListViewAdapter.pauseThreadTask();
                	break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                	mCLListViewAdapter.resumeThreadTask();
                	loadImageBeforehand();
                	mCLListViewAdapter.notifyDataSetChanged();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                	mCLListViewAdapter.pauseThreadTask();
                    break;
                }
            }
        });
        mListView.setFocusable(false);
    }

    /**
     * Never returns null: a position without data yields mDummyData, so callers should test
     * isDummy rather than null.
     */
    public CLListViewData getItem(int position) {
    	Log.d(TAG, "getItem " + position);
    	CLListViewData data = (CLListViewData) mCLListViewAdapter.getItem(position);
    	if (data == null) {
    		data = mDummyData;
    	}
    	return data;
    }

	/**
	 * Queues thumbnail loads for as many rows above and below the visible range as there are child
	 * views. Example: first=10, last=15, count=6 queues positions 9 down to 4 and 16 to 21.
	 * Positions must be above 0 and below the adapter count.
	 */
	public void loadImageBeforehand() {
		int first = mListView.getFirstVisiblePosition();
		int last = mListView.getLastVisiblePosition();
		int count = mListView.getChildCount();
		Log.d(TAG,"loadImageBeforehand "+first+" "+last+" "+count);
		for(int i=1; i<=count; i++) {
			// The position is copied into a final variable for the task. The item is fetched when
			// the task runs, not when it is queued.
			final int fposition = first-i;
			if(fposition > 0) {
				mCLListViewAdapter.addThreadTask(new Runnable() {
					@Override
					public void run() {
						CLListViewData data = getItem(fposition);
						if (data != null) {
							mCLListViewAdapter.loadThumbnail(fposition, data.thumbnailURL);
						}
						else {
							Log.w(TAG, "data == null");
						}
					}
				});
			}
			final int lposition = last+i;
			Log.d(TAG,"preload "+i+" fposition="+fposition+" lposition="+lposition);
			if(lposition < mCLListViewAdapter.getCount()) {
				mCLListViewAdapter.addThreadTask(new Runnable() {
					@Override
					public void run() {
						CLListViewData data = getItem(lposition);
						if (data != null) {
							mCLListViewAdapter.loadThumbnail(lposition, data.thumbnailURL);
						}
						else {
							Log.w(TAG, "data == null");
						}
					}
				});
			}
		}
	}
	
	public void loadThumbnailToImageview(int position, int ID, String filepath, ImageView imageView) {
		Log.d(TAG, "loadThumbnailToImageview " + position);
		
		mCLListViewAdapter.loadThumbnailToImageview(position, ID, filepath, imageView);
	}

	@Override
	public void setParentView(ViewGroup parent) {
		Log.d(TAG, "setParentView ");
	    mParentView = parent;
	}

	@Override
	public View getView() {
		Log.d(TAG, "getView");
		return mRootView;
	}

	@Override
	public void toggleView(boolean show) {
		// Hiding affects both the root and the parent, and also resets the adapter.
		if (mRootView != null) {
			Log.d(TAG, "toggleView: " + show);
			mRootView.setVisibility(show ? View.VISIBLE : View.GONE);
			mParentView.setVisibility(show ? View.VISIBLE : View.GONE);
		    if( !show ){
		    	mCLListViewAdapter.reset();
		    }
		}
	}

	@Override
	public void setMode(CLGLGridView.Mode mode) {
		Log.d(TAG, "setMode " + mode);
		mCurrMode = mode;
		// Rebinds every row so the new mode, read through getMode, is reflected.
		mCLListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void setOnClickListener(ContentBrowserView.onClickListener listener) {
		Log.d(TAG, "setOnClickListener");
		mListener = listener;
	}

	@Override
	public void setType(String type) {
		Log.d(TAG, "setType "+type);
		// Only the placeholder's type changes; rows already added keep their own type.
		mDummyData.type = type;
	}

	@Override
	public void setCaptionType(ContentBrowserView.CaptionType type) {
	}

	@Override
	public void setHighlightState(boolean set) {
		Log.d(TAG, "setHighlightState " +set);
		mIsNeedHighlight = set;
	}

	public boolean isNeedHighlight() {
		Log.d(TAG, "isNeedHighlight " + mIsNeedHighlight);
		return mIsNeedHighlight;
	}

	@Override
	public void addData(boolean isEnd, String title, String album, String artist, String albumArt, String type, int state, String filepath, String duration, String size, String childCount, String addedDate, String modifiedDate, String takenDate, String orientation) {
    	Log.d(TAG, "addData "+isEnd+ " "+title+" "+album+" "+artist+" "+albumArt+" "+filepath+" "+duration+" "+size+" "+childCount+" "+addedDate+" "+modifiedDate+" "+takenDate+" "+orientation);
    	Float filesize = (float) 0;
    	if (size != null && size.length() > 0) {
    		// Converts bytes to megabytes, e.g. "2097152" gives 2.0.
    		filesize = Float.valueOf(size)/1024/1024;
    	}
    	Long mTakenDate = (long) 0;
		try {
			mTakenDate = Long.valueOf(takenDate);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Non-positive times are shown as the epoch date.
		Date date = new Date(mTakenDate > 0 ? mTakenDate:0);
		final DateFormat datef = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    	CLListViewData data = new CLListViewData(state, filesize, albumArt, title, datef.format(date).toString(), type, duration, childCount, MiscUtils.castStringToInt(orientation), false);
    	// isEnd marks the last row of a batch, which is the only point where the list is refreshed
    	// and more data requested.
    	if (isEnd) {
    		mCLListViewAdapter.addData(data);
    		int first = mListView.getFirstVisiblePosition();
    		int last = mListView.getLastVisiblePosition();
    		// Refreshes only if the requested range overlaps the visible one: mStart is inside,
    		// mEnd is inside, or the range spans the view. Example: visible 10 to 20 with range 0
    		// to 50 matches the third case.
    		if ((mStart >= first && mStart <= last) || (mEnd >= first && mEnd <= last) || (mStart <= first && mEnd >= last)) {
    			mCLListViewAdapter.notifyDataSetChanged();
    		}
    		mIsReady = true;
    		// Example: total 120 with 50 real rows requests (50, 100). After that batch, 100 rows
    		// request (100, 120). At 120 no further request is made.
    		if (mCLListViewAdapter.getRealDataCount() < mTotalDataLength) {
    			mStart = mCLListViewAdapter.getRealDataCount();
    			mEnd = mStart + GET_SIZE;
    			if (mStart + GET_SIZE > mTotalDataLength) {
    				mEnd = mTotalDataLength;
    			}
    			if (mOnGetViewListener != null) {
    				mOnGetViewListener.onGetPreload(mStart, mEnd);
    			}
    			else {
    				Log.w(TAG, "addData mOnGetViewListener == null");
    			}
    		}
    	}
    	else {
    		// Rows inside a batch are added without a refresh.
    		mCLListViewAdapter.addData(data);
    	}
	}

	@Override
	public void replaceData(int index, String thumbnailPath, String album, String title, String artist) {
		Log.d(TAG, "replaceData "+index+" "+thumbnailPath+" "+album+" "+title);
		CLListViewData data = getItem(index);
		if (data != null && data.isDummy == false) {
			if (title != null && title.length() > 0) {
				data.title = title;
			}
			if (thumbnailPath != null && thumbnailPath.length() > 0) {
				data.thumbnailURL = thumbnailPath;
			}
			int first = mListView.getFirstVisiblePosition();
			int last = mListView.getLastVisiblePosition();
			if (index >= first && index <= last) {
				mCLListViewAdapter.notifyDataSetChanged();
			}
		}
		else {
			Log.w(TAG, "setCheckedData data not found!");
		}
	}
	
	@Override
	public void setCheckedData(int index, boolean ischecked) {
		Log.d(TAG, "setCheckedData "+index + " " + ischecked);
		// Placeholder positions are skipped; otherwise every row is redrawn.
		CLListViewData data = getItem(index);
		if (data == null || data.isDummy) {
			Log.w(TAG, "setCheckedData data not found!");
		}
		else {
			data.isChecked = ischecked;
			mCLListViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean isCheckedData(int index) {
		Log.d(TAG, "isCheckedData "+index);
		// For a position without data this returns the placeholder's flag, which stays false
		// because setCheckedData never changes it.
		CLListViewData data = getItem(index);
		if (data == null) {
			Log.w(TAG, "isCheckedData data not found!");
			return false;
		}
		return data.isChecked;
	}

	@Override
	public void reload(int totalSize, boolean noReload) {
		Log.d(TAG, "reload "+totalSize+" "+noReload);
		// The total is set after the reset, which clears the adapter's count.
		resetData();
		setTotalDataLength(totalSize);
	}

	@Override
	public boolean isReady() {
		Log.d(TAG, "isReady "+mIsReady);
		return mIsReady;
	}

	@Override
	public void start() {
		Log.d(TAG, "start()");
		mCurrMode = CLGLGridView.Mode.Normal;
		mIsReady = false;
		mStart = 0;
		mEnd = 0;
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(mCLListViewAdapter);
	}

	@Override
	public void leave() {
		Log.d(TAG, "leave()");
		mListView.setVisibility(View.INVISIBLE);
		mListView.setAdapter(null);
		mCLListViewAdapter.clearThread();
		mCLListViewAdapter.clearCache();
	}

	@Override
	public void preConfigChanged() {
		Log.d(TAG, "preConfigChanged()");
		mCLListViewAdapter.pauseThreadTask();
		((ViewGroup)mListView.getParent()).removeAllViews();
	}

	@Override
	public void postConfigChanged() {
		Log.d(TAG, "postConfigChanged()");
	    ViewGroup parent = (ViewGroup) mParentView.findViewById(mListViewScrollViewParentID);
	    parent.removeAllViews();
	    parent.addView(mListView);
		mCLListViewAdapter.resumeThreadTask();
	}

	@Override
	public void setTotalDataLength(int total) {
		Log.d(TAG, "setTotalDataLength total="+total);
		mTotalDataLength = total;
		mCLListViewAdapter.setTotalDataLength(mTotalDataLength);
	}

	@Override
	public View onGetView(int position, View view, ViewGroup parent) {
		Log.d(TAG, "onGetView " + position);
		if (mOnGetViewListener == null) {
			Log.e(TAG, "mOnGetViewListener == null");
		}
		else {
			CLListViewData data = getItem(position);
			view = mOnGetViewListener.onGetView(position, view, parent, data);
			CLViewHolder vh = mOnGetViewListener.getViewHolder(view);
			view.setOnClickListener(mRowClickListener);
			view.setOnLongClickListener(mRowLongClickListener);
			vh.checkBox.setTag(vh);
			vh.checkBox.setOnClickListener(mRowCheckBoxClickListener);
		}
		return view;
	}
	
	/**
	 * A row tap reports its holder's position as a single tap.
	 */
	private View.OnClickListener mRowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "mRowClickListener");
			if (mListener != null && mOnGetViewListener != null && mOnGetViewListener.getViewHolder(v) != null) {
				mListener.onSingleTapUp(mOnGetViewListener.getViewHolder(v).position);
			}
		}
	};
	
	/**
	 * A checkbox tap is reported as a single tap at the holder's position, the same as a row tap.
	 * setCheckedData is not called here.
	 */
	private View.OnClickListener mRowCheckBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "mRowCheckBoxClickListener");
			if (mListener != null) {
				if (mOnGetViewListener == null) {
					Log.e(TAG, "mOnGetViewListener == null");
				}
				else if (mOnGetViewListener.getViewHolder(v) != null) {
					mListener.onSingleTapUp(mOnGetViewListener.getViewHolder(v).position);
				}
			}
		}
	};

	/**
	 * Returns true only when the long tap was reported, which consumes the event. Otherwise it
	 * returns false.
	 */
	private View.OnLongClickListener mRowLongClickListener = new View.OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {
			Log.d(TAG, "mRowLongClickListener");
			if (mListener != null) {
				if (mOnGetViewListener == null) {
					Log.e(TAG, "mOnGetViewListener == null");
				}
				else if (mOnGetViewListener.getViewHolder(v) != null) {
					mListener.onLongTap(mOnGetViewListener.getViewHolder(v).position);
					return true;
				}
			}
			return false;
	  	}
	};

	@Override
	public Bitmap getBitmap(int position) {
		Log.d(TAG, "getBitmap " + position);
		Bitmap bitmap = null;
		if (mOnGetViewListener == null) {
			Log.w(TAG, "getBitmap mOnGetViewListener == null");
		}
		else {
			CLListViewData data = getItem(position);
			if (data == null) {
				Log.w(TAG, "getBitmap data not found!");
			}
			else {
				bitmap = mOnGetViewListener.getBitmap(data.thumbnailURL, data.type, data.orientation);
			}
		}
		return bitmap;
	}

	@Override
	public Bitmap getDefaultBitmap(int position) {
		Log.d(TAG, "getDefaultBitmap " + position);
		Bitmap bitmap = null;
		if (mOnGetViewListener == null) {
			Log.w(TAG, "getDefaultBitmap mOnGetViewListener == null");
		}
		else {
			CLListViewData data = getItem(position);
			if (data == null) {
				Log.w(TAG, "getDefaultBitmap data not found!");
			}
			else {
				bitmap = mOnGetViewListener.getDefaultBitmap(data.type);
			}
		}
		return bitmap;
	}

	@Override
	public void preSetToImageview(ImageView imageView) {
	}

	@Override
	public void postSetToImageview(ImageView imageView) {
        Animation animFadeIn = new AlphaAnimation(FADEIN_FROMALPHA, FADEIN_TOALPHA);
        animFadeIn.setDuration(FADEIN_DURATION);
		imageView.startAnimation(animFadeIn);
	}

	@Override
	public void resetData() {
		Log.d(TAG, "resetData");
		mCurrMode = CLGLGridView.Mode.Normal;
		mStart = 0;
		mEnd = 0;
		mListView.setAdapter(null);
		mCLListViewAdapter.clearThread();
		mCLListViewAdapter.clearCache();
		mCLListViewAdapter.clearData();
		mListView.setAdapter(mCLListViewAdapter);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		mCLListViewAdapter.pauseThreadTask();
		mCLListViewAdapter.clearCache();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		mCLListViewAdapter.resumeThreadTask();
		mCLListViewAdapter.notifyDataSetChanged();
	}
	
	public CLGLGridView.Mode getMode() {
		return mCurrMode;
	}
	
	/**
	 * Supplied by the owner. It builds rows and holders, supplies bitmaps, and fetches more data
	 * when onGetPreload is called.
	 */
	interface OnCLListViewListener {
		public CLViewHolder getViewHolder(View convertView);
		public View onGetView(int position, View convertView, ViewGroup parent, CLListViewData data);
		public Bitmap getBitmap(String uri, String type, int orientation);
		public Bitmap getDefaultBitmap(String type);
		/**
		 * start is the adapter's current real data count, and end is start + 50 at most, never
		 * past the total.
		 */
		public void onGetPreload(int start, int end);
	}
}
