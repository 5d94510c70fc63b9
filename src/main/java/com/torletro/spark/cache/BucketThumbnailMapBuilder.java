/*
 * Builds the art map for one page of buckets by putting each bucket's albumArtMediaId into a
 * single IN selection for the base builder's query. Callers set the page with setBuckets, then the
 * content resolver, then call build.
 */
package com.torletro.spark.cache;

import com.torletro.spark.directory.mediastore.AbsThumbnailMapBuilder;
import com.torletro.spark.directory.mediastore.Bucket;

import java.util.HashMap;
import java.util.List;

/**
 * Builds a map from media id to thumbnail path for the art items of a page of buckets, in one
 * query.
 */
public class BucketThumbnailMapBuilder extends AbsThumbnailMapBuilder {
    protected List<Bucket> mBuckets = null;

    public BucketThumbnailMapBuilder setBuckets(List<Bucket> buckets) {
        mBuckets = buckets;
        return this;
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        // A null or empty page gives an empty map, and no query is run.
        if (mBuckets == null || mBuckets.isEmpty()) {
            return new HashMap<Long, String>();
        }
        // Three buckets give "<media id column> IN (?,?,?)", with their three albumArtMediaId
        // values as arguments.
        StringBuilder selection = new StringBuilder(mColMediaIdStr).append(" IN (");
        String[] selectionArgs = new String[mBuckets.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            selection.append(i > 0 ? ",?" : "?");
            selectionArgs[i] = String.valueOf(mBuckets.get(i).albumArtMediaId);
        }
        selection.append(")");
        return buildThumbnailMap(selection.toString(), selectionArgs);
    }
}
