/*
 * Groups music tracks into one list row per album and artist, with each row holding a sublist of
 * pooled track views, and loads album art off the UI thread. addData files each track under its
 * album key and gives it a running id. getView fills an album row with that album's tracks and
 * queues the row's art path to a background decode thread. That thread decodes and frames the
 * bitmap, then hands it to the UI thread only if the row is still on screen. Checkbox, now-playing
 * and title flags are shared state that getView reads; the setters change them and then call
 * forceNotify, because notifyDataSetChanged is overridden to do nothing. init must run before the
 * list shows anything, since it fills the view pool and attaches the adapter.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapUtil;

import java.util.ArrayList;

class ListViewAdapter extends ArrayAdapter<ListViewData> {
	private static final String TAG = "ListViewAdapter";
	private static final int MAX_CACHEBITMAP = 10; // max bitmap to cache
	private static final int MAX_ROW_VIEW_CACHE = 500; // max row view cache
	private static final int LAYOUT_FOOTER = R.layout.music_listview_footer;
	private static final int LAYOUT_ROW = R.layout.music_listview_row;
	private static final int ID_VIEW_ARTWORK = R.id.musicListViewArtwork;
	private static final int ID_VIEW_ARTWORKDEFAULT = R.id.musicListViewArtworkDefault;
	private static final int ID_VIEW_ARTWORK_ALBUM = R.id.musicListViewArtworkAlbums;
	private static final int ID_VIEW_ARTWORK_ARTIST = R.id.musicListViewArtworkArtists;
	private static final int ID_LAYOUT_ROW_LISTS = R.id.musicListViewRowLists;
	private static final int ID_VIEW_CHECKBOX = R.id.musicListViewCheckBox;
	private static final int LAYOUT_ROW_DETAILS = R.layout.music_listview_row_details;
	/**
	 * Milliseconds, as Animation.setDuration expects.
	 */
	private static final int FADEIN_DURATION = 500;

	/**
	 * Per-row state stored as the row view's tag; bitmap is the decoded artwork currently shown,
	 * so it must be recycled or handed to the cache when the row is reused.
	 */
	class ViewHolder {
		public String lastAlbumArt = null;
		public String albumArt = null;
		public Bitmap bitmap = null;
		public ImageView imgViewArtwork = null;
		public ImageView imgViewArtworkDefault = null;
		public int index = -1;
		public View rowView = null;
	}

	private final Activity mActivity;
	private final ListView mView;
	private ContentBrowserView.onClickListener mListener = null;
	/**
	 * When true, getView leaves a reused row's artwork in place and queues no decode, and the
	 * recycler listener leaves the bitmap on the row.
	 */
	private boolean mNoUpdateAlbumArt = false; // not update when scrolling
	private boolean mShowCheckbox = false;
	/**
	 * Running counter that becomes each added track's id, so ids run 0, 1, 2… in add order across
	 * all albums; the click listeners parse this id back from the index text view.
	 */
	private int mDataSize = 0;
	/**
	 * Track id that gets the playing icon; -1 matches no track because ids start at 0.
	 */
	private int mOnPlayingIndex = -1;
	/**
	 * Album of the most recently built track view; addRowDetails uses it with mLastAddedRow to
	 * draw a divider between tracks of the same album.
	 */
	private int mLastAddedAlbumId = -1;
	private View mLastAddedRow = null;
	private View mFooter = null;
	private boolean mShowArtworkTitle = false;
	/**
	 * Set when resetData starts a new decode thread; the next toggleCheckbox allows art updates
	 * once and then clears it.
	 */
	private boolean isReset = false; // reset flag
	/**
	 * getView queues art decoding only while this is true.
	 */
	private boolean addDone = false;

	/**
	 * Guards mCheckedArr and the flag changes made by the checkbox methods across threads.
	 */
	private Object LOCK_CHECK = new Object();
	/**
	 * Album keys in first-seen order; a key's index is its album id, which is also its position in
	 * mData and in the adapter.
	 */
	private ArrayList<String> mAlbumList = new ArrayList<String>();
	/**
	 * One track list per album, indexed by album id; element 0 supplies the album row's names and
	 * art path.
	 */
	private ArrayList<ArrayList<ListViewData>> mData = new ArrayList<ArrayList<ListViewData>>();
	private ArrayList<Bitmap> mCacheBitmap = new ArrayList<Bitmap>();
	private ArrayList<Integer> mCheckedArr = new ArrayList<Integer>(); // checked index
	/**
	 * Pool of pre-inflated track views, handed out in turn by getRowDetailsView.
	 */
	private ArrayList<View> mRowDetailsViewCache = new ArrayList<View>();
	/**
	 * Starts at -1 so the first view taken is index 0.
	 */
	private int mCurrRowDetailsCacheIndex = -1;
	private DecodeThread mDecodeThread = new DecodeThread();

	/**
	 * Converts an adapter position to a ListView child index, or -1 if off screen; e.g. first
	 * visible 12, no headers, position 15 gives child 3.
	 */
	private int getVisibleIndex(int position) {
		int wantedChild = position
				- (mView.getFirstVisiblePosition() - mView.getHeaderViewsCount());
		if (wantedChild < 0 || wantedChild >= mView.getChildCount())
			wantedChild = -1;
		return wantedChild;
	}

	/**
	 * Inflates all 500 track views up front with no parent, so building rows never inflates track
	 * views.
	 */
	private void initRowCache() {
		Log.d(TAG, "initRowCache");
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < MAX_ROW_VIEW_CACHE; i++) {
			View rowDetails = inflater.inflate(LAYOUT_ROW_DETAILS, null, false);
			mRowDetailsViewCache.add(rowDetails);
		}
	}

	public ListViewAdapter(Activity activity, ListView view) {
		super(activity, LAYOUT_ROW);
		Log.i(TAG, "ListViewAdapter");
		mActivity = activity;
		mView = view;
		mView.setScrollingCacheEnabled(false);
		// When a row scrolls off, its bitmap goes to the bounded cache and the row reverts to the
		// default image, so off-screen rows hold no bitmap; while updates are frozen the row keeps
		// its art for reuse.
		mView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (!mNoUpdateAlbumArt) {
					ViewHolder vh = (ViewHolder) view.getTag();
					// only cache bitmap
					addToCache(vh.bitmap);
					// the cache now owns the bitmap, so the row no longer shows it
					vh.imgViewArtwork.setImageDrawable(null);
					vh.imgViewArtwork.setVisibility(View.GONE);
					vh.imgViewArtworkDefault.setVisibility(View.VISIBLE);
					vh.bitmap = null;
				}
			}
		});
		mView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// didn't change albumart while scrolling
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll movement lifts the freeze set by checkbox or now-playing changes.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mNoUpdateAlbumArt = false;
				}
			}
		});
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					// re-enable album art updates once the user lifts the finger
					mNoUpdateAlbumArt = false;
					break;
				default:
					break;
				}
				// Returning false leaves the touch to the ListView's own handling.
				return false;
			}
		});
		// The thread waits on its empty queue until getView or replaceAlbumArt adds work.
		mDecodeThread.start();
	}

	public synchronized void setAddDone(boolean set) {
		addDone = set;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		Log.d(TAG, "getView() position=" + position);
		// position indexes mData directly, which holds because addData passes only each album's
		// first track to the adapter, in album id order.
		ListViewData data = mData.get(position).get(0);
		View rowView = convertView;
		{
			if (rowView == null) {
				// only new when it's null
				Log.d(TAG, "getView() new rowView");
				LayoutInflater inflater = (LayoutInflater) 
						mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(LAYOUT_ROW, parent, false);
				rowView.setDrawingCacheEnabled(false);
				rowView.setOnClickListener(null);
				rowView.setOnLongClickListener(null);
				vh = new ViewHolder();
				vh.imgViewArtwork = (ImageView) rowView.findViewById(ID_VIEW_ARTWORK);
				vh.imgViewArtworkDefault = (ImageView) rowView.findViewById(ID_VIEW_ARTWORKDEFAULT);
				vh.index = position;
				vh.rowView = rowView;
				rowView.setTag(vh);
			}
			if (!mNoUpdateAlbumArt) {
				Log.d(TAG, "getView() UpdateAlbumArt ");
				vh = (ViewHolder) rowView.getTag();
				// set drawable to null
				vh.imgViewArtworkDefault.setVisibility(View.VISIBLE);
				vh.imgViewArtwork.setVisibility(View.GONE);
				// Detaches the old drawable from the view before its bitmap may be recycled below.
				if (vh.imgViewArtwork.getDrawable() != null)
					vh.imgViewArtwork.getDrawable().setCallback(null);
				vh.imgViewArtwork.setImageDrawable(null);
				// free previous bitmap
				if (vh.bitmap != null) {
					vh.bitmap.recycle();
					vh.bitmap = null;
				}
				// Without addDone no decode is queued, and the row keeps the default image until a
				// later getView runs with it set.
				if (addDone) {
					mDecodeThread.add(data.albumArt, position);
				}
			}
		}
		setTextView(rowView, ID_VIEW_ARTWORK_ALBUM, data.album); // album name
		setTextView(rowView, ID_VIEW_ARTWORK_ARTIST, data.artist); // artist name
		
		addRowDetails(rowView, position);

		{
			// Album-row titles show only in title mode, while addRowDetails does the opposite for
			// track views, so album and artist appear in one place.
			int vis = View.INVISIBLE;
			if (mShowArtworkTitle) {
				vis = View.VISIBLE;
			}
			// album name
			rowView.findViewById(ID_VIEW_ARTWORK_ALBUM).setVisibility(vis);
			// artist name
			rowView.findViewById(ID_VIEW_ARTWORK_ARTIST).setVisibility(vis);
		}
		
		return rowView;
	}

	public void setOnClickListener(ContentBrowserView.onClickListener listener) {
		mListener = listener;
	}
	
	public synchronized void reset() {
		resetData(false); // don't create decode thread
	}
	
	/**
	 * Stops the decode thread through its overridden interrupt, then empties adapter items, bitmap
	 * cache, flags and album data; only with true is a fresh thread started and isReset set.
	 */
	public synchronized void resetData(boolean doCreateDecodeThread) {
		Log.i(TAG, "reset: " + doCreateDecodeThread);
		mDecodeThread.interrupt();
		clear();
		clearCache();
		mShowCheckbox = false;
		mDataSize = 0;
		mOnPlayingIndex = -1;
		mLastAddedAlbumId = -1;
		mLastAddedRow = null;
		mAlbumList.clear();
		synchronized (LOCK_CHECK) {
			mCheckedArr.clear(); // checked index	
		}
		for (int i=0; i<mData.size(); i++) {
			mData.get(i).clear();
		}
		mData.clear();
		if (doCreateDecodeThread) {
			mDecodeThread = new DecodeThread();
			mDecodeThread.start();
			isReset = true;
		}
		forceNotify();
	}
	
	// Warning: if this is called in any thread other than main(UI) thread
	// conflict will occur when main thread add/reuse view
	public synchronized void init() {
		Log.i(TAG, "init");
		initRowCache();
		LayoutInflater inflater = (LayoutInflater) 
				mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with mView for layout params but not attached, then added as a non-selectable
		// footer before setAdapter, which older Android versions require.
		mFooter = inflater.inflate(LAYOUT_FOOTER, mView, false);
		mView.addFooterView(mFooter, null, false);
		mView.setAdapter(this);
		mView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the list, removes the footer and empties the view pool; init has to run again before
	 * reuse.
	 */
	public synchronized void uninit() {
		Log.i(TAG, "uninit");
		mView.setVisibility(View.INVISIBLE);
		mView.removeFooterView(mFooter);
		reset();
		clearCache();
		mRowDetailsViewCache.clear();
	}
	
	/**
	 * Recycles each cached bitmap, then empties the list.
	 */
	public synchronized void clearCache() {
		Log.i(TAG, "clearCache");
		Bitmap each;
		for (int i=0; i<mCacheBitmap.size(); i++) {
			each = mCacheBitmap.get(i);
			if (each != null) {
				each.recycle();
			}
		}
		mCacheBitmap.clear();
	}


	/**
	 * Takes the next pooled view; from -1 the cursor runs 0, 1 … 499, then 499 % 499 = 0 plus one
	 * gives 1, so later passes cycle 1 … 499. Returns null when the pool is empty, before init or
	 * after uninit.
	 */
	private View getRowDetailsView() {
		View view;
		if (mRowDetailsViewCache.size() <= 0) {
			Log.w(TAG, "mRowDetailsViewCache.size() <= 0");
			view = null;
		} else {
			mCurrRowDetailsCacheIndex = mCurrRowDetailsCacheIndex % (MAX_ROW_VIEW_CACHE - 1);
			mCurrRowDetailsCacheIndex ++;
			view = mRowDetailsViewCache.get(mCurrRowDetailsCacheIndex);
			// A view can have only one parent, so it is removed from the row that held it, and
			// that row loses this track view.
			if (view.getParent() != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
			}
		}
		return view;
	}
	
	/**
	 * albumid is the adapter position; the row's track container is emptied, then one pooled view
	 * is filled and added per track.
	 */
	private void addRowDetails(View rowAlbum, int albumid) {
		Log.d(TAG, "addRowDetails() albumid=" + albumid);
		ViewGroup rowLists = (ViewGroup) rowAlbum.findViewById(ID_LAYOUT_ROW_LISTS);
		rowLists.removeAllViews();
		
		ListViewData curr;
		for (int i=0; i<mData.get(albumid).size(); i++) {
			curr = mData.get(albumid).get(i);
			View rowDetails = getRowDetailsView();
			if (rowDetails == null) {
				Log.e(TAG, "addRowDetails() rowDetails == null, i = " + i);
				continue;
			}
			setTextView(rowDetails, R.id.musicListViewTitle, curr.title);
			setTextView(rowDetails, R.id.musicListViewAlbum, curr.album);
			setTextView(rowDetails, R.id.musicListViewArtist, curr.artist);
			// The track id stored as text is what the click listeners parse.
			setTextView(rowDetails, R.id.musicListViewIndex, String.valueOf(curr.id));
			{
				int vis = View.GONE;
				if (!mShowArtworkTitle) {
					vis = View.VISIBLE;
				}
				// album name
				rowDetails.findViewById(R.id.musicListViewAlbum).setVisibility(vis);
				// artist name
				rowDetails.findViewById(R.id.musicListViewArtist).setVisibility(vis);
			}
			rowLists.addView(rowDetails, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// default disable divider line
			rowDetails.findViewById(R.id.view_line).setVisibility(View.GONE);
			// add divider after album
			if (mLastAddedAlbumId == albumid) {
				mLastAddedRow.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
			}
			
			// default disable playing icon
			rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(View.INVISIBLE);
			if (mOnPlayingIndex == curr.id) {
				rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(View.VISIBLE);
			}
			// default hide checkbox
			{
				int vis = View.GONE;
				if (mShowCheckbox) {
					vis = View.VISIBLE;
				}
				rowDetails.findViewById(ID_VIEW_CHECKBOX).setVisibility(vis);
			}
			
			if (mShowCheckbox) {
				// always set the checked state explicitly, since reused views
				// would otherwise keep the last check value
				synchronized (LOCK_CHECK) {
					CheckBox cbview = (CheckBox) rowDetails.findViewById(ID_VIEW_CHECKBOX);
					cbview.setChecked(mCheckedArr.indexOf(curr.id) != -1);
				}
			}
			// Listeners are set on every build because pooled views move between rows.
			rowDetails.setOnClickListener(mRowClickListener);
			rowDetails.setOnLongClickListener(mRowLongClickListener);
			rowDetails.findViewById(ID_VIEW_CHECKBOX).setOnClickListener(mRowCheckBoxClickListener);
			
			mLastAddedAlbumId = albumid;
			mLastAddedRow = rowDetails;
		}
	}

	/**
	 * Key is "album/artist", so one album name with two artists gives two rows.
	 */
	private String getHashKey(String album, String artist) {
		if (album == null || artist == null) {
			Log.e(TAG, "getHashKey(String, String) invalid input");
			return "";
		}
		return album + "/" + artist;
	}
	
	private String getHashKey(ListViewData data) {
		if (data == null) {
			Log.e(TAG, "getHashKey(ListViewData) invalid input");
			return "";
		}
		return getHashKey(data.album, data.artist);
	}
	
	// "thread-safe"
	public synchronized void addData(ListViewData data) {
		int albumid = mAlbumList.indexOf(getHashKey(data));
		boolean newAlbum = (albumid == -1);
		if (newAlbum) {
			mAlbumList.add(getHashKey(data));
			// The key was absent before the add, so this is the last index, equal to the new album
			// id.
			albumid = mAlbumList.indexOf(getHashKey(data));
			ArrayList<ListViewData> listData = new ArrayList<ListViewData>();
			// albumid equals mData's current size, so this appends.
			mData.add(albumid, listData);
		}
		// set data id
		data.id = mDataSize;
		// set index ++
		mDataSize ++;
		mData.get(albumid).add(data);
		if (newAlbum) {
			super.add(data);
		}
	}
	
	/**
	 * Posting runs the refresh on the UI thread after the current work; albumid is only checked
	 * for being negative.
	 */
	public synchronized void notifyByAlbumId(final int albumid) {
		// delay execution
		mView.post(new Runnable() {
			public void run() {
				// Runs later on the UI thread. The list is not refreshed when nothing is
				// visible yet.
				if (albumid < 0
						|| mView.getLastVisiblePosition() < 0) {
					return;
				} else {
					forceNotify();
				}
			}});
	}
	
	private void setTextView(View parent, int id, String text) {
		if (parent != null) {
			TextView tvtitle = (TextView) parent.findViewById(id);
			tvtitle.setText(text);
		}
	}
	
	/**
	 * getText returns the String written by addRowDetails, which holds the track id.
	 */
	private View.OnClickListener mRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				TextView tvIndex = (TextView) v.findViewById(R.id.musicListViewIndex);
				String sIndex = (String) tvIndex.getText();
				mListener.onSingleTapUp(Integer.parseInt(sIndex));
			}
		}
	};
	
	/**
	 * Walks two parents up from the checkbox to the track view holding the index text and reports
	 * the same tap as a row click; the box's shown state is reset from mCheckedArr on the next
	 * refresh.
	 */
	private View.OnClickListener mRowCheckBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// check checkbox when clicking row
				View parent = (View) v.getParent();
				if (parent != null) {
					View topparent = (View) parent.getParent();
					if (topparent != null) {
						TextView tvIndex = (TextView) topparent.findViewById(R.id.musicListViewIndex);
						String sIndex = (String) tvIndex.getText();
						mListener.onSingleTapUp(Integer.parseInt(sIndex));
					}
				}
			}
		}
	};
	
	private View.OnLongClickListener mRowLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Consumes the long press only when a listener exists.
			boolean ret = false;
			if (mListener != null) {
				TextView tvIndex = (TextView) v.findViewById(R.id.musicListViewIndex);
				String sIndex = (String) tvIndex.getText();
				mListener.onLongTap(Integer.parseInt(sIndex));
				ret = true;
			}
			return ret;
		}
	};

	/**
	 * Inclusive range of adapter positions currently laid out.
	 */
	protected boolean isRowVisible(int position) {
		int firstpos = mView.getFirstVisiblePosition();
		int lastpos = mView.getLastVisiblePosition();
		return (position >= firstpos && position <= lastpos);
	}

	/**
	 * Waits on LOCK while the queue is empty, takes the oldest command, decodes at the configured
	 * size, frames it, posts it to the UI thread, then polls every 100 ms until the UI step clears
	 * mUIBlock, so one bitmap is handed over at a time.
	 */
	private class DecodeThread extends Thread {
		private String TAG = "DecodeThread";
		/**
		 * Queue bound; add drops the oldest command, so fast scrolling keeps only the most recent
		 * rows.
		 */
		private int MAX_COMMAND = 10;
		class Command {
			public String albumArt;
			public int position;
		}
		private boolean mRunning = false;
		private Object LOCK = new Object();
		private boolean mUIBlock = false;
		private ArrayList<Command> mCmdList = new ArrayList<Command>();
		public void run() {
			mRunning = true;
			while (mRunning) {
				synchronized(LOCK) {
					// A wakeup with an empty queue makes getCmd return null and the loop waits
					// again.
					if (mCmdList.size() <= 0) {
						try {
							Log.d(TAG, "waiting...");
							LOCK.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// interrupt clears mRunning and wakes the wait, so the loop exits here before
				// decoding.
				if (!mRunning) {// need to run before decoding
					break;
				}
				final Command cmd = getCmd();
				if (cmd != null) {
					Log.d(TAG, "command: " + cmd.albumArt + " " + cmd.position);
					
							int decodesize = mActivity.getResources().
									getInteger(R.integer.browser_music_list_decode_size);
							Bitmap bmp = BitmapUtil.decodeSampledBitmapFromUri(
									mActivity, cmd.albumArt, decodesize, decodesize);
							if (bmp != null) {
								if (mRunning) { // [WARNING] should check again for thread safety 
									// Read as left, top, right, bottom, so the array needs at
									// least four entries.
									int[] rectArr = mActivity.getResources().
											getIntArray(R.array.browser_music_list_bordercontentpos);
									Rect rect = new Rect(rectArr[0],
											rectArr[1],
											rectArr[2],
											rectArr[3]);
									// createBitmapWithBackground doesn't depend on UI,
									// so it can be in other thread
									final Bitmap newBmp = BitmapUtil.createBitmapWithBackground(
											mActivity,
											bmp, true, rect,
											R.drawable.browser_music_list, 
											true, false, 1
									);
									if (newBmp == null) {
										// If framing fails, the row keeps its default image and
										// the loop moves on.
										continue;
									}
									if (!mRunning) {
										newBmp.recycle();
									} else {
										mUIBlock = true;
										// views may only be touched on the main thread
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												// The row may have scrolled away since the command
												// was queued, so visibility is checked against the
												// current layout.
												int wantedChild = getVisibleIndex(cmd.position);
												if (wantedChild < 0) {// this row is not visible, ignore it
													mUIBlock = false;
													newBmp.recycle();
													return;
												}
												Log.d(TAG, "update ui: " + "wantedChild: " + wantedChild);
												View v = mView.getChildAt(wantedChild);
												ViewHolder myvh = (ViewHolder) v.getTag();
												// The holder now owns the bitmap; the recycler
												// listener caches it or getView recycles it.
												myvh.bitmap = newBmp;
												myvh.imgViewArtwork.setImageDrawable(
														new BitmapDrawable(myvh.bitmap));
												myvh.imgViewArtworkDefault.setVisibility(View.GONE);
												myvh.imgViewArtwork.setVisibility(View.VISIBLE);
												Animation animFadeIn = new AlphaAnimation(0.2f, 1.0f);
												animFadeIn.setDuration(FADEIN_DURATION);
												myvh.imgViewArtwork.startAnimation(animFadeIn);
												mUIBlock = false; // [WARNING] prevent deadlock
											}
										});
									}
									// wait until the UI thread has consumed the bitmap
									while (mUIBlock && mRunning) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											// interrupted
										}
									}
								} else {
									bmp.recycle();
								}
							}
				}
			}
		}
		/**
		 * Returns the oldest command, or null when remove(0) throws on an empty queue.
		 */
		private synchronized Command getCmd() {
			Command ret = null;
			try {
				ret = mCmdList.remove(0);
			} catch (IndexOutOfBoundsException e) {
				ret = null;
				e.printStackTrace();
			}
			return ret;
		}
		public synchronized void add(String albumArt, int position) {
			// Null or empty paths are ignored, so rows without art keep the default image.
			if (albumArt == null || albumArt.length() <= 0) {
				return;
			}
			Command newcmd = new Command();
			newcmd.albumArt = albumArt;
			newcmd.position = position;
			synchronized (LOCK) {
				// drop the oldest command when the queue is full
				if (mCmdList.size() >= MAX_COMMAND) {
					mCmdList.remove(0);
				}
				Log.w(TAG, "add: " + newcmd.albumArt + " " + newcmd.position);
				mCmdList.add(newcmd);
				// Wakes the run loop if it is waiting.
				LOCK.notify();
			}
		}
		@Override
		public void interrupt() {
			mRunning = false;
			mCmdList.clear();
			super.interrupt();
		}
	};

	/**
	 * FIFO of at most 10 bitmaps; the 11th add recycles and drops the oldest.
	 */
	private void addToCache(Bitmap bitmap) {
		if (bitmap != null) {
			if (mCacheBitmap.size() >= MAX_CACHEBITMAP) {
				Log.d(TAG, "addToCache: recycling...");
				Bitmap bmp = mCacheBitmap.remove(0);
				bmp.recycle();
			}
			mCacheBitmap.add(bitmap);
		}
	}

	/**
	 * index is a track id as assigned in addData.
	 */
	public boolean isCheckedData(int index) {
		boolean ret = false;
		synchronized (LOCK_CHECK) {
			int idx = mCheckedArr.indexOf(index);
			if (idx != -1) {// found
				ret = true;
			}
		}
		return ret;
	}
	
	// "thread-safe"
	// This will cause updated contents to be the same album art
	// bcz when mNoUpdateAlbumArt, getView() will return convertView,
	// this make row view show the same album art before checkbox toggle
	public void toggleCheckbox(boolean show) {
		// Hiding the boxes clears every check. After a reset, art updates stay on once so the new
		// thread loads art; otherwise Ice Cream Sandwich and later freeze art during the refresh,
		// and older versions keep updating.
		synchronized (LOCK_CHECK) {
			Log.i(TAG, "toggleCheckbox");
			mShowCheckbox = show;
			if (!show) mCheckedArr.clear();
			if (isReset) {
				mNoUpdateAlbumArt = false;
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mNoUpdateAlbumArt = false;
				} else {
					mNoUpdateAlbumArt = true; // don't have to update album art while toggle checkbox
				}
			}
			isReset = false;
			forceNotify();
		}
	}
	
    // Intentionally ignored; use forceNotify() instead
    @Override
    public void notifyDataSetChanged() {
    }

    /**
     * The only path to the real refresh; ArrayAdapter's add and clear call the overridden no-op,
     * so addData and reset do not redraw on their own.
     */
    public void forceNotify() {
        Log.d(TAG, "forceNotify()");
        super.notifyDataSetChanged();
    }
    
	/**
	 * Does not redraw; the playing icon moves on the next getView.
	 */
	public synchronized void setOnPlaying(int index, boolean updateAlbumArt) {
		Log.i(TAG, "setOnPlaying: " + index);
		mOnPlayingIndex = index;
		mNoUpdateAlbumArt = !updateAlbumArt; // don't change album art while switching
	}

	// "thread-safe"
	public void setCheckedData(int index, boolean ischecked) {
		synchronized (LOCK_CHECK) {
			Log.d(TAG, "setCheckedData " + index);
			int idx;
			if (ischecked) {
				idx = mCheckedArr.indexOf(index);
				if (idx == -1) {// not found
					mCheckedArr.add(index);
				}
			} else {// not checked, find the index and remove it
				idx = mCheckedArr.indexOf(index);
				if (idx != -1) {// found
					mCheckedArr.remove(idx);
				}
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mNoUpdateAlbumArt = false;
			} else {
				mNoUpdateAlbumArt = true; // don't have to update album art while toggle checkbox
			}
			forceNotify();
		}
	}
	
	// update album art from service to ui
	public synchronized void replaceAlbumArt(String albumArt, String album, 
			boolean forceUpdate, String artist) {
		// The album id doubles as the row position. Only the first track's path changes, and only
		// when forced or missing; the decode posts straight to the row if it is visible.
		int albumid = mAlbumList.indexOf(getHashKey(album, artist));
		if (albumid != -1) {
			ListViewData data = mData.get(albumid).get(0);
			if (forceUpdate || data.albumArt == null || data.albumArt.length() <= 0) {
				Log.i(TAG, "replaceAlbumArt: " + albumArt);
				data.albumArt = albumArt;
				mDecodeThread.add(albumArt, albumid);
			}
		}
	}

	public synchronized void toggleArtworkTitle(boolean show) {
		mShowArtworkTitle = show;
		forceNotify();
	}
}
