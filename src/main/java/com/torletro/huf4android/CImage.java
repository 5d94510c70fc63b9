/*
 * Holds one photo for display: a base bitmap decoded from a local path, content URI or http URL,
 * and an optional edited copy that takes precedence when read. The static getResizedBitmap routes
 * by source: local files are bounds-decoded, subsampled and drawn into a bitmap fitting the target
 * box; http URLs are downloaded into a cache file named by an MD5 of the URL, then decoded
 * locally; content URIs go through MediaStore and are rescaled. Instance loaders store the result
 * and record thumbnail or full-size, and release methods recycle bitmaps after clearing the
 * fields.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.downloader.Downloader;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class CImage {
    public final static String DEBUG_TAG = CImage.class.getSimpleName();
    protected Activity mActivity;
    protected Context mContext;
    protected Bitmap bitmap = null, modifiedBitmap = null;
    protected String sourceFilePath = ""; // full file path for load image
    protected int bitmapType;    
    /**
     * Shared by every instance; bitmap filtering smooths scaling, and this paint is passed to
     * drawBitmap only for high-quality resizes.
     */
    protected static Paint sBitmapPaint = new Paint();
    protected String idx = ""; 
    /**
     * Codes for bitmapType: NULL until a load succeeds, THUMB or FULLSIZE after a load, DEFAULT
     * after SetDefaultBitmap.
     */
    protected static int TYPE_DEFAULT = -1;
    protected static int TYPE_NULL = 0;
    protected static int TYPE_THUMB = 1;
    protected static int TYPE_FULLSIZE = 2; 
    protected int maxWidth = 0;
    protected int maxHeight = 0;	 
    /**
     * Passed to PhotoFx.closeHandle when the edited bitmap replaces the base one, then reset to 0.
     */
    protected int enhanceHandle = 0;
    protected int orientation = 0;
    static{
    	sBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Only stores settings; nothing is decoded until LoadImage or LoadRemoteImage runs, so bitmap
     * stays null and the type stays TYPE_NULL.
     */
    public CImage(Activity activity, String pathName, int screenWidth, int screenHeight, String index, int iOrientation){
        mActivity = activity;                  
        sourceFilePath = pathName;
        maxWidth = screenWidth;
        maxHeight = screenHeight;
        bitmapType = TYPE_NULL;
        orientation = iOrientation;
        idx = index;
    }
    
    public void reloadImage(String path){
    	// Only changes the source; the current bitmap is kept and not recycled until a later load
    	// replaces it.
    	sourceFilePath = path;
    }
    
    /**
     * Requires a non-null base bitmap, since isRecycled is called on it unchecked; if no edited
     * copy exists, bitmap ends up null.
     */
    public void saveReplaceBitmap(){
		PhotoFx.closeHandle(enhanceHandle);
		if (!bitmap.isRecycled())
			bitmap.recycle();
		bitmap = modifiedBitmap;
		modifiedBitmap = null;
		enhanceHandle = 0;
    }
    
    public void resumeThumb(Bitmap bm){
    	// Adopts the given bitmap without recycling the old one or changing bitmapType.
    	bitmap = bm;
    }
    
    public void LoadImage(boolean isHighQuality){
    	// On a failed decode bitmap becomes null but bitmapType keeps its previous value.
    	bitmap = getResizedBitmap(mActivity, sourceFilePath, maxWidth, maxHeight, isHighQuality);
        if (bitmap!= null){
	        // A nonzero orientation is handed to BitmapUtil.rotateBitmap and its result replaces
	        // the decoded bitmap.
	        if (orientation != 0){
	        	Bitmap rotatedThumb = BitmapUtil.rotateBitmap(bitmap, orientation);
	        	bitmap = rotatedThumb;
	        }
	        
	        if (isHighQuality)
	        	bitmapType = TYPE_FULLSIZE;
	        else
	        	bitmapType = TYPE_THUMB;
        }
    } 
    
	/**
	 * Decodes the URI given by path; returns null when that read throws
	 * IOException.
	 */
	public static Bitmap getBitmapFromUri(String path, Activity activityforBmp)
	{
	   Bitmap bitmap=null;
	   try {
	       final Uri someUri = Uri.parse(path);

	        // Get the bitmap from Gallery
	        bitmap = MediaStore.Images.Media.getBitmap(activityforBmp.getContentResolver(), someUri);
	    }
	    catch (IOException e) {
	 	e.printStackTrace();
	    }

	   return bitmap;
	 }
    
    public void LoadRemoteImage(){
    	// Always requests high quality and applies no rotation; getRemoteOri reads the cached
    	// file's EXIF orientation separately.
    	bitmap = getRemoteBitmap(mActivity, sourceFilePath, maxWidth, maxHeight, true);
        if (bitmap!= null){
	        bitmapType = TYPE_FULLSIZE;
        }
    }
    
    public Bitmap GetBitmap(){
    	// The edited copy wins only while a base bitmap exists; with bitmap null the result is
    	// null even if modifiedBitmap is set.
    	if (bitmap != null)
    		if (modifiedBitmap != null)
    			return modifiedBitmap;
    		else
    			return bitmap;
    	else
    		return null;
    }
    
    public Bitmap GetOriBitmap(){
    	if (bitmap != null)
    		return bitmap;
    	else
    		return null;
    }
    
    public void SetModifiedBitmap(Bitmap targetBitmap){
    	// Recycles the current edited copy first, so passing that same instance back in would
    	// store a recycled bitmap.
    	releaseModBitmap();
    	modifiedBitmap = targetBitmap;
    }
    
    public void SetDefaultBitmap(Bitmap targetBitmap){
    	// The previous base bitmap is overwritten, not recycled.
    	bitmap = targetBitmap;
		bitmapType = TYPE_DEFAULT;
    }
    
    public static Bitmap getResizedBitmap(final Activity mActivity, String pathName, int dstWidth, int dstHeight, boolean isHQ) {
        Bitmap targetBitmap;

        // A null or empty path gives null; a non-positive target dimension skips resampling and
        // decodes at full size.
        if (pathName == null || pathName.length() == 0) {
            targetBitmap = null;
        } else if ((dstWidth <= 0 || dstHeight <= 0)) {
            // optimize no need resize case
            targetBitmap = android.graphics.BitmapFactory.decodeFile(pathName);
        } else {
            // resample to suitable size
            BitmapFactory.Options tmpOps = new BitmapFactory.Options();
            tmpOps.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, tmpOps);

            // Width the image would have at the target aspect ratio; a wider image is sampled by
            // width, otherwise by height. For a 4000x3000 file into 1280x720: 3000*720/1280 =
            // 1687.5, 4000 is larger, so inSampleSize = round(4000/1280) = 3.
            float bitmapAspectRatio = tmpOps.outHeight * ((float)dstHeight / (float)dstWidth);
            tmpOps.inSampleSize = (tmpOps.outWidth > bitmapAspectRatio ? Math.round((float)tmpOps.outWidth / (float)dstWidth) : Math.round((float)tmpOps.outHeight / (float)dstHeight));
            // Rounding gives 0 when the image is under half the target size, e.g. round(500/1280),
            // which is raised to 1 so no subsampling happens.
            if (tmpOps.inSampleSize == 0)
                tmpOps.inSampleSize = 1;

            // ARGB_8888 only for high quality on devices with memoryClass above 16; otherwise
            // RGB_565 uses half the bytes per pixel.
            if (isHQ && PhotoPlayer.memoryClass > 16)
                tmpOps.inPreferredConfig = Bitmap.Config.ARGB_8888;
            else
                tmpOps.inPreferredConfig = Bitmap.Config.RGB_565;
            
            tmpOps.inJustDecodeBounds = false;
            tmpOps.inDither = false;
            
            Bitmap sourceBitmap = null;
            boolean doubleCheck = false;
            // one decode attempt, plus one retry with a bigger sample size on OutOfMemoryError
            while (sourceBitmap == null && pathName.indexOf("http://") == -1) {
                try {
                    sourceBitmap = android.graphics.BitmapFactory.decodeFile(pathName, tmpOps);
                } catch (OutOfMemoryError e) {
                    if (!doubleCheck) {
                        Log.e(DEBUG_TAG, "OutOfMemoryError!! Reduce SampleSize and try one more time.");
                        // The sample size grows by one, e.g. 3 to 4, shrinking the decoded pixel
                        // count for the single retry.
                        tmpOps.inSampleSize++;
                        doubleCheck = true;
                        System.gc();
                        continue;
                    }
                    Log.e(DEBUG_TAG, "Still OutOfMemory after reduce SampleSize. Decode canceled!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a success, a non-OOM exception or the second OOM; http paths never
                // enter the loop because of its condition.
                break;
            }

            if( sourceBitmap == null ) {
                targetBitmap = null;
                // Remote fallback: download into the cache and recurse on the local copy.
                if(pathName.indexOf("http://") >= 0) {
                    targetBitmap = getRemoteBitmap(mActivity, pathName, dstWidth, dstHeight, isHQ);
                    return targetBitmap;
                }else if(pathName.indexOf("content://") >= 0){
                	Bitmap originalBitmap = CImage.getBitmapFromUri(pathName, mActivity);
                	targetBitmap = reScaleBitmap(originalBitmap, dstWidth, dstHeight);
                	
                	// createScaledBitmap can return its input when the size already matches, so
                	// the original is recycled only when a distinct bitmap came back; a null
                	// original passes through as null.
                	if( targetBitmap != originalBitmap && ! originalBitmap.isRecycled()){
            			originalBitmap.recycle();
            			return targetBitmap;
                	}
                }
                // Paths that are neither http nor content URIs and failed to decode end up null.
                return targetBitmap;
            } else {
                targetBitmap = getResizedBitmap(sourceBitmap, dstWidth, dstHeight, isHQ);
                
                // A high-quality resize that ran out of memory is retried once as RGB_565 without
                // filtering.
                if (targetBitmap == null && isHQ) {
                    System.gc();
                    targetBitmap = getResizedBitmap(sourceBitmap, dstWidth, dstHeight, false);
                }

            	// The subsampled source is a separate bitmap from the newly created result, so it
            	// is freed here.
            	if(sourceBitmap != null && ! sourceBitmap.isRecycled()){
        			sourceBitmap.recycle();
        			System.gc();
            	}
	        }
        }
        return targetBitmap;
    }
    
    /**
     * Only one bound is applied: landscape images (ratio above 1) take desiredWidth, others take
     * desiredHeight, and the other side follows the ratio without being checked. 1600x1200 into
     * 800x600 gives 800x600; 1200x1600 gives 450x600.
     */
    public static Bitmap reScaleBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight){
    	if(bitmap != null){
    		double ratio = (double)bitmap.getWidth()/(double)bitmap.getHeight();
    		int width, height;
    		
    		if(ratio > 1.0){
    			width = desiredWidth;
    			height = (int) (width/ratio);
    		}else{
    			height = desiredHeight;
    			width = (int) (height*ratio);
    		}
    		
    		Bitmap reSizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    		bitmap = reSizeBitmap;
    	}
    	
    	return bitmap;
    }
    
    /**
     * Fits inside newWidth x newHeight keeping the aspect ratio by fixing the side with the larger
     * shrink ratio. 4000x3000 into 1280x720: ratios 3.125 and about 4.17, so height stays 720 and
     * width becomes 960. Returns null on OutOfMemoryError and never recycles the input.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight, boolean isHQ) {
        if (newWidth <= 0 || newHeight <= 0)
            throw new IllegalArgumentException();

        int width = newWidth;
        int height = newHeight;
        float widthRatio = (float) bitmap.getWidth() / width;
        float heightRatio = (float) bitmap.getHeight() / height;
        if (widthRatio > heightRatio)
        	height = (int)(bitmap.getHeight() / widthRatio);
        else
        	width = (int) (bitmap.getWidth() / heightRatio);
        
        Bitmap bitmapResult = null;
        try {
	        bitmapResult = Bitmap.createBitmap(width, height, (isHQ && PhotoPlayer.memoryClass > 16) ? 
	        		Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	        Canvas c = new Canvas();
	        Rect src;
	        // Non-HQ drawing skips a 1-pixel border of the source and uses no paint filter.
	        if (isHQ)
	            src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        else
	            src = new Rect(1, 1, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
	        RectF dst = new RectF(0, 0, width, height);
	        
	        c.setBitmap(bitmapResult);
	        c.drawBitmap(bitmap, src, dst, isHQ?sBitmapPaint:null);
        } catch(OutOfMemoryError e) {
            Log.e(DEBUG_TAG, "OutOfMemoryError!! Could not get enough memory for bitmap.");
        }
        
        return bitmapResult;
    }
    
    /**
     * The cache file name is the hex MD5 of the input's bytes in the default charset, placed under
     * PhotoPlayer.tempPath; null if MD5 is unavailable.
     */
    private static String getMD5HashPath(String input) {
        String filename = null;
        
        MessageDigest md5Hasher = null;
        try{
           md5Hasher = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
           e1.printStackTrace();
           return null;
        } 
        
        md5Hasher.update(input.getBytes());
        byte[] digest = md5Hasher.digest();

        filename = MiscUtils.toHexDecimal(digest);
        
        return PhotoPlayer.tempPath+"/"+filename;
    }
    
    public static Bitmap getRemoteBitmap(Activity mActivity, String pathName, int dstWidth, int dstHeight, boolean isHQ) {
        // Without a temp folder nothing can be cached, so null is returned.
        if (PhotoPlayer.tempfolder!= null){
            if (!PhotoPlayer.tempfolder.exists())
            	PhotoPlayer.tempfolder.mkdirs();
            
        	String downloadedPath = getMD5HashPath(pathName);
            File targetImage = new File(downloadedPath);
            // An existing cache file is reused, so each URL downloads at most once while the file
            // remains.
            if (!targetImage.exists()){
                int retryCount = 0;
                // retryCount++ < 3 admits counts 0, 1 and 2, so at most three download attempts,
                // stopping as soon as the file exists.
                while((!targetImage.exists()) && (retryCount++ < 3)){
                    Downloader downloader;
                    downloader = new Downloader(pathName,downloadedPath);
                    downloader.setUpdateListener(PhotoPlayer.mUpdateListener);
                    downloader.setTicket("");
                    downloader.setMediaType(0);
                    downloader.run();
                }
            }
            // If every attempt failed the file is missing and the decode yields null.
            return getResizedBitmap(mActivity, downloadedPath, dstWidth, dstHeight, isHQ);
        }
        else
        	return null;
    }
    
    public void releaseBitmap() {
        Log.d(DEBUG_TAG, "releaseBitmap idx="+ idx);
        // The field is cleared before recycling so GetBitmap and GetOriBitmap return null
        // afterwards instead of a recycled bitmap.
        Bitmap tempBitmap = bitmap;
        bitmap = null;
        if( tempBitmap!= null && ! tempBitmap.isRecycled())
        	tempBitmap.recycle();
    }
    public void releaseModBitmap() {
        Log.d(DEBUG_TAG, "releaseModBitmap idx="+ idx);
        Bitmap tempBitmap = modifiedBitmap;
        modifiedBitmap = null;
        if( tempBitmap!= null && !tempBitmap.isRecycled())
        	tempBitmap.recycle();
    }
    
    public int getRemoteOri(){
    	// 1 is the EXIF code for normal orientation; it is also returned when the cache file is
    	// missing or the tag is absent, since parsing a null attribute throws and is caught.
    	int ori = 1;
    	String downloadedPath = getMD5HashPath(sourceFilePath);
        File targetImage = new File(downloadedPath);
		try {
			if (targetImage.exists()){
				ExifInterface Exif = new ExifInterface(downloadedPath);
				ori = Integer.valueOf(Exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ori;
    }
}
