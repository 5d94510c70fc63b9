package com.torletro.spark.directory;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A media item's stream with its length in bytes (-1 when unknown) and MIME type, for serving it.
 */
public class UPnPItemInputStream extends FilterInputStream {
    private final long mLength;
    private String mMimeType = null;

    public UPnPItemInputStream(InputStream in, long length) {
        super(in);
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
}
