/*
 * Stand-in for the maker's MP4 re-indexer (a vendor library that moves an MP4's index (moov)
 * before its media data (mdat) for streaming). It cannot be had, so this stand-in re-indexes
 * nothing: Init reports that no file needs re-indexing, and GetFileSize gives the file's own size.
 */
package com.torletro.MP4Reindex;

import java.io.File;

public class MP4ReindexAPI {
    private long mFileSize = 0;

    /**
     * @return true when the file needs re-indexing; never, here.
     */
    public boolean Init(String path) {
        mFileSize = (path == null) ? 0 : new File(path).length();
        return false;
    }

    public long GetFileSize() {
        return mFileSize;
    }

    public boolean Release() {
        mFileSize = 0;
        return true;
    }
}
