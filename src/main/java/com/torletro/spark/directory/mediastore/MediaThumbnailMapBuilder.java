/*
 * Builds a map from media id to thumbnail path for one page of rows in an already open cursor. The
 * caller sets the cursor, the id column and the start and end positions, along with the base
 * builder's URI, column names and content resolver. checkBuildParameters rejects any of the four
 * page values still left unset. buildThumbnailMap then gathers the page's ids into one OR
 * selection for the base class's lookup, and leaves the cursor on the last row of the page.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;

import com.torletro.util.Logger;

import java.util.HashMap;

public class MediaThumbnailMapBuilder extends AbsThumbnailMapBuilder {
    private final String TAG = MediaThumbnailMapBuilder.class.getSimpleName();
    
    /**
     * A value of -1 (or a null cursor) means "not set", and checkBuildParameters refuses to build
     * in that case.
     */
    protected Cursor mCursor = null;
    protected int mColId = -1;
    protected long mStart = -1;
    protected long mEnd = -1;
    
    public MediaThumbnailMapBuilder setCursor(Cursor cur) {
        mCursor = cur;
        return this;
    }
    
    public MediaThumbnailMapBuilder setColId(int colId) {
        mColId = colId;
        return this;
    }
    
    public MediaThumbnailMapBuilder setStartPosition(long start) {
        mStart = start;
        return this;
    }
    
    public MediaThumbnailMapBuilder setEndPosition(long end) {
        mEnd = end;
        return this;
    }
    
    @Override
    protected boolean checkBuildParameters() {
        if (super.checkBuildParameters()) {
            if (mCursor == null) {
                Logger.error(TAG, "Cursor has not been set");
            } else if (mColId == -1) {
                Logger.error(TAG, "Column index of Id has not been set");
            } else if (mStart == -1) {
                Logger.error(TAG, "Start position has not been set");
            } else if (mEnd == -1){
                Logger.error(TAG, "End position has not been set");
            } else {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        // An empty page has no media Ids to look up
        if (mEnd <= mStart) {
            return new HashMap<Long, String>();
        }

        // Example: start 8 and end 10 give "video_id=? OR video_id=? " with the ids of rows 8 and
        // 9 as arguments. The argument array has exactly end - start slots, one per row.
        StringBuilder selection = new StringBuilder(1024);
        String[] selectionArgs = new String[(int)(mEnd - mStart)];

        // Read media Ids during the pagination
        mCursor.moveToPosition((int)mStart);
        selection.append(mColMediaIdStr).append("=? ");
        selectionArgs[0] = String.valueOf(mCursor.getLong(mColId));
        int argumentCount = 1;
        for (int pos = (int)mStart + 1; pos < mEnd; pos++) {
            mCursor.moveToPosition(pos);
            selection.append("OR ").append(mColMediaIdStr).append("=? ");
            selectionArgs[argumentCount] = String.valueOf(mCursor.getLong(mColId));
            argumentCount++;
        }
        
        return buildThumbnailMap(selection.toString(), selectionArgs);
    }
}
