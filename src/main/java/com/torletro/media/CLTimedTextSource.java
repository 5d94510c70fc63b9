/*
 * Base type for one parsed external subtitle file, holding its track type, path, MIME type and
 * language. Subclasses parse the file and answer cue lookups by time in ms; the driver relies on
 * getNextSubTitle, getNearestSubTitle and fillTimedTextTrackInfo.
 */
package com.torletro.media;

import android.os.Parcel;

import java.io.FileDescriptor;
import java.nio.charset.Charset;
import java.util.List;

abstract class CLTimedTextSource {

    public CLTimedTextSource(int trackTYpe, String path,String mimeType, String language) {
    		
        mTrackType = trackTYpe;
        mPath = path;
        mMIMEType = mimeType;
        mLanguage = language;
    }
    
    public abstract boolean read(int t, Parcel reply);
    public abstract SubTitle getNearestSubTitle(int current);
    public abstract SubTitle getNextSubTitle(int current);
    public abstract SubTitle getPreviousSubTitle(int current);
    protected abstract void fillTimedTextTrackInfo(List<CLTimedTextDriver.TimedTextTrackInfo> info);
    protected abstract void parseContent(FileDescriptor source, Charset codepage);
    
    protected final int mTrackType;
    protected final String mLanguage;
    protected final String mMIMEType;
    protected final String mPath;

}
