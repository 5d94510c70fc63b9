/*
 * Drives a music player page whose playback decisions are made on a script side. Back, seek,
 * cover-flow and control-bar actions go out through mActivity.CallJSFunction, and public setters
 * bring titles, times, states, volume and album art URIs in, posting view work through
 * runOnUiThread. Album art URIs gather in mAlbumArtList, are copied into CacheGalleryBaseAdapter
 * for the DecorFlow view, and are decoded off the UI thread by BitmapWorkerTask into an LRUCache.
 * onAnimStartBegin builds the cache, adapter, flow and listeners, and onAnimLeaveEnd tears them
 * down. A track reported with no title, album or artist starts a background MediaStore lookup by
 * file path.
 */
package com.torletro.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapUtil;
import com.torletro.widget.DecorFlow;
import com.torletro.widget.LoadingDialog;
import com.torletro.widget.MusicControlBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MusicPlayerController implements PageController
{
	protected static final String TAG = "MusicPlayerController";
	protected static final String STATUS_PLAYLING = "Playing";
	protected static final String STATUS_STOPPED = "Stopped";
	protected static final String STATUS_PAUSED = "Paused";
	protected static final int ALBUM_ART_SIZE = 400;
	protected static final String UNKNOWN_ALBUMART_URI = "Unknown albumArtURI";
	/**
	 * Number of MediaStore attempts reQueryItemInfo makes, one second apart, before it falls back
	 * to the unknown-text strings, so a lookup that never succeeds takes about ten seconds.
	 */
	protected static final int REQUERY_TIME = 10;

	private HufHost mActivity = null;
	private DecorFlow mDecorFlow = null;
	/**
	 * Created in onAnimStartBegin and set to null in onAnimLeaveEnd, so getBitmapFromMemCache and
	 * addBitmapToMemoryCache need the page to be open.
	 */
	LRUCache mMemoryCache = null;

	private boolean mRepeatMode;
	private boolean mShuffleMode;
	private Double mVolumeRate;
	private LoadingDialog.Builder mLoadingBuilder = null;
	private LoadingDialog mLoadingDialog = null;

	/**
	 * Survives leaving the page: onAnimLeaveEnd clears only the adapter's copy, and the next
	 * onAnimStartBegin or refreshDecorFlow rebuilds the adapter from this list. Position i here is
	 * position i in the flow.
	 */
	private ArrayList<String> mAlbumArtList = new ArrayList<String>();
	/**
	 * View id to visibility, written by showHideAlbum and showHideArtist so postConfigChanged can
	 * reapply them.
	 */
	private SparseArray<Integer> mVisibilityConfigMap = new SparseArray<Integer>();

	/**
	 * Index the flow shows or is moving to. The switch methods and setSelectionIndex change it
	 * before moving the flow, so a selection event that already matches it sends no step calls to
	 * the script side.
	 */
	private int mCurrentIndex = 0;
	private int mDecorFlowIndex = 0;
	private int mProgress = 0;
	/**
	 * Set by setDuration and used to turn the 0 to 100 seek bar progress into the position sent
	 * with onSeekBarChange.
	 */
	private int mPlayingDuration;
	/**
	 * True between touch start and touch stop on the seek bar. setPlayingProgress and
	 * setCurrentPositionText skip their updates meanwhile, so incoming progress does not move the
	 * thumb under the finger.
	 */
	private boolean mIsSeeking;

	private String mTitle = "";
	private String mAlbumName = "";
	private String mArtistName = "";

	private String mReQueryTitle = "";
	private String mReQueryAlbumName = "";
	private String mReQueryArtistName = "";

	private String mCurrentPosText = "";
	private String mDurationText = "";
	private String mAlbumArtURI = "";
	private String mFilePathURI = "";

	private CacheGalleryBaseAdapter myCacheGalleryBaseAdapter;
	private Bitmap mItemBackgroundBitmap;

	/**
	 * Only the first selection event this controller ever receives is ignored; the flag is never
	 * cleared afterwards.
	 */
	private boolean isDecorFlowInited = false;
	private Bitmap mAlbumArtBitmap = null;
	/**
	 * Set while reQueryItemInfo runs, so updatePlayitemInfo does not start another lookup during
	 * that time.
	 */
	private boolean mIsReQuery = false;
	/**
	 * Last requested state, so setSeekBarEnabled posts a UI change only when the value differs.
	 */
	private boolean mSeekBarEnabled = true;
	private MusicControlBar mMusicControlBar;

	public MusicPlayerController(HufHost activity)
	{
		mActivity = activity;
	}

	@Override
	public int getRootID()
	{
		return R.id.viewMusicPlayer;
	}

	@Override
	public View getRootView()
	{
		return mActivity.findViewById(getRootID());
	}

	@Override
	public int getBGDrawable()
	{
		return R.drawable.music_player_bg;
	}

	@Override
	public int getHeadBGDrawable()
	{
		return -1;
	}

	/**
	 * Creates a fresh 15-entry cache each time the page opens. The adapter is built when
	 * album art URIs were already supplied or when none exists yet.
	 */
	@Override
	public void onAnimStartBegin()
	{
		mMemoryCache = new LRUCache(15);

		if (mAlbumArtList.size() > 0 || myCacheGalleryBaseAdapter == null)
		{
			initAdapter();
		}
		// getView falls back to this placeholder, so it must exist before the flow asks the
		// adapter for views.
		loadItemBackgroundBitmap();
		// initDecorFlow reads the adapter's album width, so the adapter has to be built first.
		initDecorFlow();
		mDecorFlow.setVisibility(View.VISIBLE);
		// The control bar is created before initListener, which calls
		// mMusicControlBar.initListener.
		initMusicControlBar();
		initListener();

		// A ringer mode change asks the script side to refresh the volume; onAnimLeaveBegin
		// unregisters this receiver.
		mActivity.regRingerModeChangedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				mActivity.CallJSFunction("huf.MusicPlayerController.updateMusicPlayerVolume", null);
			}
		});
	}

	@Override
	public void onAnimStartEnd()
	{
	}

	@Override
	public void onAnimLeaveBegin()
	{
		mActivity.unregRingerModeChangedReceiver();
	}

	@Override
	public void onAnimLeaveEnd()
	{
		Log.d(TAG, "onAnimLeaveEnd");
		// Dropping the cache lets the next onAnimStartBegin start from an empty one of 15 entries.
		if (mMemoryCache != null)
		{
			mMemoryCache.destroy();
			mMemoryCache = null;
		}

		if (myCacheGalleryBaseAdapter != null)
		{
			// Emptying and notifying keeps the hidden flow from holding stale entries, while
			// mAlbumArtList still keeps the URIs for the next opening.
			myCacheGalleryBaseAdapter.clear();
			myCacheGalleryBaseAdapter.notifyDataSetChanged();
		}
		uninitDecorFlow();
		if (mDecorFlow != null)
		{
			mDecorFlow.setVisibility(View.GONE);
		}

		// Frees the placeholder; loadItemBackgroundBitmap rebuilds it on the next opening because
		// the field is null again.
		recycleBitmap();
	}

	@Override
	public void onChangedBackground(boolean isOrientation)
	{
	}

	@Override
	public void preConfigChanged()
	{
		// Only a visible page has its flow attached, so detaching happens only then;
		// postConfigChanged reattaches under the same check.
		if (this.getRootView().getVisibility() != View.GONE)
			uninitDecorFlow();
	}

	@Override
	public void postConfigChanged()
	{
		// Reapplies the small bitmap kept in mAlbumArtBitmap, with no second decode.
		setPlaybackAlbumArt(mAlbumArtBitmap);
		if (this.getRootView().getVisibility() != View.GONE)
		{
			// Display width and height may have changed, so cell sizes are recomputed before the
			// reattached flow asks for views.
			myCacheGalleryBaseAdapter.calculateBorderSize();
			initDecorFlow();
			initMusicControlBar();
			initListener();
			updatePlayitemInfo();
			updateCurrentPositionText();
			updateDurationText();
			// Brings back the album and artist visibility that the script side chose before the
			// change.
			restoreAllVisibilityConfig();
		}
	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onResume()
	{
		if (mActivity != null)
		{
			// Returning to the foreground asks the script side to push the current volume again
			// through setVolume.
			mActivity.CallJSFunction("huf.MusicPlayerController.updateMusicPlayerVolume", null);
		}
	}

	@Override
	public void setDomVisibility(String dom, boolean visibility)
	{
	}

	private void saveVisibilityConfig(int viewid, int visibility)
	{
		mVisibilityConfigMap.put(viewid, visibility);
	}

	private void restoreAllVisibilityConfig()
	{
		// Reapplies each saved visibility in the SparseArray's key order; each saved id must still
		// resolve to a view in the current layout.
		for (int i = 0; i < mVisibilityConfigMap.size(); i++)
		{
			int viewid = mVisibilityConfigMap.keyAt(i);
			View view = mActivity.findViewById(viewid);
			int visibility = mVisibilityConfigMap.get(viewid).intValue();
			view.setVisibility(visibility);
		}
	}

	@Override
	public int getBGSamplingSize()
	{
		return 2;
	}

	protected void initListener()
	{
		View root = this.getRootView();
		((Button) root.findViewById(R.id.TopBackButton)).setOnClickListener(mOnBackBtnClickListener);
		mMusicControlBar.initListener();
		SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
		// With a maximum of 100 the progress is a percentage of the track.
		seekBar.setMax(100);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags are recorded; setProgress calls from setPlayingProgress report
				// fromUser false and leave mProgress alone.
				if (fromUser)
					mProgress = progress;

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mIsSeeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mIsSeeking = false;
				mProgress = seekBar.getProgress();
				// Example: progress 40 of max 100 with mPlayingDuration 200000 gives 0.4 * 200000
				// = 80000, sent as the string "80000".
				float pos = (float) mProgress / (float) (seekBar.getMax()) * mPlayingDuration;
				String[] params = new String[] { Integer.toString((int) pos) };
				mActivity.CallJSFunction("huf.MusicPlayerController.onSeekBarChange", params);
			}
		});

		mDecorFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Step the player until it reaches the selected position
                if (!isDecorFlowInited) {
                	isDecorFlowInited = true;
                } else {
                    // Example: mCurrentIndex 2 and position 5 send three onNextButtonClick calls
                    // and leave mCurrentIndex at 5; going back to 3 sends two
                    // onPreviousButtonClick calls.
                    if (position > mCurrentIndex) {
                        while (position != mCurrentIndex) {
                            mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick", null);
                            mCurrentIndex++;
                        }
                    } else if (position < mCurrentIndex) {
                        while (position != mCurrentIndex) {
                            mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick", null);
                            mCurrentIndex--;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
	}

	public void setSeekBarEnabled(boolean value)
	{
		if (value != mSeekBarEnabled)
		{
			Log.i(TAG, "setSeekBarEnabled: " + value);
			mSeekBarEnabled = value;
			// The runnable reads mSeekBarEnabled when it runs, so after two quick calls the later
			// value is the one applied.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					SeekBar seekBar = (SeekBar) MusicPlayerController.this.getRootView().findViewById(R.id.seekBar);
					seekBar.setEnabled(mSeekBarEnabled);
				}
			});
		}
	}

	public void setPauseEnabled(final boolean value)
	{
		// Posted on every call; a call made before the control bar exists is logged and dropped.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				Log.i(TAG, "setPauseEnabled: " + value);
				if (mMusicControlBar != null)
				{
					mMusicControlBar.setPauseEnabled(value);
				}
			}
		});
	}
	
	private View.OnClickListener mOnBackBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			mActivity.CallJSFunction("huf.MusicPlayerController.onBackButtonClick", null);
		}
	};
	
	private void loadItemBackgroundBitmap()
	{
		if (mItemBackgroundBitmap == null)
		{
			// The default art goes through the same pipeline as loaded covers, so placeholders and
			// real art share size, reflection and shadow.
			final Bitmap bmpBG = BitmapUtil.decodeSampledBitmapFromResource(mActivity, R.drawable.musicplayer_img_default_albumart, 200, 200, 1);
			mItemBackgroundBitmap = createDecorFlowAlbumArtBitmap(bmpBG);
			// Only the processed copy is kept; the decoded source is recycled at once.
			bmpBG.recycle();
		}
	}

	private Bitmap createDecorFlowAlbumArtBitmap(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		Bitmap bmpResult = null;
		// Each step makes a new bitmap from the previous one, which is recycled straight away, so
		// only bmpResult survives. With ALBUM_ART_SIZE 400 the square is 400 by 400 and the shadow
		// argument ALBUM_ART_SIZE / 10 is 40.
		Bitmap bmpSquare = BitmapUtil.createSquareBitmap(bitmap, ALBUM_ART_SIZE);
		Bitmap bmpReflect = BitmapUtil.createBitmapWithReflect(bmpSquare, true, 0.25f);
		bmpSquare.recycle();
		bmpResult = BitmapUtil.createBitmapWithVerticalShadow(bmpReflect, ALBUM_ART_SIZE / 10, 352, 24.0f);
		bmpReflect.recycle();

		return bmpResult;
	}

	private void recycleBitmap()
	{
		if (mItemBackgroundBitmap != null)
		{
			mItemBackgroundBitmap.recycle();
			mItemBackgroundBitmap = null;
		}
	}

	// DecorFlow
	protected void initDecorFlow()
	{
		Log.i(TAG, "initDecorFlow");

		// The flow view is built once and reused across openings and config changes; only its
		// attachment to decorFlowWrap changes.
		if (mDecorFlow == null)
		{
			mDecorFlow = new DecorFlow(mActivity);
			mDecorFlow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Negative spacing makes neighbouring items overlap. Example: album width 387 gives
			// (int)(387 * -0.2) = (int)-77.4 = -77 pixels.
			mDecorFlow.setSpacing((int)(myCacheGalleryBaseAdapter.getAlbumWidth() * -0.2));
		}

		ViewGroup wrap = (ViewGroup) this.getRootView().findViewById(R.id.decorFlowWrap);
		// Adding a view that already has a parent throws IllegalStateException, so each call must
		// come after uninitDecorFlow or after first creation.
		wrap.addView(mDecorFlow);
		mDecorFlow.setAdapter(myCacheGalleryBaseAdapter);
		// Reapplies the remembered index so a reattached flow shows the same item.
		setSelectionIndex(mCurrentIndex);
	}

	protected void uninitDecorFlow()
	{
		if (mDecorFlow != null)
		{
			ViewGroup wrap = (ViewGroup) this.getRootView().findViewById(R.id.decorFlowWrap);
			wrap.removeView(mDecorFlow);
		}
	}

	private void initMusicControlBar()
	{
		// The bar is built once; later calls rebind it to the current root view through restore.
		if (mMusicControlBar == null)
		{
			mMusicControlBar = new MusicControlBar(mActivity, this.getRootView());
			// Only previous and next are handled here, by moving the flow; the other buttons do
			// nothing locally.
			mMusicControlBar.setOnClickListener(new MusicControlBar.OnClickListener() {

				@Override
				public void onShuffleButtonClick()
				{
				}

				@Override
				public void onRepeatButtonClick()
				{
				}

				@Override
				public void onPreviousButtonClick()
				{
					switchToPreviousItem();
				}

				@Override
				public void onPlayPauseButtonClick()
				{
				}

				@Override
				public void onNextButtonClick()
				{
					switchToNextItem();
				}
			});
			// Hands over the last value from setVolume, so a bar built after the volume arrived
			// still shows it.
			mMusicControlBar.setVolumeBar(mVolumeRate);
		}
		else
		{
			mMusicControlBar.restore(this.getRootView());
		}
	}

	/**
	 * Holds one URI string per flow position and builds an ImageView per request, sized by
	 * calculateBorderSize, showing the cached art or the placeholder.
	 */
	public class CacheGalleryBaseAdapter extends BaseAdapter
	{
		Context context;
		ArrayList<String> GalleryFileList;
		int AlbumWidth;
		int AlbumHeight;

		CacheGalleryBaseAdapter(Context cont)
		{
			this.context = cont;
			this.GalleryFileList = new ArrayList<String>();

			calculateBorderSize();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new ImageView is made on every call, so each pending decode targets a view of its
			// own.
			ImageView imageView = new ImageView(this.context);
			imageView.setLayoutParams(new Gallery.LayoutParams(AlbumWidth, AlbumHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bm = null;

			if (position < GalleryFileList.size())
			{
				String imageKey = GalleryFileList.get(position);
				// Empty strings and the UNKNOWN_ALBUMART_URI marker are never decoded and keep the
				// placeholder.
				if (imageKey.length() > 0 && imageKey.compareTo(UNKNOWN_ALBUMART_URI) != 0)
				{
					bm = getBitmapFromMemCache(imageKey);
					if (bm == null)
					{
						// A cache miss starts an asynchronous decode into this ImageView, and the
						// placeholder stays until onPostExecute replaces it. The position is
						// passed, but doInBackground reads only the URI.
						BitmapWorkerTask task = new BitmapWorkerTask(imageView);
						task.execute(imageKey, Integer.toString(position));
					}
				}
			}

			// Also covers positions past the end of GalleryFileList.
			if (bm == null)
			{
				bm = mItemBackgroundBitmap;
			}

			imageView.setImageBitmap(bm);
			return imageView;
		}

		@Override
		public int getCount()
		{
			return this.GalleryFileList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return this.GalleryFileList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public void add(String newitem)
		{
			this.GalleryFileList.add(newitem);
		}

		public void setDataByIndex(int index, String newitem)
		{
			this.GalleryFileList.set(index, newitem);
		}

		public void clear()
		{
			this.GalleryFileList.clear();
		}

		public void calculateBorderSize()
		{
			int screenwidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
			// Example: a 1280 by 720 display gives iconSize (int)(720 * 0.49) = 352, AlbumWidth
			// 352 + 35 = 387 and AlbumHeight 352 + 88 = 440.
			int iconSize = (int)(Math.min(screenwidth, screenHeight) * 0.49);;
			AlbumWidth = iconSize + (iconSize / 10);
			AlbumHeight = iconSize + (iconSize / 4);
		}

		public int getAlbumWidth()
		{
			return AlbumWidth;
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * A weak reference lets a view the flow has dropped be collected while its decode is still
		 * running.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap bitmap = null;

			try
			{
				// Decodes toward 400 by 400 using the sample size from resources, then builds the
				// same reflected, shadowed form as the placeholder.
				Bitmap oriBitmap = BitmapUtil.decodeSampledBitmapFromUri(mActivity, params[0], ALBUM_ART_SIZE, ALBUM_ART_SIZE, mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
				bitmap = createDecorFlowAlbumArtBitmap(oriBitmap);
				oriBitmap.recycle();
				// Cached under the URI so later getView calls for the same entry skip decoding.
				addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "BitmapWorkerTask: Error: " + t.getLocalizedMessage());
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A null result keeps the placeholder, and a view that has already been collected is
			// skipped.
			if (imageViewReference != null && bitmap != null)
			{
				final ImageView imageView = imageViewReference.get();
				if (imageView != null)
				{
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		// The first bitmap stored for a key wins; a second decode of the same URI is not stored.
		if (getBitmapFromMemCache(key) == null)
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key)
	{
		// Relies on mMemoryCache being non-null, which holds only between onAnimStartBegin and
		// onAnimLeaveEnd.
		return mMemoryCache.get(key);
	}

	// Album Art
	private void initAdapter()
	{
		// Always replaces the adapter with a new one filled from mAlbumArtList in order. A flow
		// keeps showing the old adapter until setAdapter is called, as initDecorFlow and
		// refreshDecorFlow do.
		myCacheGalleryBaseAdapter = new CacheGalleryBaseAdapter(mActivity);
		// Set list to adapter
		for (int i = 0; i < mAlbumArtList.size(); i++)
		{
			if (myCacheGalleryBaseAdapter != null)
			{
				myCacheGalleryBaseAdapter.add(mAlbumArtList.get(i));
			}
		}
	}

	// Album Content
	protected void updateCurrentPositionText()
	{
		View root = this.getRootView();

		if (root == null)
		{
			Log.w(TAG, "updateCurrentPositionText() cannot find View:root");
			return;
		}

		TextView textView = (TextView) root.findViewById(R.id.textViewCurrent);

		if (textView == null)
		{
			Log.w(TAG, "updateCurrentPositionText() cannot find TextView:textView");
			return;
		}
		textView.setText("" + mCurrentPosText);
	}

	protected void updateDurationText()
	{
		View root = this.getRootView();

		if (root == null)
		{
			Log.w(TAG, "updateDurationText() cannot find View:root");
			return;
		}

		TextView textView = (TextView) root.findViewById(R.id.textViewDuration);

		if (textView == null)
		{
			Log.w(TAG, "updateDurationText() cannot find TextView:textView");
			return;
		}

		textView.setText("" + mDurationText);
	}

	private void setVolumeBtnState(final boolean isMuted)
	{
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				SeekBar seekBarVolume = (SeekBar) MusicPlayerController.this.getRootView().findViewById(R.id.seekBarVolume);
				// Picks the mute thumb or the normal thumb for the volume seek bar.
				int i = isMuted ? R.drawable.player_seekbar_volume_thumb_mute : R.drawable.player_seekbar_volume_thumb;
				seekBarVolume.setThumb(mActivity.getResources().getDrawable(i));
			}
		});
	}

	// Functions for JavaScript
	private void setSelectionIndex(int currentIndex)
	{
		Log.i(TAG, "setSelectionIndex:" + currentIndex);
		// The index is stored before the flow moves, so the selection event that follows finds it
		// equal and sends no step calls.
		mCurrentIndex = currentIndex;

		if (mDecorFlow != null)
		{
			mDecorFlow.setSelection(mCurrentIndex);
		}
	}

	public void clearAlbumArtList()
	{
		mAlbumArtList.clear();
	}
	
	public void setAlbumArtURI(final String albumArtURI)
	{
		Log.i(TAG, "setAlbumArtURI " + albumArtURI);
		// Null and empty URIs still take a slot, as the marker string, so list positions keep
		// matching track positions.
		if (albumArtURI == null || albumArtURI.length() <= 0)
		{
			mAlbumArtList.add(UNKNOWN_ALBUMART_URI);
		}
		else
		{
			mAlbumArtList.add(albumArtURI);
		}
	}
	
	public void setAlbumArtURIByIndex(final String index, final String albumArtURI)
	{
		Log.i(TAG, "setAlbumArtURIByIndex " + index + " " + albumArtURI);
		// The index string must parse as an int within the current list size, otherwise parseInt
		// or ArrayList.set throws. An empty URI is stored as it is, and getView treats it as no
		// art.
		mAlbumArtList.set(Integer.parseInt(index), albumArtURI);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (myCacheGalleryBaseAdapter == null)
				{
					Log.w(TAG, "setAlbumArtURIByIndex() myCacheGalleryBaseAdapter == null");
				}
				else
				{
					myCacheGalleryBaseAdapter.setDataByIndex(Integer.parseInt(index), albumArtURI);
					myCacheGalleryBaseAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void setPlayitemInfo(final String title, final String albumName, final String artistName, final String albumArtURI, final String duration, final String filePath)
	{
		// Fields are assigned on the UI thread and then the texts and album art are refreshed;
		// updateAlbumArt decodes on that thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mTitle = title;
				mAlbumName = albumName;
				mArtistName = artistName;
				mAlbumArtURI = albumArtURI;
				mFilePathURI = filePath;
				updatePlayitemInfo();
				updateAlbumArt();
			}
		});
	}

	protected void updatePlayitemInfo()
	{
		final View root = this.getRootView();
		if (root != null)
		{
			Log.e(TAG, "mTitle: " + mTitle);
			Log.e(TAG, "mAlbumName: " + mAlbumName);
			Log.e(TAG, "mArtistName: " + mArtistName);
			// Starts a lookup only when all three texts are empty and no lookup is running. It
			// uses a plain thread because reQueryItemInfo sleeps between attempts.
			if (mTitle.isEmpty() && mAlbumName.isEmpty() && mArtistName.isEmpty() && !mIsReQuery)
			{
				Log.e(TAG, "reQueryItemInfo");
				Thread t = new Thread(new Runnable() {
					@Override
					public void run()
					{
						reQueryItemInfo();
					}
				});
				t.start();
			}

			// runOnUiThread runs this at once when already on the UI thread, as it is when called
			// from setPlayitemInfo.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					TextView textView_Title = (TextView) root.findViewById(R.id.textViewTitle);
					TextView textView_Album = (TextView) root.findViewById(R.id.textViewAlbum);
					TextView textView_Artist = (TextView) root.findViewById(R.id.textViewArtist);

					textView_Title.setText("" + mTitle);
					textView_Album.setText("" + mAlbumName);
					textView_Artist.setText("" + mArtistName);
				}
			});
		}
	}

	protected void updateAlbumArt()
	{
		Log.i(TAG, "updateAlbumArt");
		
		// The previous small bitmap is recycled before a new one is decoded, so at most one is
		// held.
		if (mAlbumArtBitmap != null)
		{
			mAlbumArtBitmap.recycle();
			mAlbumArtBitmap = null;
		}
		
		ImageButton btnAlbumArt = (ImageButton) mActivity.findViewById(R.id.btnAlbumArt);
		if (btnAlbumArt != null)
		{
			// The marker string and empty URIs skip decoding and leave mAlbumArtBitmap null.
			if (mAlbumArtURI != null && mAlbumArtURI.length() > 0 && mAlbumArtURI.compareTo(UNKNOWN_ALBUMART_URI) != 0)
			{
				final Bitmap bmpAlbumArt = BitmapUtil.decodeSampledBitmapFromUri(mActivity, mAlbumArtURI, 64, 64,
						mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
				if (bmpAlbumArt != null)
				{
					// Squared to 64 pixels to match the button; the decoded source is then
					// recycled.
					mAlbumArtBitmap = BitmapUtil.createSquareBitmap(bmpAlbumArt, 64);
					bmpAlbumArt.recycle();
				}
			}
			setPlaybackAlbumArt(mAlbumArtBitmap);
		}
	}
	
	protected void setPlaybackAlbumArt(Bitmap bitmap)
	{
		ImageButton btnAlbumArt = (ImageButton) mActivity.findViewById(R.id.btnAlbumArt);
		// A null bitmap shows the browser_music_list resource instead.
		if (bitmap != null)
		{
			Drawable drawable = new BitmapDrawable(bitmap);
			btnAlbumArt.setImageDrawable(drawable);
		}
		else
		{
			btnAlbumArt.setImageResource(R.drawable.browser_music_list);
		}
	}

	public void setPlayingProgress(final String strProgress)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (!mIsSeeking)
				{
					View root = MusicPlayerController.this.getRootView();
					// strProgress is a fraction of the track. Example: "0.25" times max 100 gives
					// progress 25. A non-numeric string makes Float.valueOf throw.
					float pos = Float.valueOf(strProgress);

					if (root == null)
					{
						Log.w(TAG, "setPlayingProgress() cannot find View:root");
						return;
					}

					SeekBar seekbar = (SeekBar) root.findViewById(R.id.seekBar);

					if (seekbar == null)
					{
						Log.w(TAG, "setPlayingProgress() cannot find SeekBar:seekbar");
						return;
					}

					seekbar.setProgress((int) (pos * seekbar.getMax()));
				}
			}
		});
	}

	public void setCurrentPositionText(final String currentPosText)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (!mIsSeeking)
				{
					mCurrentPosText = currentPosText;
					updateCurrentPositionText();
				}
			}
		});
	}

	public void setDuration(String duration)
	{
		// Parsed on the caller's thread; a non-integer string makes parseInt throw.
		mPlayingDuration = Integer.parseInt(duration);
	}

	public void setDurationText(final String durationText)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mDurationText = durationText;
				updateDurationText();
			}
		});
	}

	public void setCurrentIndex(final String strCurrentIndex)
	{
		final int currentIndex = Integer.parseInt(strCurrentIndex);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Log.i(TAG, "setCurrentIndex: " + strCurrentIndex);
				// A flow already at or gliding to the index is left to land there.
				if (currentIndex != mCurrentIndex)
					setSelectionIndex(currentIndex);
			}
		});
	}

	public void setPlaybackStatus(final String curState)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mMusicControlBar != null)
				{
					mMusicControlBar.setPlaybackStatus(curState);
				}
			}
		});
	}

	public void setRepeatState(final String isRepeat)
	{
		// Parsed on the caller's thread because switchToPreviousItem and switchToNextItem read
		// mRepeatMode to decide whether to wrap. parseBoolean is true only for "true" in any case.
		mRepeatMode = Boolean.parseBoolean(isRepeat);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mMusicControlBar != null)
				{
					mMusicControlBar.setRepeatState(mRepeatMode);
				}
			}
		});
	}

	public void setShuffleState(final String isShuffle)
	{
		mShuffleMode = Boolean.parseBoolean(isShuffle);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mMusicControlBar != null)
				{
					mMusicControlBar.setShuffleState(mShuffleMode);
				}
			}
		});
	}

	public void setVolume(final String position)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Stored even when no bar exists yet, so initMusicControlBar can apply it later.
				mVolumeRate = Double.parseDouble(position);
				if (mMusicControlBar != null)
				{
					mMusicControlBar.setVolumeBar(Double.parseDouble(position));
				}
			}
		});
	}

	// Functions for JavaScript End

	public void switchToPreviousItem()
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mDecorFlow != null)
				{
					// At the first item without repeat nothing happens.
					if (mCurrentIndex > 0)
					{
						mCurrentIndex--;
						// The index is lowered before the scroll, so when the flow reports the new
						// selection onItemSelected finds them equal and sends no extra previous
						// call.
						mDecorFlow.scroll(1);
					}
					else if (mRepeatMode)
					{
						// With repeat on, the first item wraps to the last through
						// setSelectionIndex, which also updates mCurrentIndex first.
						setSelectionIndex(mDecorFlow.getCount() - 1);
					}
				}
			}
		});
	}

	public void switchToNextItem()
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mDecorFlow != null)
				{
					
					// Example: with 5 items the last index is 4, so only indices 0 to 3 step
					// forward and index 4 wraps to 0 when repeat is on.
					if (mCurrentIndex < mDecorFlow.getCount() - 1)
					{
						mCurrentIndex++;
						mDecorFlow.scroll(0);
					}
					else if (mRepeatMode)
					{
						setSelectionIndex(0);
					}
				}
			}
		});
	}

	public void refreshDecorFlow(final String strCurrentIndex)
	{
		final int currentIndex = Integer.parseInt(strCurrentIndex);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The adapter is rebuilt even when the flow does not exist yet, so a later
				// initDecorFlow attaches the fresh one.
				initAdapter();
				if (mDecorFlow == null)
				{
					Log.w(TAG, "refreshDecorFlow() mDecorFlow == null");
					return;
				}
				mDecorFlow.setAdapter(myCacheGalleryBaseAdapter);
				Log.i(TAG, "refreshDecorFlow() setCurrentIndex: " + strCurrentIndex);
				setSelectionIndex(currentIndex);
			}
		});
	}

	public void showHideAlbum(final boolean show)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				TextView textViewAlbum = (TextView) MusicPlayerController.this.getRootView().findViewById(R.id.textViewAlbum);
				// INVISIBLE keeps the view's layout space, so the other texts do not shift.
				int visibility = show ? View.VISIBLE : View.INVISIBLE;
				textViewAlbum.setVisibility(visibility);
				// Saved so postConfigChanged can reapply it.
				saveVisibilityConfig(R.id.textViewAlbum, visibility);
			}
		});
	}

	public void showHideArtist(final boolean show)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				TextView textViewArtist = (TextView) MusicPlayerController.this.getRootView().findViewById(R.id.textViewArtist);
				int visibility = show ? View.VISIBLE : View.INVISIBLE;
				textViewArtist.setVisibility(visibility);
				saveVisibilityConfig(R.id.textViewArtist, visibility);
			}
		});
	}

	/**
	 * Maps URI keys to bitmaps, with nodes in a doubly linked list between two sentinels. New keys
	 * go in at the head, and past maxSize the node before tail is evicted. get does not move
	 * nodes, so eviction follows insertion order: with size 15 the sixteenth distinct key evicts
	 * the first.
	 */
	public class LRUCache
	{
		private HashMap<String, Node> m;
		private Node head;
		private Node tail;
		private int maxSize;

		public LRUCache(int size)
		{
			m = new HashMap<String, Node>();
			maxSize = size;
			// Sentinel nodes mean insertion and unlinking never deal with null neighbours.
			head = new Node(null, null);
			tail = new Node(null, null);
			head.next = tail;
			tail.prev = head;
		}

		private void addElementToListAtHead(Node node)
		{
			node.next = head.next;
			node.prev = head;
			head.next.prev = node;
			head.next = node;
		}

		/**
		 * Clears the node's bitmap reference and unlinks it; the bitmap itself is not recycled
		 * here.
		 */
		private synchronized void removeElementFromList(Node node)
		{
			if (node.data != null)
			{
				node.data = null;
			}
			node.prev.next = node.next;
			node.next.prev = node.prev;
		}

		public Bitmap get(String key)
		{
			Node node = m.get(key);
			if (node != null)
			{
				if (m.size() == 1)
				{
					return node.data;
				}
				return node.data;
			}
			return null;
		}

		public synchronized void put(String key, Bitmap data)
		{
			Node node = m.get(key);
			if (node != null)
			{
				// Replacing data for an existing key leaves its list position unchanged.
				node.data = data;
			}
			else
			{
				Node newNode = new Node(key, data);
				m.put(key, newNode);
				addElementToListAtHead(newNode);
				if (m.size() > maxSize)
				{
					Node toBeRemoved = tail.prev;
					removeElementFromList(toBeRemoved);
					// Removing from both the list and the map keeps their sizes equal.
					m.remove(toBeRemoved.key);
				}
			}
		}
		
		public void destroy()
		{
			// Unlinks every node and clears its bitmap reference; the map entries stay, and
			// onAnimLeaveEnd discards the cache right after.
			Iterator<Node> iter = m.values().iterator();
			while (iter.hasNext())
			{
				Node node = iter.next();
				removeElementFromList(node);
			}
		}
	}

	public class Node
	{
		public String key;
		public Bitmap data = null;
		public Node prev;
		public Node next;
		public Node() {}

		public Node(String key, Bitmap data)
		{
			this.key = key;
			this.data = data;
		}

	}

	public void onMediaKeyPrevious()
	{
		// Moves the flow locally and then tells the script side. switchToPreviousItem lowers
		// mCurrentIndex first, so the flow's own selection event does not send a second previous
		// call.
		switchToPreviousItem();
		mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick", null);

	}

	public void onMediaKeyNext()
	{
		// Same pairing as the previous key: local flow move first, then one onNextButtonClick
		// call.
		switchToNextItem();
		mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick", null);
	}

	public void onMediaKeyPlayPause()
	{

		// Playback state changes only through the script side; the control bar's look updates when
		// it answers through setPlaybackStatus.
		mActivity.CallJSFunction("huf.MusicPlayerController.onPlayPauseButtonClick", null);
	}

	public void onMediaKeyStop()
	{

		mActivity.CallJSFunction("huf.MusicPlayerController.onStopButtonClick", null);
	}

	public void onMediaKeyPlay()
	{

		mActivity.CallJSFunction("huf.MusicPlayerController.onPlayButtonClick", null);
	}

	public void onMediaKeyPause()
	{

		mActivity.CallJSFunction("huf.MusicPlayerController.onPauseButtonClick", null);
	}

	private void reQueryItemInfo()
	{
		// Looks up title, album and artist in MediaStore by the canonical path of mFilePathURI. It
		// reports the result, or the unknown-text strings, to the script side and shows a loading
		// dialog meanwhile. It runs on a background thread started by updatePlayitemInfo.
		int counter = 0;

		String	selection = MediaStore.Audio.Media.DATA + " like ?";
		String	mAbsFilePath = "";
		Uri 	queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		try
		{
			// If resolving the path fails, mAbsFilePath stays empty and is used as the query
			// argument.
			mAbsFilePath = new File(mFilePathURI).getCanonicalPath();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		String [] selectionArgs	=   { mAbsFilePath };
		String []  projection   = { MediaStore.Audio.Media._ID,
									MediaStore.Audio.Media.TITLE,
									MediaStore.Audio.Media.ALBUM,
									MediaStore.Audio.Media.ARTIST,
									MediaStore.Audio.Media.DATA };

		Cursor cursor;
		mReQueryTitle = "";
		mReQueryAlbumName = "";
		mReQueryArtistName = "";
		// Set only once this thread starts running, which stops updatePlayitemInfo from starting
		// another lookup from then on.
		mIsReQuery = true;
		toggleLoading(true);

		for (; counter < REQUERY_TIME; counter++)
		{
			// With an empty path no query is made and the loop just sleeps, so the fallback
			// strings arrive after about ten seconds.
			if (!mFilePathURI.isEmpty())
			{
				try
				{
					cursor = mActivity.getContentResolver().query(queryUri, projection, selection, selectionArgs, null);

					if (cursor != null)
					{
						int Title		= cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
						int AlbumName 	= cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
						int ArtistName 	= cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);

						if (cursor.moveToFirst())
						{
							mReQueryTitle 		= cursor.getString(Title);
							mReQueryAlbumName 	= cursor.getString(AlbumName);
							mReQueryArtistName 	= cursor.getString(ArtistName);
						}
						
						cursor.close();
					}

					// Any one non-empty field ends the retries; a missing row or an exception
					// means another attempt after the sleep.
					if (!mReQueryTitle.isEmpty() ||
						!mReQueryAlbumName.isEmpty() ||
						!mReQueryArtistName.isEmpty())
					{
						break;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			try
			{
				// The sleep runs only after a failed attempt, because a success leaves the loop
				// through break first.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Empty fields fall back to localized unknown strings, so the script side always receives
		// three non-empty texts.
		mReQueryTitle = mReQueryTitle.isEmpty() ? mActivity.getResources().getString(R.string.Unknown_Title) : mReQueryTitle;
		mReQueryAlbumName = mReQueryAlbumName.isEmpty() ? mActivity.getResources().getString(R.string.Unknown_Album) : mReQueryAlbumName;
		mReQueryArtistName = mReQueryArtistName.isEmpty() ? mActivity.getResources().getString(R.string.Unknown_Artist) : mReQueryArtistName;

		String[] params = new String[] { mReQueryTitle, mReQueryAlbumName, mReQueryArtistName };
		// After reporting the texts it sends a play/pause click to the script side, then clears
		// the flag and hides the dialog.
		mActivity.CallJSFunction("huf.MusicPlayerController.setRequeryItemInfo", params);
		mActivity.CallJSFunction("huf.MusicPlayerController.onPlayPauseButtonClick", null);
		mIsReQuery = false;
		toggleLoading(false);
	}

	public void toggleLoading(final boolean show)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (show)
				{
					// A new dialog is built on every show, replacing the field's earlier
					// reference.
					mLoadingBuilder = new LoadingDialog.Builder(mActivity);
					mLoadingDialog = mLoadingBuilder.create();
					mLoadingDialog.show();
				}
				else
				{
					// Dismisses only a dialog that is still showing and clears the field
					// afterwards.
					if (mLoadingDialog.isShowing())
					{
						mLoadingDialog.dismiss();
						mLoadingDialog = null;
					}
				}
			}
		});
	}
}
