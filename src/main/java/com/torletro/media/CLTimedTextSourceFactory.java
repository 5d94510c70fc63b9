/*
 * Maps a file path to a subtitle MIME type by its extension and builds a matching source. Only the
 * extension "srt", in any case, maps to SubRip; every other path yields "", for which
 * createTimedTextSource returns null.
 */
package com.torletro.media;

import java.io.FileDescriptor;
import java.nio.charset.Charset;

class CLTimedTextSourceFactory {
	
	private CLTimedTextSourceFactory() {		
	}
	
	public static CLTimedTextSource createTimedTextSource(FileDescriptor source, String path,Charset codepage) {

		String mimeType = mimeTypeFromPath(path);
		CLTimedTextSource textsource = null;
		
		// A reference comparison is enough here because mimeTypeFromPath returns this very
		// constant.
		if(mimeType == CLTimedTextSourceFactory.MEDIA_MIMETYPE_TEXT_SUBRIP)
        {   
        	
        	 // The track type 3 equals CLTimedTextDriver.MEDIA_TRACK_TYPE_TIMEDTEXT.
        	 textsource = new SRTSource(source,3,path,mimeType,codepage);
        }  
		return textsource;
	
	}
    
    static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
    
    public static boolean availableMimeTypeForExternalSource(String mimeType) {
    	
    	if(mimeType == CLTimedTextSourceFactory.MEDIA_MIMETYPE_TEXT_SUBRIP){
    		 
    		    return true;
    	}
    	else{
    		 
    		return false;
        }   
    }
    
    public static String mimeTypeFromPath(String path){
    	
    	if( null == path || 0 == path.length()|| 0 == path.compareTo("undefined") ){
    		path = "";
    	}else{
    		String fileFormat;
    		// With no dot, lastIndexOf returns -1 and the whole path is compared. "a/b.SRT" gives
    		// "SRT", which matches.
    		fileFormat = path.substring(path.lastIndexOf(".") + 1,path.length());
    		path = (null != path && 0 == fileFormat.compareToIgnoreCase("srt"))?MEDIA_MIMETYPE_TEXT_SUBRIP:"";
    	}
    	
    	return path;
    }
 }
