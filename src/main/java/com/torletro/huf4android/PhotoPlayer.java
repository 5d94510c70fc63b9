/*
 * Loads, draws, enhances and saves photos for a script layer reached through IHufJS, keying each
 * picture by a string index in a map of CImage entries. Thumbnails load on the caller's thread and
 * full images on a single-thread pool. Results go to the surface view and to JavaScript callbacks
 * such as onImgLoadComplete and onImgLoadFailure. loadImage, releaseImage, releaseAllImage and
 * drawImage hold the PhotoPlayer monitor around their map work, and loadThumbImage holds it while
 * placing entries. Full loads stop before decoding until setupThreadPool() has run, and again
 * after releaseAllImage(). Enhancement builds a PhotoFx handle and a modified bitmap; saveImage
 * writes it through a temp file on a second single-thread pool, and clearModifiedImg discards it.
 */
package com.torletro.huf4android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torletro.huf.IHufJS;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mdcore.PhotoEx;
import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.downloader.Downloader;
import com.torletro.spark.downloader.IOnUpdateListener;
import com.torletro.util.MiscUtils;
import com.torletro.widget.CLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPlayer {
	public final static String	DEBUG_TAG			= PhotoPlayer.class.getSimpleName();
	/**
	 * Per-app heap limit in megabytes from ActivityManager; it is static, so the last player
	 * constructed overwrites it.
	 */
	protected static int		memoryClass;
	/**
	 * Download cache folder under the external cache dir; stays null when that dir is unavailable,
	 * and mUpdateListener then stays null too.
	 */
	protected static String		tempPath			= null;
	protected static File		tempfolder			= null;
	protected static Paint		sBackgroundPaint	= new Paint();
	protected static BitmapFactory.Options	sBackgroundOptions	= new BitmapFactory.Options();
	protected static UpdateListener mUpdateListener;
	static {
		// Filtering, antialiasing and dithering are configured once, for all players.
		sBackgroundPaint.setFilterBitmap(true);
		sBackgroundPaint.setAntiAlias(true);
		sBackgroundOptions.inDither = true;
	}

	protected IHufJS				mHufJS;
	protected AssetManager			mAssetManager;
	protected Handler				mHandler;
	Context							mContext;
	/**
	 * Display size captured once in the constructor and handed to every CImage as its target size.
	 */
	private final int				screenWidth, screenHeight;

	// CImage stores bitmap path and loaded bitmap
	protected HashMap<String, CImage>				mImageHashMap		= null;

	/**
	 * Maps the script's enhancement names to PhotoFx adjust types; filled by
	 * setDefaultEnhanceFuncMap.
	 */
	protected HashMap<String, PhotoEx.AdjustType>	mEnhanceFuncMap		= null;	

	protected CLSurfaceView							mSurfaceView		= null; // Canvas
	protected Paint									mImagePaint			= new Paint();

	/**
	 * Gate for full-size loads: set by setupThreadPool(), cleared by releaseAllImage(); loadImage
	 * returns early while it is false.
	 */
	private boolean mPoolExist;
	// original(temp) image loader
	private ExecutorService	mOriThreadpool;
	/**
	 * A single worker, so saves run one at a time in the order they were submitted.
	 */
	private ExecutorService	mSaveThreadpool;
	/**
	 * When true, loadImage reports the remote EXIF orientation as a rotation; set by
	 * setOrientationCheck().
	 */
	private boolean mNeedOriCheck;

	// Notified when an enhanced image has been shown
	private OnEnhanceCompleteListener mOnEnhanceCompleteListener = null;
	
	public interface OnEnhanceCompleteListener {
		void onEnhanceComplete();
	}
	
	public PhotoPlayer(Context context, CLSurfaceView surfaceView, IHufJS hufJS) {
		android.app.ActivityManager am = (android.app.ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		memoryClass = am.getMemoryClass();
		Log.d(DEBUG_TAG, "Memory Class = " + memoryClass);

		mContext = context;
		mSurfaceView = surfaceView;
		mHufJS = hufJS;
		// map that stores bitmap information
		mImageHashMap = new HashMap<String, CImage>();
		mEnhanceFuncMap = new HashMap<String, PhotoEx.AdjustType>();
		setDefaultEnhanceFuncMap();

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		mHandler = new Handler();

		// One thread per pool, so full-size loads run strictly in request order and never overlap,
		// and saves queue separately.
		mOriThreadpool = Executors.newFixedThreadPool(1);
		mSaveThreadpool = Executors.newFixedThreadPool(1);
	
		mAssetManager = context.getAssets();

		// The temp folder is only set up when an external cache dir exists; a folder already
		// present there is deleted first.
		if(MiscUtils.getExternalCacheDir(context) != null){
			tempPath = MiscUtils.getExternalCacheDir(context) + "/tempDownloadImage";
			tempfolder = new File(tempPath);
			if(tempfolder.exists()){
				deleteTempFolder();
			}
			mUpdateListener = new UpdateListener();
		}
	}

	/**
	 * Keys are the strings the script passes as enhanceImage's type; any other string makes
	 * enhanceImage do nothing.
	 */
	private void setDefaultEnhanceFuncMap(){
		mEnhanceFuncMap.put("Brightness", PhotoEx.AdjustType.eBrightness );
		mEnhanceFuncMap.put("Contrast", PhotoEx.AdjustType.eContrast );
		mEnhanceFuncMap.put("White_Balance", PhotoEx.AdjustType.eWhiteBalance );
		mEnhanceFuncMap.put("Lighting", PhotoEx.AdjustType.eFixLighting );
		mEnhanceFuncMap.put("FixAll", PhotoEx.AdjustType.eFixAll );
	}
	
	/**
	 * Only opens the mPoolExist gate; both pools already exist from the constructor.
	 */
	public void setupThreadPool() {
		mPoolExist = true;
	}

	public void setOnEnhanceCompleteListener(OnEnhanceCompleteListener onEnhanceCompleteListener){
		mOnEnhanceCompleteListener = onEnhanceCompleteListener;
	}
	
	public void setOrientationCheck(String modName){
		Log.d(DEBUG_TAG,"Device model name = " + modName);
		// Exact, case-sensitive match against one model name; any other name turns the check off.
		if(modName.equals("TorleTro Media Server")){
			mNeedOriCheck = true;
		}else{
			mNeedOriCheck = false;
		}
	}

	/**
	 * DMR mode always replaces the entry with a fresh CImage at orientation 0; otherwise the entry
	 * must already exist, for example one placed by loadThumbImage. Reloading happens only in DMR
	 * mode or when the entry is not yet full size. On success the script gets onImgLoadComplete
	 * with idx, rotation and a no-previous-bitmap flag, and the bitmap is shown.
	 */
	public void loadImage(final String pathName, final String idx,
			final boolean isDMRMode) {
		// load original image
		mOriThreadpool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName(
						"PhotoPlayer loadImage: " + idx);
				Log.d(DEBUG_TAG, "PhotoPlayer loadImage: " + idx);
				// Run the load thread at background priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Bitmap bm = null;
				CImage img = null;

				synchronized (PhotoPlayer.this) {
					if (isDMRMode) {
						mSurfaceView.getUnUsed(idx);
						img = new CImage(mHufJS.getActivity(), pathName,screenWidth, screenHeight, idx, 0);
						mImageHashMap.put(idx, img);
					} else {
						img = mImageHashMap.get(idx);
					}
					// With no entry, or once releaseAllImage has closed the gate, the task ends
					// without any callback.
					if (img == null || !mPoolExist) {
						Thread.currentThread().setName(
								"PhotoPlayer loadImage: Idle");
						return;
					}
					if (isDMRMode || img.bitmapType != CImage.TYPE_FULLSIZE) {
						// Keeps the previous bitmap so it can be restored on failure or recycled
						// after success.
						bm = img.bitmap;
						img.reloadImage(pathName);

						// Both http and https paths match this prefix and take the remote loader.
						if (pathName.startsWith("http")) {
							img.LoadRemoteImage();
						} else {
							img.LoadImage(true);
						}

						if (img.GetBitmap() == null) {
							String needRedraw = "false";
							// A path on unmounted external storage reports onFileNotFound and
							// returns before any redraw or onImgLoadFailure.
							if (null != img.sourceFilePath
									&& img.sourceFilePath.length() > 0 && MiscUtils.isUnmountedExternalStoragePath(img.sourceFilePath))
							{
								mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onFileNotFound", null);
								return;
							}
							// With no earlier bitmap to fall back to, the bundled placeholder is
							// used and the script is told to redraw; if the placeholder cannot be
							// decoded, needRedraw stays "false".
							if (bm == null) {
								Log.e(DEBUG_TAG,
										"Could not decode the source image.");
								try {
									Bitmap defaultBitmap = BitmapFactory
											.decodeStream(mAssetManager
													.open("images/default/nodisplay.png"));
									img.SetDefaultBitmap(defaultBitmap);
									needRedraw = "true";
								} catch (IOException e) {
									e.printStackTrace();
								} catch (java.lang.OutOfMemoryError e) {
									Log.e(DEBUG_TAG,
											"OutOfMemoryError!! Could not create default image bitmap.");
									e.printStackTrace();
								}
							} else {
								// Otherwise the earlier bitmap goes back into the image, so it
								// stays on screen.
								img.resumeThumb(bm);
							}

							String[] params = { idx, needRedraw };
							mHufJS.CallJSFunction(
									"huf.pal.PhotoPlayer.onImgLoadFailure",
									params);
							mSurfaceView.setImageView(false, img.idx,
									img.bitmap, null);
							Thread.currentThread().setName(
									"PhotoPlayer loadImage: Idle");
							return;
						}
					}
				}
				String[] params = new String[3];
				params[0] = idx;
				/*
				 * Rotation is passed in half turns: 0 without orientation
				 * check, otherwise 0, 0.5, 1 or 1.5 from the EXIF orientation
				 */
				if(!mNeedOriCheck){
					params[1] = "0";
				}else{
					// img is non-null here, because each null case returned inside the lock.
					int orientation = img.getRemoteOri();
					switch(orientation){
						case ExifInterface.ORIENTATION_NORMAL :
							params[1] = "0";
							break;
						case ExifInterface.ORIENTATION_ROTATE_180 :
							params[1] = "1";
							break;
						case ExifInterface.ORIENTATION_ROTATE_90 :
							params[1] = "0.5";
							break;
						case ExifInterface.ORIENTATION_ROTATE_270 :
							params[1] = "1.5";
							break;
						default:
							Log.d(DEBUG_TAG,"Could not get image orientation. return vlaue =" + orientation);
							params[1] = "0";
					}
				}
				// "true" when no earlier bitmap was held, which includes an entry that was already
				// full size and was not reloaded.
				params[2] = (bm == null) ? "true" : "false";
				mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
				// Frees the replaced bitmap once the new one has loaded.
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
					System.gc();
				}
				mSurfaceView.setImageView(false, img.idx, img.bitmap, null);
				Thread.currentThread().setName(
						"PhotoPlayer loadImage: Idle");
			}
		});
	}

	/**
	 * Runs on the caller's thread and is skipped once the entry is above thumbnail type, so a
	 * thumbnail never replaces a loaded full image. orientation is parsed with
	 * MiscUtils.castStringToInt. For an existing entry, the new thumbnail is drawn first, and
	 * releasing the old entry and swapping it in the map wait for the Runnable handed to
	 * setImageView. A new index is stored and drawn at once.
	 */
	public void loadThumbImage(final String pathName, final String idx,
			final String orientation) {

		// Redraw thumb,when bmp status is thumb
		if (mImageHashMap.get(idx) == null
				|| mImageHashMap.get(idx).bitmapType <= CImage.TYPE_THUMB) {
			Log.d(DEBUG_TAG, "PhotoPlayer loadThumbImage: " + idx + " pathName="
					+ pathName + " orientation=" + orientation);
			mSurfaceView.getUnUsed(idx);
			final CImage thumbImg = new CImage(mHufJS.getActivity(), pathName,
					screenWidth, screenHeight, idx,
					MiscUtils.castStringToInt(orientation));
			thumbImg.LoadImage(false);

			synchronized (this) { // avoid release during loadThumb
				if (mImageHashMap.get(idx) != null) {
					final CImage img = mImageHashMap.get(idx);
					mSurfaceView.setImageView(true, img.idx, thumbImg.bitmap,
							new Runnable() {
								public void run() {
									img.releaseBitmap();
									mImageHashMap.remove(idx);
									mImageHashMap.put(idx, thumbImg);
								}
							});
				} else {
					mImageHashMap.put(idx, thumbImg);
					mSurfaceView.setImageView(true, thumbImg.idx,
							thumbImg.bitmap, null);
				}
			}
		}
	}

	/**
	 * The entry is removed under the lock; freeing its bitmap is handed to deleteImageView's
	 * callback, outside the lock. An unknown idx does nothing beyond the log.
	 */
	public void releaseImage(String idx) {
		Log.d(DEBUG_TAG, "PhotoPlayer releaseImage idx=" + idx);
		// Remove from the image map
		final CImage img;
		synchronized (this) {
			CImage targetImg = mImageHashMap.get(idx);
			mImageHashMap.remove(idx);
			img = targetImg;
		}
		// Release the bitmap once the view is deleted
		if (img != null) {
			mSurfaceView.deleteImageView(idx, new Runnable() {
				public void run() {
					img.releaseBitmap();
				}
			});
		}
	}

	// recursively delete a folder
	private static void deleteDirectory(File folder){
		if(folder != null && folder.exists()){
        	File[] files = folder.listFiles();
        	if(files==null){ 
        		return;            
        	}
        	for(int i=0;i<files.length;i++){
	        	if(files[i].isDirectory()){
	        		deleteDirectory(files[i]);
	        	}else{
		        	files[i].delete();
	        	}
	        }
        	folder.delete();
        }
    }
	
	// delete cache temporary folder
	private static void deleteTempFolder(){
		if(tempfolder != null && tempfolder.exists()){
        	deleteDirectory(tempfolder);
        }
    }
	
	/**
	 * Clears the canvas before freeing bitmaps and frees both the normal and the modified bitmap
	 * of each entry. It then closes the load gate and deletes the download temp folder, so queued
	 * loadImage tasks return early until setupThreadPool() runs again.
	 */
	public void releaseAllImage() {
		Log.d(DEBUG_TAG, "releaseAllImage");
		clearCanvas();
		
		synchronized(this){
			Iterator<CImage> iterator = mImageHashMap.values().iterator();
			while(iterator.hasNext())
			{
				CImage tempImg = iterator.next();
				tempImg.releaseBitmap();
				tempImg.releaseModBitmap();
			}
			
			mImageHashMap.clear();
		}
		System.gc();
		mPoolExist = false;

		deleteTempFolder();
	}

	/**
	 * Returns 0 when idx is unknown or the image has no bitmap yet; the resulting exception is
	 * caught and logged.
	 */
	public int getImageWidth(String idx) {
		int width = 0;
		try {
			width = mImageHashMap.get(idx).GetBitmap().getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return width;
	}

	/**
	 * Same fallback as getImageWidth: 0 for an unknown idx or a missing bitmap.
	 */
	public int getImageHeight(String idx) {
		int height = 0;
		try {
			height = mImageHashMap.get(idx).GetBitmap().getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return height;
	}

	/**
	 * False for an unknown idx or a missing bitmap; the exception is swallowed without logging.
	 */
	public boolean isImageComplete(String idx) {
		boolean complete = false;
		try {
			complete = (mImageHashMap.get(idx).GetBitmap() != null);
		} catch (Exception e) {
		}
		return complete;
	}

    public void clearCanvas(){
    	Log.d(DEBUG_TAG, "clearCanvas");
    	mSurfaceView.cleanUp();
    }
	
	public void beginRender() {
	}

	public void endRender() {
		
	}

	public void drawBackground(String path, float offsetX, float offsetY,
			float width, float height) {
		Bitmap bitmap = null;
		RectF layout = null;

		try {
			Log.d(DEBUG_TAG, "drawBackground() Path = " + path);

			bitmap = BitmapFactory.decodeStream(mAssetManager.open(path), null, sBackgroundOptions);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "drawBackground() Failed! Cannot decode the image.");
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError e) {
			Log.e(DEBUG_TAG,"OutOfMemoryError!! Could not create bitmap for background image.");
			e.printStackTrace();
		}

		if (bitmap != null) {
			layout = new RectF(offsetX, offsetY, offsetX + width, offsetY
					+ height);

			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	/**
	 * Turns each transform's numeric index into a map key and collects the matching CImage idx
	 * strings, slot for slot with effects. A null transform or an unloaded index leaves "" in its
	 * slot; for example, effects of index 3 and null, with only "3" loaded, give the idx of entry
	 * "3" and then "".
	 */
	public void drawImage(PhotoPlayerController.ImageTransform[] effects, boolean fastMode,
			boolean oriMode) {
		synchronized (this) {
			CImage[] images = new CImage[effects.length];
			String[] ids = new String[effects.length];
			for (int i = 0; i < effects.length; i++) {
				ids[i] = "";
				if (effects[i] != null) {
					int idx = effects[i].index;
					images[i] = mImageHashMap.get(String.valueOf(idx));
					if (images[i] != null) {
						ids[i] = images[i].idx;
					}
				}
			}

			if (mSurfaceView != null)
				mSurfaceView.setTransform(ids, effects);
		}
	}

	/**
	 * Only full-size images are adjusted; unknown type strings and thumbnail entries are ignored.
	 * Any earlier handle is closed and a new one built from GetOriBitmap(). The result becomes the
	 * modified bitmap on screen, and the listener fires from the view's callback.
	 */
	public void enhanceImage(String idx, String type) {
		CImage image = mImageHashMap.get(idx);
		
		PhotoEx.AdjustType aType = mEnhanceFuncMap.get(type);
		
		if(aType != null){
			try {
				if (image.bitmapType == CImage.TYPE_FULLSIZE) {
					System.gc();
					if(image.enhanceHandle != 0)
					{
						PhotoFx.closeHandle(image.enhanceHandle);
					}
					image.enhanceHandle = PhotoFx.createHandle(image.GetOriBitmap());
					
					Bitmap resBitmap = PhotoFx.autoAdjust(image.enhanceHandle, aType);
					image.SetModifiedBitmap(resBitmap);
					
					mSurfaceView.setImageView(false, image.idx,image.modifiedBitmap, new Runnable() {
						public void run() {
							if(mOnEnhanceCompleteListener == null){
								Log.w(DEBUG_TAG, "enhanceImage() mOnEnhanceCompleteListener == null");
							}else{
								mOnEnhanceCompleteListener.onEnhanceComplete();
							}
						}
					});
				}
			} catch (java.lang.OutOfMemoryError e) {
				Log.e(DEBUG_TAG, "OutOfMemoryError!! Could not apply the enhancement result.");
			}
		}
	}

	/**
	 * Writes a temp file next to the source, then renames it to the destination: the source folder
	 * plus newFileName, or the source path itself when newFileName is empty. NEW_JPEG compresses
	 * the modified bitmap at quality 100; other modes let PhotoFx write from the enhancement
	 * handle. With checkExist, an existing destination aborts with errorType fileExist, except in
	 * REPLACE mode.
	 */
	public void saveImage(final String idx, final String saveMode, final String newFileName, final boolean checkExist) {

		mSaveThreadpool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName("PhotoPlayer saveImage: " + idx);

				CImage image = mImageHashMap.get(idx);
				File mFile = new File(image.sourceFilePath);
				
				String destFilePath = "";				
				if (newFileName.length() > 0) {
					// /data/torletro/Huf/1402_2.jpg => /data/torletro/Huf/ and 1402_2 => /data/torletro/Huf/newFileName
					destFilePath = mFile.getParent() + "/" + newFileName;
				} else {					
					destFilePath = image.sourceFilePath;
				}

				// For example, source /a/b.jpg gives the temp file /a/b.jpg.tmp, so the rename
				// stays within one folder.
				String tempFilePath = image.sourceFilePath + ".tmp";
                
				// Save the image, first step
				if (saveMode.equals("NEW_JPEG")) {
					// Save an image with default compression first.
					try {
						FileOutputStream fos = new FileOutputStream(tempFilePath);
						image.modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
						// A failed write deletes the temp file, so the later existence check
						// reports cannotWrite, unless the fileExist check stops the save first.
						new File(tempFilePath).delete();
					}

					// Check whether the target files exist or not
					File mDestFile = new File(destFilePath);
					if (checkExist && mDestFile.exists()) {
						// the file already exists, stop saving
						onImgSaveFail(tempFilePath, saveMode,"fileExist", newFileName);
						return;
					} 
					
					// The modified bitmap is discarded only after the temp file is written and the
					// existence check has passed, so an aborted save keeps the edit.
					clearModifiedImg(idx);
				}	
				else {// other modes call saveAdjustedImage to write the temp file
					PhotoFx.saveAdjustedImage(image.enhanceHandle,image.sourceFilePath, tempFilePath);
					
					if (saveMode.equals("REPLACE")) {
						// Save the replaced bitmap, second step						
						image.saveReplaceBitmap();
					} else {
						// Check whether the target files exist or not
						File mDestFile = new File(destFilePath);
						if (checkExist && mDestFile.exists()) {
							// the file already exists, stop saving
							onImgSaveFail(tempFilePath, saveMode,"fileExist", newFileName);
							return;
						} else {		
							clearModifiedImg(idx);
						}

					}
				}
				
				// Rename the temp file to the dest file, finally step
				File destFile = new File(tempFilePath);
				// A missing temp file here means the first step failed.
				if (!destFile.exists()) {
					onImgSaveFail(tempFilePath, saveMode,"cannotWrite", newFileName);
				} else {
					// Success passes destFilePath to onImgSaveComplete; a false return from
					// renameTo reports errorType "unknow".
					if (destFile.renameTo(new File(destFilePath))) {
						// Send the dest file information to the callback function
						String[] params = { destFilePath };
						mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveComplete",params);
					} else {
						onImgSaveFail(tempFilePath, saveMode,"unknow", newFileName);
					}
					Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
				}
			}
		});

	}

	/**
	 * Sends saveMode, errorType and fileName to the script, then deletes the temp file if there is
	 * one.
	 */
	private void onImgSaveFail(String tempFilePath, String saveMode, String errorType, String fileName){
		Log.w(DEBUG_TAG, "onImgSaveFail tempFilePath=" + tempFilePath + " saveMode=" + saveMode + " errorType=" + errorType + " fileName=" + fileName);
		String[] params = { saveMode, errorType, fileName };
		mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveFail", params);
		File tmpFile = new File(tempFilePath);
		tmpFile.delete();
	}
	
	/**
	 * Closes the enhancement handle at once and shows the unmodified bitmap. Only after the view
	 * switch does it zero the handle and free the modified bitmap; enhanceImage closes a handle
	 * only when it is nonzero.
	 */
	public void clearModifiedImg(String idx){
		final CImage image = mImageHashMap.get(idx);
		
		if(image == null){
			Log.w(DEBUG_TAG, "clearModifiedImg: image not exist!");
		}else{	
			PhotoFx.closeHandle(image.enhanceHandle);
			
			mSurfaceView.setImageView(false, image.idx, image.bitmap, new Runnable() {
				public void run() 
				{		
					image.enhanceHandle = 0;	
					image.releaseModBitmap();					
				}
			});
		}
	}
	
	public int getCanvasWidth() {
		return mSurfaceView.getWidth();
	}

	public int getCanvasHeight() {
		return mSurfaceView.getHeight();
	}
	
	/**
	 * Sends onImgLoadComplete with idx alone, unlike loadImage's three-value call, and always
	 * returns false.
	 */
	public boolean onImgLoadComplete(String idx){
		String[] params = { idx };
		mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
		return false;
	}
	
    /**
     * Download callback: status -101 deletes the download's target file, and every status, unknown
     * ones included, stops the transfer observer.
     */
    protected class UpdateListener implements IOnUpdateListener {   	
        
        private void onError(String filePath) {
        	File tempFile = new File(filePath);
        	if(tempFile.exists()){
        		tempFile.delete();
        	}
        }
        
        public void onStatusUpdate(Downloader downloader, int status, String msg) {
            switch (status) {
            case -101:
                Log.e(PhotoPlayer.DEBUG_TAG, "Download failed! (" + downloader.getFilepath() + ")");
                onError(downloader.getFilepath());
                break;
            case 102:
                Log.d(PhotoPlayer.DEBUG_TAG, "Download complete! (" + downloader.getFilepath() + ")");
                break;
            default:
                break;
            }
            // stop transfer info observation
            downloader.stopTransferInfoObserver();
        }
    }

}
