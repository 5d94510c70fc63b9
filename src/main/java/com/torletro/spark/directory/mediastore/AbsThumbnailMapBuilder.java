/*
 * Builds a map from media id to thumbnail data string by querying one content URI for two named
 * columns. Callers set the resolver, URI and both column names through the chained setters, then
 * call build(), which checks that all four are set and hands off to the subclass's
 * buildThumbnailMap(). Subclasses are expected to call the protected query helper with their own
 * selection. Any unset parameter or failed query gives null rather than an empty map.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torletro.util.Logger;

import java.util.HashMap;

public abstract class AbsThumbnailMapBuilder {
	private final String TAG = AbsThumbnailMapBuilder.class.getSimpleName();

	protected Uri mUri = null;
	protected String mColMediaIdStr = null;
	protected String mColThumbnailDataStr = null;
	protected ContentResolver mContentResolver = null;
	
	public AbsThumbnailMapBuilder() { }
	
	public AbsThumbnailMapBuilder setContentResolver(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
		
		return this;
	}
	
	public AbsThumbnailMapBuilder setUri(Uri uri) {
		mUri = uri;
		
		return this;
	}
	
	public AbsThumbnailMapBuilder setColMediaIdStr(String colMediaIdStr) {
		mColMediaIdStr = colMediaIdStr;
		
		return this;
	}
	
	public AbsThumbnailMapBuilder setColThumbnailDataStr(String colThumbnailDataStr) {
		mColThumbnailDataStr = colThumbnailDataStr;
		
		return this;
	}

	/**
	 * Returns null without querying when any parameter is unset, so callers must handle null as
	 * well as a map.
	 */
	public HashMap<Long, String> build() {
		return checkBuildParameters() ? buildThumbnailMap() : null;
	}
	
	/**
	 * Checks run in a fixed order and only the first missing parameter is logged; for example,
	 * with neither resolver nor URI set, only the resolver message appears.
	 */
	protected boolean checkBuildParameters() {
		if (mContentResolver == null) {
			Logger.error(TAG, "ContentResolver has not been set");
		} else if (mUri == null) {
			Logger.error(TAG, "URI has not been set");
		} else if (mColMediaIdStr == null) {
			Logger.error(TAG, "Media ID column string has not been set");
		} else if (mColThumbnailDataStr == null) {
			Logger.error(TAG, "Thumbnail data column string has not been set");
		} else {
			return true;
		}
		
		return false;
	}
	
	protected abstract HashMap<Long, String> buildThumbnailMap();
	
	/**
	 * Queries just the id and thumbnail columns with the given selection and returns null for a
	 * failed query, an empty result or a missing column, so a null here never means a map with
	 * zero entries.
	 */
	protected HashMap<Long, String> buildThumbnailMap(String selection, String[] selectArgs) {
        final String[] projection = new String[] {mColMediaIdStr, mColThumbnailDataStr};
        Cursor cursor = null;
        try {
            // An IllegalStateException from the query is only printed, which leaves cursor null
            // and makes the method return null.
            cursor = mContentResolver.query(mUri, projection, selection, selectArgs, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

		final int colMediaId = cursor.getColumnIndex(mColMediaIdStr);
		final int colThumbnailData = cursor.getColumnIndex(mColThumbnailDataStr);
		
		// getColumnIndex gives -1 for a column not in the result, and reading with -1 would fail,
		// so the cursor is closed and null returned.
		if (colMediaId < 0 || colThumbnailData < 0) {
			cursor.close();
			return null;
		}
		
        // Sized from the row count to avoid rehashing; if two rows share a media id, the later
        // row's thumbnail value replaces the earlier one.
        HashMap<Long, String> thumbnailMap = new HashMap<Long, String>(cursor.getCount());
        while (cursor.moveToNext()) {
            thumbnailMap.put(
            		cursor.getLong(colMediaId), 
            		cursor.getString(colThumbnailData));
        }

        cursor.close();
        
        return thumbnailMap;
    }
}
