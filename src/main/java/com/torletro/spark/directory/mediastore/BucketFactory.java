/*
 * Turns cursor rows into Bucket records for one media type. Column indexes are resolved from the
 * first cursor passed to createBucket and cached in fields, then reused for every later row. Every
 * cursor given to one factory must therefore share that column layout. createBucket makes a bucket
 * from a group's first row, and updateBucketDate folds each later row in by keeping the latest of
 * each date.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;

public class BucketFactory {
    protected String bucketIdColName;
    protected String bucketNameColName;
    
    /**
     * -1 means the column is unresolved or absent. mColMediaId and mColMediaData start at 0 but
     * are read only after initFactory has set them.
     */
    protected int mColBucketId = -1;
    protected int mColBucketName = -1;
    protected int mColMediaId = 0;
    protected int mColMediaData = 0;
    protected int mColMediaModifiedDate = -1;
    protected int mColMediaAddedDate = -1;
    protected int mColMediaTakenDate = -1;
    protected int mColMediaOrientation = -1;

    protected int mMediaType = 0;
    
    public BucketFactory(String _bucketIdColName, String _bucketNameColName, int _mediaType) {
        bucketIdColName = _bucketIdColName;
        bucketNameColName = _bucketNameColName;
        mMediaType = _mediaType;
    }
    
    /**
     * The id, bucket id, bucket name and data columns are required, and getColumnIndexOrThrow
     * throws if one is missing. The date columns are optional and stay -1 when absent, which makes
     * createBucket and updateBucketDate skip them.
     */
    public void initFactory(Cursor c) {
        mColMediaId = c.getColumnIndexOrThrow("_id");
        mColBucketId = c.getColumnIndexOrThrow(bucketIdColName);
        mColBucketName = c.getColumnIndexOrThrow(bucketNameColName);
        mColMediaData = c.getColumnIndexOrThrow("_data");
        mColMediaAddedDate = c.getColumnIndex("date_added");
        mColMediaModifiedDate = c.getColumnIndex("date_modified");
        // only media types 2 and 3 carry a taken date
        if (mMediaType == 2) {
            mColMediaTakenDate = c.getColumnIndex("datetaken");
        } else if (mMediaType == 3) {
            mColMediaTakenDate = c.getColumnIndex("datetaken");
        } else {
            mColMediaTakenDate = -1;
        }
        
        // For other media types mColMediaOrientation keeps its -1 initializer, so orientation
        // stays 0.
        if (mMediaType == 3) {
            mColMediaOrientation = c.getColumnIndex("orientation");
        }
    }
    
    // create a new bucket record and set the first media info
    public Bucket createBucket(Cursor c, int bucketTypeId) {
        // initialize this factory if required
        if (mColBucketId == -1 || mColBucketName == -1) {
            initFactory(c);
        }
        
        // Dates default to 0 when their column is absent, so a later real date always wins in
        // updateBucketDate.
        Long addedDate = Long.valueOf(0);
        Long modifiedDate = Long.valueOf(0);
        Long takenDate = Long.valueOf(0);
        int orientation = 0;
        
        if (mColMediaAddedDate != -1) {
            addedDate = c.getLong(mColMediaAddedDate);
        }
        if (mColMediaModifiedDate != -1) {
            modifiedDate = c.getLong(mColMediaModifiedDate);
        }
        if (mColMediaTakenDate != -1) {
            takenDate = c.getLong(mColMediaTakenDate);
        }
        
        if (mColMediaOrientation != -1) {
            orientation = c.getInt(mColMediaOrientation);
        }
        
        // The bucket id comes from bucketTypeId, not from the cursor's bucket id column. The row's
        // own _id and _data become the bucket's representative media item.
        Bucket b = new Bucket(bucketTypeId,
                c.getString(mColBucketName), mMediaType, 
                c.getLong(mColMediaId), c.getString(mColMediaData), addedDate, modifiedDate, takenDate, orientation);
        
        return b;
    }
    
    /**
     * Keeps the newest value of each date. For example, a bucket with addedDate 100 becomes 150
     * for a row holding 150 and stays 150 for a later row holding 90. Before createBucket has
     * resolved the indexes, all three are -1 and nothing changes.
     */
    public void updateBucketDate(Bucket b, Cursor c) {
        if (mColMediaAddedDate != -1) {
            Long date = c.getLong(mColMediaAddedDate);
            if (date > b.addedDate) {
                b.addedDate = date;
            }
        }
        
        if (mColMediaModifiedDate != -1) {
            Long date = c.getLong(mColMediaModifiedDate);
            if (date > b.modifiedDate) {
                b.modifiedDate = date;
            }
        }
        
        if (mColMediaTakenDate != -1) {
            Long date = c.getLong(mColMediaTakenDate);
            if (date > b.takenDate) {
                b.takenDate = date;
            }
        }
    }
    
    public int getMediaType() {
        return mMediaType;
    }
}
