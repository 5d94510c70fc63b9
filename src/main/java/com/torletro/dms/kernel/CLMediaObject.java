/*
 * Wraps Android's MediaStore content provider for a media server: it queries audio, video and
 * image rows, reads column values from the returned cursors, opens content streams, builds JPEG
 * thumbnails and derives a DLNA protocolInfo string for each item. Most lookups start from a
 * cursor from queryMediaObject, getImage, getAudio or getVideo, and getValue then moves that
 * cursor to read DATA, MIME_TYPE or RESOLUTION. For protocolInfo, getCLMediaInfo probes the file
 * itself, using MediaExtractor for audio and video tracks and a bounds-only decode for images.
 * getProtocolInfo(CLMediaInfo) then maps the MIME type, extension, track codec, channel count and
 * size to a four-field string. The three static Support strings are shared by every instance and
 * act as the WHERE clause for the bulk queries, so their setters should run before the getAll
 * calls; cursors and streams handed out are closed by the caller.
 */
package com.torletro.dms.kernel;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import com.torletro.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CLMediaObject {

	// constant
	static final int TSM_WIDTH = 640;
	/**
	 * Bounding box for the larger thumbnail, used by getThumbnailByteArray when IsTSM is true; the
	 * 160x160 box below is used otherwise.
	 */
	static final int TSM_HEIGHT = 480;
	static final int TN_WIDTH = 160;
	static final int TN_HEIGHT = 160;
	
	/**
	 * Type names matched case-insensitively by queryMediaObject, getProtocolInfoColumn,
	 * getMediaCursor and getMediaStream; getMediaType returns these same spellings.
	 */
	public static final String typeAUDIO = "Audio";
	public static final String typeIMAGE = "Image";
	public static final String typeVIDEO = "Video";
	
	/**
	 * Appended as the last part of the fourth protocolInfo field for every audio and video result
	 * and for most images; only an unlisted MIME type containing neither "video" nor "audio" gets
	 * "*" instead.
	 */
	static final String	DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE	= "DLNA.ORG_OP=01";
	
	// member variables - object
	private static final String TAG = CLMediaObject.class.getSimpleName();
	/**
	 * Selection clauses for the getAll queries, passed to the content resolver as the WHERE clause
	 * with no arguments; null selects every row. They are static, so a setter called on one
	 * instance changes the filter for all instances.
	 */
	private static String SupportVideo = null;
	private static String SupportAudio = null;
	private static String SupportImage = null;
	/**
	 * Source of the ContentResolver for every query and stream, so it must be non-null before any
	 * query or stream method runs.
	 */
	private Activity mActivity = null;
	
	// Base Projection
	public final static String[] baseProjection = new String[] {
		Media._ID,
		Media.DATA,
		Media.MIME_TYPE,
		Media.TITLE
    };
    
    // Image Projection
    public final static String[] imgProjection = new String[] {
    	Media._ID,
    	Media.DATA,
    	Media.MIME_TYPE,
    	Media.TITLE,
    	Media.DATE_ADDED,
    	Media.SIZE,
    	Media.BUCKET_DISPLAY_NAME,
    	Media.DESCRIPTION,
    	Media.MINI_THUMB_MAGIC
	};
    
	// Audio Projection
    public final static String[] audioProjection = new String[] {
    	Media._ID,
    	Media.DATA,
    	Media.MIME_TYPE,
    	Media.TITLE,
    	Media.DATE_ADDED,
    	Media.SIZE,
    	Audio.Media.DURATION,
    	Audio.Media.ALBUM,
    	Audio.Media.ARTIST,
    	Audio.Media.ALBUM_ID
	};
	
	// Video Projection
	public final static String[] videoProjection = new String[] {
    	Media._ID,
    	Media.DATA,
    	Media.MIME_TYPE,
    	Media.TITLE,
    	Media.DATE_ADDED,
    	Media.SIZE,
    	Video.Media.DURATION,
    	Video.Media.ALBUM,
    	Video.Media.ARTIST,
    	Video.Media.BUCKET_DISPLAY_NAME,
    	Video.Media.DESCRIPTION,
    	Video.Media.LANGUAGE,
    	Video.Media.RESOLUTION,
    	Video.Media.MINI_THUMB_MAGIC
	};
	
	// constructor
	public CLMediaObject(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Container profile, chosen in getProtocolInfo from the file extension of an AVC stream.
	 */
	enum EnumSystemProfile {
		SP_MP4, SP_3GPP, SP_UNKNOWN
	}
	
	/**
	 * Audio profile candidates; getProtocolInfo only ever selects AP_AAC, AP_AAC_MULT5 or
	 * AP_AAC_LTP_MULT7, and leaves the rest at AP_UNKNOWN.
	 */
	enum EnumAudioProfile {
		AP_AAC,
		AP_AAC_MULT5,
		AP_HEAAC_L2,
		AP_MPEG1_L3,
		AP_AC3,
		AP_AAC_LTP,
		AP_AAC_LTP_MULT5,
		AP_AAC_LTP_MULT7,
		AP_BSAC,
		AP_BSAC_MULT5,
		AP_ATRAC3plus,
		AP_AMR,
		AP_AMR_WBplus,
		AP_UNKNOWN
	}
	
	/**
	 * Video profile candidates; getProtocolInfo sets only VP_BL_CIF15, for 352x288 AVC, and
	 * otherwise keeps VP_UNKNOWN.
	 */
	enum EnumVideoProfile {
		VP_MP_HD,
		VP_MP_SD,
		VP_BL_L3_SD,
		VP_BL_L3L_SD,
		VP_BL_CIF30,
		VP_BL_L2_CIF30,
		VP_BL_CIF15,
		VP_BL_L12_CIF15,
		VP_BL_L1B_QCIF,
		VP_BL_QCIF15,
		VP_UNKNOWN
	}
	
	/**
	 * Per-item facts gathered by getCLMediaInfo and read by getProtocolInfo. Strings default to
	 * empty and numbers to 0, so getProtocolInfo can compare them without null checks when a track
	 * or size was not found; for example, strAudioType stays "" for an image.
	 */
	public class CLMediaInfo {
		String strPath = "";
		String strExt = "";
		String strMIMEType = "";
		String strVideoType = "";
		String strAudioType = "";
		int nBitrate = 0;
		int nNrChannel = 0;
		int nHeight = 0;
		int nWidth = 0;
		int nSampleRate = 0;
	}
	
	/**
	 * Logs every column of every row as a string and leaves the cursor on its last row.
	 */
	private void printCursor(Cursor cur) {
		for(int i = 0; i < cur.getCount(); i++) {
			cur.moveToPosition(i);
			for(int j = 0; j < cur.getColumnCount(); j++) {
				Logger.debug(TAG, "Key = "+cur.getColumnName(j)+" Value = "+cur.getString(j));
			}
		}
	}
	
	/**
	 * Takes effect for later getAllVideo calls on any instance, because the field is static.
	 */
	public void setSupportVideo(String supportVideo) {
		SupportVideo = supportVideo;
	}
	
	public void setSupportAudio(String supportAudio) {
		SupportAudio = supportAudio;
	}
	
	public void setSupportImage(String supportImage) {
		SupportImage = supportImage;
	}
	
	/**
	 * A null cursor gives null rather than an empty array.
	 */
	public String[] getKeylist(Cursor cursor) {
		if(cursor == null) {
			return null;
		}
		return cursor.getColumnNames();
	}
	
	/**
	 * Moves the cursor to row idx as a side effect, so a caller walking the same cursor must not
	 * rely on its earlier position. Returns null when the cursor or key is null, when idx is
	 * negative, when the row does not exist (idx 5 on a 3-row cursor fails moveToPosition) or when
	 * the column is not in the projection.
	 */
	public String getValue(Cursor cursor, int idx, String keyName) {
		String s = null;
		if(cursor == null) {
			return s;
		}
		if(idx < 0){
			return s;
		}
		if(keyName == null) {
			return s;
		}
		boolean bHasData =cursor.moveToPosition(idx);
		if(bHasData){
			int nKeyIdx = cursor.getColumnIndex(keyName);
			// getColumnIndex gives -1 for a name that is not in the projection.
			if(nKeyIdx > -1)
			{
				s = cursor.getString(nKeyIdx);
			}
		}
		return s;
	}
	
	public Cursor getAllAudio(){
		
		// Uses the full audioProjection, the static SupportAudio filter and the provider's default
		// order.
		return queryMediaObject(typeAUDIO, audioProjection ,SupportAudio, null, null);
	}
	
	/**
	 * A null projection makes queryMediaObject return null without querying.
	 */
	public Cursor getAllAudio(String[] projection, String sortOrder){		
		return queryMediaObject(typeAUDIO, projection ,SupportAudio, null, sortOrder);
	}
		
	/**
	 * Queries the single album row for albumID. An empty result comes back as null instead of an
	 * empty cursor, so callers test for null; a non-null cursor is theirs to close.
	 */
	public Cursor getAlbum(long albumID){
		String[] albumProjection = new String[] {
				Audio.Albums.ALBUM,
				Audio.Albums.ALBUM_ART,
				Audio.Albums.ARTIST,
				Audio.Albums.FIRST_YEAR,
				Audio.Albums.LAST_YEAR,
				Audio.Albums.NUMBER_OF_SONGS
			};
		Uri ALBUMS_URI = ContentUris.withAppendedId(Audio.Albums.EXTERNAL_CONTENT_URI, albumID);
		Cursor cursor = mActivity.getContentResolver().query(ALBUMS_URI, albumProjection, null, null, null);
		if(cursor.getCount()<=0){
			Logger.debug(TAG, "[getAlbum] No Album Art!");
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Get media type.
	 * 
	 * @param Path
	 *            Path of the media file.
	 * @return String
	 *            Media type.
	 */
	public String getMediaType(String Path) {
		// Only DATA and MIME_TYPE are requested, because the method checks whether a row exists
		// and reads no values.
		String[] Projection = new String[] {  Media.DATA, Media.MIME_TYPE};
		String tempPath = Path;
		/* Path = /mnt/sdcard/xxxxxx" */
		if (Path.startsWith("/mnt/sdcard/")) {
			// DATA is matched exactly with "= ?", so the legacy prefix is rewritten before
			// matching: "/mnt/sdcard/Music/a.mp3" becomes "/storage/emulated/0/Music/a.mp3".
			tempPath = Path.replace("/mnt/sdcard/", "/storage/emulated/0/");
		}
		String type = "";
		final String select = Media.DATA + " = ?";
		final String[] selectionArgs = new String[] { tempPath };

		// search audio
		Cursor cursor = mActivity.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
				Projection, select, selectionArgs, null);
		// The audio table is searched first, then video, then image, and the first table that
		// holds the path decides the result; if none does, the result stays "".
		if (cursor != null && cursor.getCount() > 0) {
			type = "Audio";
		}
		
		// close && release
		if (cursor != null) {
			cursor.close();
		}
		// Reset so that the close below is skipped when the video query does not run.
		cursor = null;
		
		// search video if not found in audio previous
		if (type.equalsIgnoreCase("")) {
			cursor = mActivity.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, Projection, select, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				type = "Video";
			}
		}
		// close && release
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
		
		// search image if not found in both audio && video previous
		if (type.equalsIgnoreCase("")) {
			cursor = mActivity.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, Projection, select, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				type = "Image";	
			}
		}
		// close && release
		if (cursor != null) {
			cursor.close();
		}
		
		// Returns "Audio", "Video", "Image" or "", spelled the same as the type constants.
		return type;
	}
	
	/**
	 * Same null-on-empty contract as getAlbum, applied to one artist row.
	 */
	public Cursor getArtist(long artistID){
		String[] artistProjection = new String[] {
			Audio.Artists.ARTIST,
			Audio.Artists.NUMBER_OF_ALBUMS,
			Audio.Artists.NUMBER_OF_TRACKS
		};

		Uri ARTISTS_URI = ContentUris.withAppendedId(Audio.Artists.EXTERNAL_CONTENT_URI, artistID);
		Cursor cursor = mActivity.getContentResolver().query(ARTISTS_URI, artistProjection, null, null, null);
		if(cursor.getCount()<=0){
			Logger.debug(TAG, "[getArtist] No Artist!");
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Lists every genre name, or returns null when there are none.
	 */
	public Cursor getGenre(){
		String[] genreProjection = new String[] {
			Audio.Genres.NAME
		};

		final Uri GENRES_URI = Audio.Genres.EXTERNAL_CONTENT_URI;
		Cursor cursor = mActivity.getContentResolver().query(GENRES_URI, genreProjection, null, null, null);
		if(cursor.getCount()<=0){
			Logger.debug(TAG, "[getGenre] No Genre!");
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Lists every playlist with its path, dates and name, or returns null when there are none.
	 */
	public Cursor getPlaylist(){
		String[] playlistProjection = new String[] {
			Audio.Playlists.DATA,
			Audio.Playlists.DATE_ADDED,
			Audio.Playlists.DATE_MODIFIED,
			Audio.Playlists.NAME
		};

		Cursor cursor = mActivity.getContentResolver().query(Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProjection, null, null, null);
		if(cursor.getCount()<=0){
			Logger.debug(TAG, "[getPlaylist] No Playlist!");
			cursor = null;
		}
		return cursor;
	}
	
   	/**
   	 * Image counterpart of getAllAudio, filtered by SupportImage.
   	 */
   	public Cursor getAllImage(){

	   	return  queryMediaObject(typeIMAGE, imgProjection, SupportImage, null, null);
   	}
	
   	public Cursor getAllImage(String[] projection, String sortOrder){

	   	return  queryMediaObject(typeIMAGE, projection, SupportImage, null, sortOrder);
	}

   	/**
   	 * Video counterpart of getAllAudio, filtered by SupportVideo.
   	 */
   	public Cursor getAllVideo(){

	   	return  queryMediaObject(typeVIDEO, videoProjection, SupportVideo, null, null);
   	}

   	public Cursor getAllVideo(String[] projection, String sortOrder){

	   	return  queryMediaObject(typeVIDEO, projection, SupportVideo, null, sortOrder);
   	}
   	
	/**
	 * Builds the item URI from the numeric id, which must parse as an int; a non-numeric or
	 * out-of-range string throws NumberFormatException. A null projection falls back to the full
	 * image projection, and getMediaCursor relies on that.
	 */
	public Cursor getImage(String id, String[] projection){
		Uri objcetUri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
		if(projection == null)
			projection = imgProjection;	
		return mActivity.getContentResolver().query(objcetUri, projection, null, null, null);
	}
	
	/**
	 * Audio version of getImage; a null projection selects audioProjection.
	 */
	public Cursor getAudio(String id, String[] projection){
		Uri objcetUri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
		if(projection == null)
			projection = audioProjection;
		return mActivity.getContentResolver().query(objcetUri, projection, null, null, null);
	}
	
	/**
	 * Video version of getImage; a null projection selects videoProjection, which includes
	 * RESOLUTION for thumbnails.
	 */
	public Cursor getVideo(String id, String[] projection){
		Uri objcetUri = ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
		if(projection == null)
			projection = videoProjection;	
		return mActivity.getContentResolver().query(objcetUri, projection, null, null, null);
	}
	
	
	/**
	 * Routes to the images, video or audio table by case-insensitive type; any other type is
	 * logged and gives null, as does a null projection. type itself must not be null.
	 */
	public Cursor queryMediaObject(String type, String[] projection, String selection, String[] selectionArgs, String sortOrder){

		Cursor cursor = null;
		if(projection == null){
			return cursor;
		}
		
		if(type.equalsIgnoreCase(typeIMAGE)){
			cursor = mActivity.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else if(type.equalsIgnoreCase(typeVIDEO)){			
			cursor = mActivity.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else if(type.equalsIgnoreCase(typeAUDIO)){
			cursor = mActivity.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else{
			Logger.debug(TAG, "[queryMediaObject] Query Type is not correct !");
		}
		return cursor;
	}
	
	/**
	 * Probes the item at row idx. An IOException from MediaExtractor gives "". A row without a
	 * MIME type or path reaches getProtocolInfo as null and also gives "".
	 */
	public String getProtocolInfo(Cursor cur, int idx) {
		CLMediaInfo clMediaInfo;
		
		try {
			clMediaInfo = getCLMediaInfo(cur, idx);
        } catch (IOException e) {
        	e.printStackTrace();
	        return "";
        }
        
		return getProtocolInfo(clMediaInfo);
	}
	
	/**
	 * Reads the MIME type and path from row idx, then opens the file itself: audio and video are
	 * inspected track by track, and images with a bounds-only decode. Returns null when either
	 * column is missing; an IOException from setDataSource propagates to the caller.
	 */
	public CLMediaInfo getCLMediaInfo(Cursor cur, int idx) throws IOException {
		CLMediaInfo clMediaInfo;
		
        clMediaInfo = new CLMediaInfo();
		clMediaInfo.strMIMEType = getValue(cur, idx, Media.MIME_TYPE);
		if (clMediaInfo.strMIMEType == null) {
			return null;
		}
        
		clMediaInfo.strPath = getValue(cur, idx, Media.DATA);
		if (clMediaInfo.strPath == null) {
			return null;
		}
        
		clMediaInfo.strExt = getExtension(clMediaInfo.strPath);
        
        // The MIME type from the store decides which probe runs; any other prefix fills only the
        // path, extension and MIME type.
        if ((clMediaInfo.strMIMEType.toLowerCase().startsWith("video/")) ||
        	(clMediaInfo.strMIMEType.toLowerCase().startsWith("audio/"))) {
        	MediaExtractor mediaExtractor = new MediaExtractor();
        	
        	mediaExtractor.setDataSource(clMediaInfo.strPath);
        	// When a file has several tracks of one kind, later tracks overwrite earlier values,
        	// so the fields describe the last video track and the last audio track.
        	for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
               	MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                if (mediaFormat != null) {
                	String strTmp = "";
                	
                	// A track without KEY_MIME keeps strTmp empty and matches neither branch.
                	if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
                		strTmp = mediaFormat.getString(MediaFormat.KEY_MIME);
                	}
                	if (strTmp.toLowerCase().startsWith("video/")) {
                		clMediaInfo.strVideoType = strTmp;
                    	if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    		clMediaInfo.nHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    	}
                    	if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                    		clMediaInfo.nWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    	}
                	} else if (strTmp.toLowerCase().startsWith("audio/")) {
                		clMediaInfo.strAudioType = strTmp;
                    	if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    		clMediaInfo.nSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    	}
                    	if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    		clMediaInfo.nNrChannel = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    	}
                	}
                }
        	}
        	// Frees the native extractor once every track format has been copied out.
        	mediaExtractor.release();
        } else if (clMediaInfo.strMIMEType.toLowerCase().startsWith("image/")) {
            // get image info
          BitmapFactory.Options opt = new BitmapFactory.Options();
          
              // Decodes only the header, so the width and height are known without allocating
              // pixels.
              opt.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(clMediaInfo.strPath, opt);
          
              clMediaInfo.nHeight = opt.outHeight;
              clMediaInfo.nWidth = opt.outWidth;
        }
        
        return clMediaInfo;
	}
	
	/**
	 * Returns the text after the last '.', or "" when there is no dot or the dot ends the name:
	 * "/x/song.mp3" gives "mp3" and "/x/song." gives "".
	 */
	private String getExtension(String filename) {
		int		idx;
		
		// seek the last '.'
		idx = filename.lastIndexOf(".");
		if ((idx < 0) ||
			((idx + 1) >= filename.length())) {
			return "";
		}
		return filename.substring(idx + 1);
	}
	
	/**
	 * Returns one colon-separated field of an item's protocolInfo: column 2 is the MIME type and
	 * column 3 the fourth field. Only the base columns are queried, because getCLMediaInfo needs
	 * just MIME_TYPE and DATA. An unknown type, an empty probe result or a string that does not
	 * split into exactly four parts all give "".
	 */
	public String getProtocolInfoColumn(String type, String id, int nColumn) {
		Cursor cursor = null;
		String protocolInfos[];
		String protocolInfo;
		
		if ((type == null) || 
				(Long.parseLong(id) < 0)) {
			return "";
		}
		if (type.equalsIgnoreCase(typeIMAGE)) {
			cursor = getImage(id, baseProjection);
		} else if (type.equalsIgnoreCase(typeVIDEO)) {
			cursor = getVideo(id, baseProjection);
		} else if (type.equalsIgnoreCase(typeAUDIO)) {
			cursor = getAudio(id, baseProjection);
		} 
		if (cursor == null) {
			return "";
		}
		// getProtocolInfo
		protocolInfo = getProtocolInfo(cursor, 0);
		
		// Closed right after use, because the protocolInfo string is all that is needed from the
		// cursor.
		cursor.close();

		// extract info
		if (protocolInfo == null) {
			return "";
		}
		protocolInfos = protocolInfo.split(":");
		// "http-get:*:image/gif:DLNA.ORG_OP=01" splits into four parts; a MIME type that contains
		// ':' gives more parts and so returns "".
		if (protocolInfos.length != 4) {
			return "";
		}
		return protocolInfos[nColumn];
	}
	
	public String getMimeType(String type, String id) {
		return getProtocolInfoColumn(type, id, 2);
	}
	
	public String getThe4thProtoconInfo(String type, String id) {
		return getProtocolInfoColumn(type, id, 3);
	}
	
	/**
	 * Maps the probed facts to a string of the form "http-get:*:<mime>:<fourth field>". Branches
	 * are tried in order on the MIME type, ignoring case, and some aliases collapse to one output
	 * MIME type: "video/x-matroska" is reported as "video/x-mkv" and "application/ogg" as
	 * "audio/ogg". A DLNA.ORG_PN profile name is added only in the MP4/3GPP, PNG, JPEG, audio/mp4
	 * and audio/mpeg branches, and only when their extra conditions hold.
	 */
	public String getProtocolInfo(CLMediaInfo clMediaInfo) {
		String strProtolInfo;
		
		if (clMediaInfo == null) {
			return "";
		}
		
        if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-divx")) {
        	return "http-get:*:video/x-divx:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/3gpp") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/3gpp2") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/mp4")) {
        	EnumSystemProfile nSystemProfile = EnumSystemProfile.SP_UNKNOWN;
        	EnumVideoProfile nVideoProfile = EnumVideoProfile.VP_UNKNOWN;
        	EnumAudioProfile nAudioProfile = EnumAudioProfile.AP_UNKNOWN;
        	
        	if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/3gpp") ||
        			clMediaInfo.strMIMEType.equalsIgnoreCase("video/3gpp2")) {
        		// Both 3GPP variants are reported as video/3gpp.
        		strProtolInfo = "http-get:*:video/3gpp:";
        	} else {
        		strProtolInfo = "http-get:*:video/mp4:";
        	}
        	
        	// AVC at exactly 352x288 sets VP_BL_CIF15, and the system profile follows the
        	// extension, so only a ".mp4" file gets SP_MP4.
        	if (clMediaInfo.strVideoType.equalsIgnoreCase("video/avc")) {
        		if (clMediaInfo.strExt.equalsIgnoreCase("mp4")) {
        			nSystemProfile = EnumSystemProfile.SP_MP4;
        			if ((clMediaInfo.nWidth == 352) &&
        					(clMediaInfo.nHeight == 288)) {
        				nVideoProfile = EnumVideoProfile.VP_BL_CIF15;
        			}
        		} else {
        			nSystemProfile = EnumSystemProfile.SP_3GPP;
        			if ((clMediaInfo.nWidth == 352) &&
        					(clMediaInfo.nHeight == 288)) {
        				nVideoProfile = EnumVideoProfile.VP_BL_CIF15;
        			}
        		}
        	}
        	
        	// The channel count picks the AAC profile: 5 gives AP_AAC_MULT5, 7 gives
        	// AP_AAC_LTP_MULT7, and anything else, including 0 when the key was absent, gives
        	// AP_AAC.
        	if (clMediaInfo.strAudioType.equalsIgnoreCase("audio/MP4A-LATM")) {
        		if (clMediaInfo.nNrChannel == 5) {
        			nAudioProfile = EnumAudioProfile.AP_AAC_MULT5;
        		} else if (clMediaInfo.nNrChannel == 7) {
        			nAudioProfile = EnumAudioProfile.AP_AAC_LTP_MULT7;
        		} else {
        			nAudioProfile = EnumAudioProfile.AP_AAC;
        		}
        	}
        	
            // The profile name is added only when all three profiles match. A 352x288 AVC track
            // with 2-channel MP4A-LATM audio in "clip.mp4" gets the AVC_MP4_BL_CIF15_AAC_520
            // string. The same streams in "clip.3gp" get SP_3GPP and fall back to the plain
            // operation field, and so does a 640x480 track.
            if (!(nSystemProfile == EnumSystemProfile.SP_MP4) ||
            		!(nVideoProfile == EnumVideoProfile.VP_BL_CIF15) ||
            		!(nAudioProfile == EnumAudioProfile.AP_AAC)) {
            	return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
            }
        	return strProtolInfo + "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-flv")) {
        	return "http-get:*:video/x-flv:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/mkv") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-mkv") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-matroska")) {
        	return "http-get:*:video/x-mkv:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/mpeg") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/mpeg2")) {
        	return "http-get:*:video/mpeg:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-msvideo") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("video/avi")) {
        	return "http-get:*:video/avi:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-ms-wmv")) {
        	return "http-get:*:video/x-ms-wmv:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("video/x-ms-asf")) {
        	return "http-get:*:video/x-ms-asf:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        // Image
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("image/png")) {
        	strProtolInfo = "http-get:*:image/png:";
        	// Size tiers are checked smallest first, and both sides must fit: 100x50 fails the 48
        	// tier and lands in PNG_LRG_ICO, while 200x100 fails the 160 tier and becomes PNG_LRG.
        	if ((clMediaInfo.nWidth <= 48) && (clMediaInfo.nHeight <= 48)) {
        		return strProtolInfo + "DLNA.ORG_PN=PNG_SM_ICO;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 120) && (clMediaInfo.nHeight <= 120)) {
        		return strProtolInfo + "DLNA.ORG_PN=PNG_LRG_ICO;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	}else if ((clMediaInfo.nWidth <= 160) && (clMediaInfo.nHeight <= 160)) {
        		return strProtolInfo + "DLNA.ORG_PN=PNG_TN;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";        		
        	} else if ((clMediaInfo.nWidth <= 4096) && (clMediaInfo.nHeight <= 4096)) {
        		return strProtolInfo + "DLNA.ORG_PN=PNG_LRG;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else {
           		// Beyond 4096 on either side, no profile name is given.
           		return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        	}
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("image/bmp") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("image/x-ms-bmp")) { 
        	return "http-get:*:image/bmp:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("image/jpeg")) {
        	strProtolInfo = "http-get:*:image/jpeg:";
        	// The tiers match PNG up to 160; after that, JPEG_SM and JPEG_MED are each tested in
        	// landscape and in portrait. 800x600 fails both 640x480 and 480x640 and becomes
        	// JPEG_MED. 600x800 fails 1024x768 on height, matches 768x1024 and is also JPEG_MED.
        	if ((clMediaInfo.nWidth <= 48) && (clMediaInfo.nHeight <= 48)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_SM_ICO;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 120) && (clMediaInfo.nHeight <= 120)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_LRG_ICO;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 160) && (clMediaInfo.nHeight <= 160)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_TN;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 640) && (clMediaInfo.nHeight <= 480)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_SM;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 480) && (clMediaInfo.nHeight <= 640)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_SM;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";		
        	} else if ((clMediaInfo.nWidth <= 1024) && (clMediaInfo.nHeight <= 768)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_MED;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 768) && (clMediaInfo.nHeight <= 1024)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_MED;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else if ((clMediaInfo.nWidth <= 4096) && (clMediaInfo.nHeight <= 4096)) {
        		return strProtolInfo + "DLNA.ORG_PN=JPEG_LRG;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=00D00000000000000000000000000000";
        	} else {
        		return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        	}
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("image/gif")) {
        	return "http-get:*:image/gif:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        	
        // Audio
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/mp4")) {
        	strProtolInfo = "http-get:*:audio/mp4:";
        	// The profile name depends on the probed track codec, not on the container MIME type.
        	if (clMediaInfo.strAudioType.equalsIgnoreCase("audio/MP4A-LATM")) {
        		return strProtolInfo + "DLNA.ORG_PN=AAC_ISO_320;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=01700000000000000000000000000000";
        	}
           		return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/amr")) {
        	return "http-get:*:audio/amr:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/mpeg")) {
        	strProtolInfo = "http-get:*:audio/mpeg:";
        	// Only a file with an "mp3" extension, in any case, gets the MP3 profile name.
        	if (clMediaInfo.strExt.equalsIgnoreCase("mp3")) {
        		return strProtolInfo + "DLNA.ORG_PN=MP3;" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE + ";DLNA.ORG_FLAGS=01700000000000000000000000000000";
        	}
        	return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/x-ms-wma")) {
        	return "http-get:*:audio/x-ms-wma:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/x-wav")) {
        	return "http-get:*:audio/x-wav:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/aac")) {
        	return "http-get:*:audio/aac:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("application/ogg")) {
        	return "http-get:*:audio/ogg:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else if (clMediaInfo.strMIMEType.equalsIgnoreCase("audio/mid") ||
        		   clMediaInfo.strMIMEType.equalsIgnoreCase("audio/midi")) {
        	return "http-get:*:audio/midi:" + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        } else {
        	// Unlisted MIME types pass through unchanged. Those containing "video" or "audio"
        	// still get the operation field, and anything else gets "*"; for example, "image/webp"
        	// gives "http-get:*:image/webp:*".
        	Logger.debug(TAG, "[getProtocolInfo] Not support (mimetype, ext): (" + clMediaInfo.strMIMEType + ", " + clMediaInfo.strExt + ")");
        	strProtolInfo = "http-get:*:" + clMediaInfo.strMIMEType + ":";
        	if ((clMediaInfo.strMIMEType.indexOf("video") >= 0) ||
        			(clMediaInfo.strMIMEType.indexOf("audio") >= 0)) {
        		return strProtolInfo + DLNA_PROTOCOLINFO_4_ONLYBYTESEEKOPCODE;
        	}
        	return strProtolInfo + "*";
        }
	}
	
	// resize for restriction size
	public Bitmap resizeBitmap(Bitmap inputBMP, int nInputWidth, int nInputHeight, int nRestrictWidth, int nRestrictHeight) {
		// Fits the bitmap inside the restriction box while keeping its width-to-height ratio,
		// which is computed from nInputWidth and nInputHeight as passed in. Returns null for a
		// null bitmap or any non-positive size, and returns the input itself when it already fits.
		int nOutputWidth;
		int nOutputHeight;
		float fInputRatio;
		float fRestrictRatio;
		
		// check resolution
		if ((inputBMP == null) ||
				(nInputWidth <= 0) ||
				(nInputHeight <= 0) ||
				(nRestrictHeight <= 0) ||
				(nRestrictWidth <= 0)) {
			return null;
		}
		
		// already within restrict size
		if ((nInputHeight <= nRestrictHeight) &&
				(nInputWidth <= nRestrictWidth)) {
			// No copy is made, so the caller may get back the same object it passed in.
			return inputBMP;
		}

		// get ratio
		fInputRatio = (float)nInputWidth / (float)nInputHeight;
		fRestrictRatio = (float)nRestrictWidth / (float)nRestrictHeight;

		// scale
		if (fInputRatio >= fRestrictRatio) {
			nOutputWidth = nRestrictWidth;
			nOutputHeight = (int)((float)nRestrictWidth / fInputRatio);
		} else {
			nOutputHeight = nRestrictHeight;
			nOutputWidth = (int)((float)nRestrictHeight * fInputRatio);
		}
		// scale the bitmap
		inputBMP = ThumbnailUtils.extractThumbnail(inputBMP, nOutputWidth, nOutputHeight);
		
		// extractThumbnail scales and centre-crops to the computed size, which keeps the input's
		// ratio.
		return inputBMP;
	}
	
	// thumbnail
	public ByteArrayOutputStream getThumbnailByteArray(Cursor cur, String type, long origId, boolean IsTSM) {
		// Builds a JPEG thumbnail for one image or video item. cur must hold the item's row at
		// position 0 with DATA, and RESOLUTION for video; getMediaCursor gives such a cursor.
		// Returns null for a null type, a negative id, a missing path, a failed decode or a failed
		// resize.
		String filePath;
		Bitmap OriBMP;
        ByteArrayOutputStream ba_out;
		int nInputWidth;
		int nInputHeight;
		
		if ((type == null) || 
				(origId < 0)) {
			Logger.debug(TAG, "[getThumbnailByteArray] canot query thumbnail, type == "+type+", origId = " + origId);
			return null;
		}

		// Position 0 is read, so the cursor is expected to hold the single row for this item.
		filePath = getValue(cur, 0, Media.DATA);
		
		if(filePath == null)
			return null;

		OriBMP = null;
		nInputWidth = 0;
		nInputHeight = 0;
		// Type matching ignores case; any type other than Image or Video leaves OriBMP null, so
		// the method returns null.
		if (type.equalsIgnoreCase("Image")) {
            InputStream is = getImageStream(cur, String.valueOf(origId));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The stream is decoded with subsampling to save memory, and the size used for
            // resizing is read back from the decoded bitmap, so the ratio matches the pixels
            // actually held.
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = 3;
			OriBMP = BitmapFactory.decodeStream(is, null, options);
			// getResolution
			if (OriBMP != null) {
				nInputWidth = OriBMP.getWidth();
				nInputHeight = OriBMP.getHeight();
			}
			// Fallback for when the stream decode produced no bitmap: the size is taken from a
			// bounds-only decode of the file path.
			if ((nInputWidth <= 0) || (nInputHeight <= 0)) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				
			    opts.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(filePath, opts);
			    nInputWidth = opts.outWidth;
			    nInputHeight = opts.outHeight;
			}
			// The stream opened above is closed here after decoding, because getImageStream leaves
			// closing to its caller.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
	            }
			}
		} else if (type.equalsIgnoreCase("Video")) {
			// A frame is extracted from the file first; if that fails, the store's MINI_KIND
			// thumbnail for origId is tried.
			OriBMP = ThumbnailUtils.createVideoThumbnail(filePath, Video.Thumbnails.MINI_KIND);
			if(OriBMP == null){
				Logger.debug(TAG, "createVideoThumbnail MINI_KIND fail");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				OriBMP = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(), origId, Video.Thumbnails.MINI_KIND, options);
				if(OriBMP == null){
					Logger.debug(TAG, "MediaStore.Video.Thumbnails.getThumbnail MINI_KIND fail");
				}

			}
			// getResolution
			String strResolution = getValue(cur, 0, Video.Media.RESOLUTION);
			// RESOLUTION is parsed as "WxH", so "1280x720" gives 1280 and 720. A missing or
			// differently shaped value leaves both at 0, which makes resizeBitmap return null.
			if (strResolution != null) {
				String[] strTmp = strResolution.split("x");
				if (strTmp.length == 2) {
					nInputWidth = Integer.valueOf(strTmp[0]).intValue();
					nInputHeight = Integer.valueOf(strTmp[1]).intValue();
				}
			}
		} 
		Logger.debug(TAG, "[getThumbnailByteArray] OriBMP = " + OriBMP);
		if (OriBMP != null) {
			Bitmap ThumbnailBMP;
			
			// resize bitmap for restriction size
			if (IsTSM == true) {
				// IsTSM picks the 640x480 box; otherwise the 160x160 box is used.
				ThumbnailBMP = resizeBitmap(OriBMP, nInputWidth, nInputHeight, TSM_WIDTH, TSM_HEIGHT);
			} else {
				ThumbnailBMP = resizeBitmap(OriBMP, nInputWidth, nInputHeight, TN_WIDTH, TN_HEIGHT);
			}
			// Only non-positive sizes lead here, since OriBMP is known to be non-null at this
			// point.
			if (ThumbnailBMP == null) {
				// recycle	
				OriBMP.recycle();
				return null;
			}
			// compress to JPEG
			ba_out = new ByteArrayOutputStream(); // bytes
			// Writes a quality-80 JPEG into memory.
			if (!ThumbnailBMP.compress(Bitmap.CompressFormat.JPEG, 80, ba_out)) {
				Logger.debug(TAG, "[getThumbnailByteArray] cannot generate thumbnail");
				return null;
			}
			Logger.debug(TAG, "[getThumbnailByteArray] Thumbnail size = " + ba_out.size() + " byte(s)");
			
			try {
				// Closing a ByteArrayOutputStream does not discard its bytes, so it can still be
				// returned and read.
				ba_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// recycle
			OriBMP.recycle();
			ThumbnailBMP.recycle();
		} else {
			Logger.debug(TAG, "[getThumbnailByteArray] OriBMP = null");
			return null;
		}
		
		return ba_out;
	}
	
	
	/**
	 * Wraps getThumbnailByteArray and turns every failure into an empty array, so callers test the
	 * length rather than null; id must parse as a long.
	 */
	public byte[] loadThumbnail(Cursor cur, String type, String id, boolean IsTSM) {

        ByteArrayOutputStream bout = getThumbnailByteArray(cur, type, Long.parseLong(id), IsTSM);
        byte[] data;
        
        if(bout == null){
    		Logger.debug(TAG, "[loadThumbnail] bout == null");
	        data = new byte[0];
       }
       else {
    	   data = bout.toByteArray();
       }
        
        return data;
	}
	
	/**
	 * Opens the album art for an audio item through the "<audio media URI>/<id>/albumart" path,
	 * and the caller must close the stream. A negative id, a missing file or a provider state
	 * error gives null.
	 */
	public InputStream getAudioAlbumArt(String id){
		InputStream ins = null;
		if (Long.parseLong(id) < 0){
			Logger.error(TAG, "[getAudioAlbumArt] Illegal Argument: mediaId=" + id);
			return null;
		}
		try {
			final Uri baseUri = Uri.parse(Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"+ id+"/albumart");
			ins = mActivity.getContentResolver().openInputStream(baseUri);
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "[getAudioAlbumArt] FileNotFoundException = " + e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			Logger.debug(TAG, "[getAudioAlbumArt] IllegalStateException = " + e.getMessage());
			return null;
		}
		return ins;
		
	}
	
	/**
	 * Opens the image content for id through the provider, and the caller closes any returned
	 * stream; a failure to open gives null.
	 */
	public InputStream getImageStream(Cursor cur, String id){
        Uri u = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
        if (u == null) {
            return null;
        }
        InputStream s = null;
        try {
    		s = mActivity.getContentResolver().openInputStream(u);
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "[getImageStream] FileNotFoundException = " + e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			Logger.debug(TAG, "[getImageStream] IllegalStateException = " + e.getMessage());
			return null;
		}
       
        return s;
	}
	
	/**
	 * Audio counterpart of getImageStream, with the same null-on-failure and close-by-caller
	 * contract.
	 */
	public InputStream getAudioStream(Cursor cur, String id){
	    
		Uri u = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
		if (u == null) {
            return null;
        }
        InputStream s = null;
        try {
    		s = mActivity.getContentResolver().openInputStream(u);
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "[getAudioStream] FileNotFoundException = " + e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			Logger.debug(TAG, "[getAudioStream] IllegalStateException = " + e.getMessage());
			return null;
		}
       
        return s;
	}
	
	/**
	 * Video counterpart of getImageStream, with the same null-on-failure and close-by-caller
	 * contract.
	 */
	public InputStream getVideoStream(Cursor cur, String id){
	    
		Uri u = ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
		if (u == null) {
            return null;
        }
        InputStream s = null;
        try {
    		s = mActivity.getContentResolver().openInputStream(u);
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "[getVideoStream] FileNotFoundException = " + e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			Logger.debug(TAG, "[getVideoStream] IllegalStateException = " + e.getMessage());
			return null;
		}
       
        return s;
	}
	
	/**
	 * Passes a null projection so the full projection for the type is used, which gives
	 * getThumbnailByteArray its DATA and RESOLUTION columns; an unknown type is logged and gives
	 * null.
	 */
	public Cursor getMediaCursor(String type, String id){
		Cursor cursor = null;
        if (type.equalsIgnoreCase(CLMediaObject.typeIMAGE)) {
        	cursor = getImage(id, null);
        } else if (type.equalsIgnoreCase(CLMediaObject.typeAUDIO)) {
        	cursor = getAudio(id, null);
        } else if (type.equalsIgnoreCase(CLMediaObject.typeVIDEO)) {
        	cursor = getVideo(id, null);
        }else {
        	Logger.debug(TAG, "[getMediaCursor] Query Type is not correct !");
		}
		return cursor;
	}
	
	/**
	 * Dispatches to the opener for the type; an unknown type gives null without logging, and type
	 * must not be null.
	 */
	public InputStream getMediaStream(String type, Cursor cur, String id){
		InputStream is = null;
		if (type.equalsIgnoreCase(CLMediaObject.typeIMAGE)) {
			is = getImageStream(cur,id);
		} else if (type.equalsIgnoreCase(CLMediaObject.typeAUDIO)) {
			is = getAudioStream(cur,id);
		} else if (type.equalsIgnoreCase(CLMediaObject.typeVIDEO)) {
			is = getVideoStream(cur,id);
		}
		return is;

	}
	
	/**
	 * Checks for album art by opening the same albumart URI as getAudioAlbumArt and testing
	 * whether available() reports bytes. Any stream that was opened is closed here. A negative id,
	 * a failure to open or 0 available bytes all give false.
	 */
	public boolean hasAudioAlbumArt(long mediaId) {
		InputStream ins = null;
		long size = 0;
		boolean bHasAlbumArt = false;

		if (mediaId < 0){
			Logger.error(TAG, "[hasAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
			return bHasAlbumArt;
		}
		try {
			final Uri baseUri = Uri.parse(Audio.Media.EXTERNAL_CONTENT_URI.toString()
					+ "/"+ mediaId+"/albumart");

			ins = mActivity.getContentResolver().openInputStream(baseUri);
			
			if (ins != null) {
				try {
					// available() is an estimate, and a stream that reports 0 is treated as having
					// no art.
					size = ins.available();
				} catch (IOException e) {
					Logger.debug(TAG, "[hasAudioAlbumArt] IOException = " + e.getMessage());
				}
			}
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "[hasAudioAlbumArt] FileNotFoundException = " + e.getMessage());
		} catch (IllegalStateException e) {
			Logger.debug(TAG, "[hasAudioAlbumArt] IllegalStateException = " + e.getMessage());
		}
		
		if (ins != null) {
			if (size > 0){
				bHasAlbumArt = true;
			}
			try {
				ins.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		return bHasAlbumArt;
	}
}
