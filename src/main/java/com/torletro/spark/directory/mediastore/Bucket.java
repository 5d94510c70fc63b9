/*
 * Holds one group of media: its id, display name, item count, the dates and orientation it
 * carries, and one representative media item used for album art. BucketFactory creates it from the
 * first row and updates it for later rows. Album art is resolved lazily in one of two ways.
 * setupAlbumArtUriByAsync takes a cached thumbnail path or queues this bucket with
 * ThumbnailCacheService. setupAlbumArtUriBySync looks the art up at once through a
 * ContentResolver. Both skip all work once albumArtURI is non-null.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.net.Uri;

import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.util.Logger;
import com.torletro.util.MusicUtils;

import java.io.FileNotFoundException;

public class Bucket {

	private static final String TAG = Bucket.class.getSimpleName();

    public int id;
    public String name;
    public int childCount = 0;
    public String albumArtURI = null;
    public String artist = null;
    public int mediaType = 0;
    public long albumArtMediaId = 0;
    public String mediaAbsFilepath = null;
    public int orientation = 0;
    public Long addedDate = Long.valueOf(0);
    public Long modifiedDate = Long.valueOf(0);
    public Long takenDate = Long.valueOf(0);

    /**
     * childCount starts at 1 because the bucket is created from its first media item;
     * incChildCount is called for each further item.
     */
    public Bucket(int bucketId, String bucketName, int mediaType) {
        this.childCount = 1;
        this.id = bucketId;
        this.name = bucketName;
        this.mediaType = mediaType;
    }

    public Bucket(int bucketId, String bucketName, int mediaType,
            long albumArtMediaId, String albumArtAbsFilepath) {
        this(bucketId, bucketName, mediaType);
        this.albumArtMediaId = albumArtMediaId;
        this.mediaAbsFilepath = albumArtAbsFilepath;
    }

    public Bucket(int bucketId, String bucketName, int mediaType,
            long albumArtMediaId, String albumArtAbsFilepath, Long addedDate, Long modifiedDate, Long takenDate, int orientation) {
        this(bucketId, bucketName, mediaType, albumArtMediaId, albumArtAbsFilepath);
        this.addedDate = addedDate;
        this.modifiedDate = modifiedDate;
        this.takenDate = takenDate;
        this.orientation = orientation;
    }

    public void incChildCount() {
        this.childCount++;
    }

    public void setupAlbumArtUriByAsync(String ownerTicket) {
    	// only media types 2 and 3 use the thumbnail cache
    	if (albumArtURI == null
    			&& (mediaType == 3
    			|| mediaType == 2)) {
    		String thumbnailPath = null;
    		// A FileNotFoundException is logged and leaves thumbnailPath null, so the bucket falls
    		// through to being queued.
    		try {
    			thumbnailPath = ThumbnailCacheService.getThumbnailPathIfHit(
    					albumArtMediaId, mediaAbsFilepath, mediaType);
    		} catch (FileNotFoundException e) {
    			Logger.error(TAG, e);
    		}

    		if (thumbnailPath != null) {
    			albumArtURI = thumbnailPath;
    		} else {
    			// On a cache miss the bucket itself is queued under ownerTicket, and albumArtURI
    			// stays null after this call returns.
    			ThumbnailCacheService.addGetThumbnailTask(ownerTicket, this);
    		}
    	}
    }

    public void setupAlbumArtUriBySync(ContentResolver cr) {
    	if (albumArtURI == null) {
    		// media type 1 takes its art from the music artwork
    		if (mediaType == 1) {
    			Uri uri = MusicUtils.getArtwork(cr, -1, albumArtMediaId);
    			if (uri != null) {
    				albumArtURI = uri.toString();
    			} else {
    				// An empty string records that the lookup found no artwork; since it is
    				// non-null, later calls do not repeat the lookup.
    				albumArtURI = "";
    			}
    		} else if (mediaType == 2 ||
    				mediaType == 3) {
    			// Whatever getThumbnailPath returns is stored; if that is null, a later call tries
    			// again. For media types other than 1, 2 and 3, albumArtURI is left null.
    			albumArtURI = ThumbnailCacheService.getThumbnailPath(cr, 
    					albumArtMediaId, mediaAbsFilepath, mediaType);
    		}
    	}
    }
}
