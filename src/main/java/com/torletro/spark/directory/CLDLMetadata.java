/*
 * Holds an object's descriptive fields in a tag-keyed map, plus an ordered list of Res entries for
 * its resources. pack turns the fields that are set into queued property values in a fixed order,
 * skipping every null field. It then lets the skeleton write them as one JSON object, with the
 * resources rendered as an array of nested objects. Each Res writes its visible tag map in the
 * same way, while its hidden tags are kept for lookup and never packed.
 */
package com.torletro.spark.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CLDLMetadata extends CLDLSkeleton {
    private static final String TAG_TITLE                       = "title";
    private static final String TAG_ARTIST                      = "artist";
    private static final String TAG_ALBUM_ART_URI               = "albumArtURI";
    private static final String TAG_ADDED_DATE                  = "addedDate";
    private static final String TAG_MODIFIED_DATE               = "modifiedDate";
    private static final String TAG_TAKEN_DATE                  = "fullTakenDate";
    private static final String TAG_MEDIA_ABS_FILE_PATH         = "mediaAbsFilePath";
    private static final String TAG_GENRE                       = "genre";
    private static final String TAG_ALBUM                       = "album";
    private static final String TAG_ALBUM_ID                    = "albumId";
    private static final String TAG_CLASS                       = "upnpclass";
    private static final String TAG_DESCRIPTION                 = "description";
    private static final String TAG_RES                         = "res";
    /**
     * Values are stored as Object, but every named getter casts its value to String. A non-String
     * value stored through setMetadata under one of these tags therefore makes that getter throw
     * ClassCastException.
     */
    private HashMap<String, Object> mMetadata;
    private ArrayList<Res>      mRes;

    public CLDLMetadata() {
        mMetadata = new HashMap<String, Object>();
        mRes = new ArrayList<Res>();
    }

    public String getTitle() {
        return (String) this.getMetadata( TAG_TITLE );
    }

    public void setTitle(String title) {
        this.setMetadata(TAG_TITLE, title);
    }

    public String getArtist() {
        return (String) this.getMetadata( TAG_ARTIST );
    }

    public void setArtist(String artist) {
        this.setMetadata(TAG_ARTIST, artist);
    }

    public String getAlbumArtURI() {
        return (String) this.getMetadata( TAG_ALBUM_ART_URI );
    }

    public void setAlbumArtURI(String uri) {
        this.setMetadata(TAG_ALBUM_ART_URI, uri);
    }

    public String getAddedDate() {
        return (String) this.getMetadata( TAG_ADDED_DATE );
    }

    public void setAddedDate(String addedDate) {
        this.setMetadata(TAG_ADDED_DATE, addedDate);
    }

    public String getModifiedDate() {
        return (String) this.getMetadata( TAG_MODIFIED_DATE );
    }

    public void setModifiedDate(String modifiedDate) {
        this.setMetadata(TAG_MODIFIED_DATE, modifiedDate);
    }

    public String getTakenDate() {
        return (String) this.getMetadata(TAG_TAKEN_DATE);
    }

    public void setTakenDate(String takenDate) {
        this.setMetadata(TAG_TAKEN_DATE, takenDate);
    }

    public String getMediaAbsFilePath() {
        return (String) this.getMetadata(TAG_MEDIA_ABS_FILE_PATH);
    }

    public void setMediaAbsFilePath(String mediaAbsFilePath) {
        this.setMetadata(TAG_MEDIA_ABS_FILE_PATH, mediaAbsFilePath);
    }

    public String getGenre() {
        return (String) this.getMetadata( TAG_GENRE);
    }

    public void setGenre(String genre) {
        this.setMetadata(TAG_GENRE, genre);
    }

    public String getAlbum() {
        return (String) this.getMetadata( TAG_ALBUM);
    }

    public void setAlbum(String album) {
        this.setMetadata(TAG_ALBUM, album);
    }

    public String getAlbumId() {
        return (String) this.getMetadata( TAG_ALBUM_ID);
    }

    public void setAlbumId(String albumId) {
        this.setMetadata(TAG_ALBUM_ID, albumId);
    }

    public String getItemClass() {
        return (String) this.getMetadata( TAG_CLASS);
    }

    public void setItemClass(String cls) {
        this.setMetadata(TAG_CLASS, cls);
    }

    public String getDescription() {
        return (String) this.getMetadata( TAG_DESCRIPTION);
    }

    public void setDescription(String cls) {
        this.setMetadata(TAG_DESCRIPTION, cls);
    }

    public int numRes() {
        return mRes.size();
    }

    /**
     * Returns the live list, so changes the caller makes to it show up in the next pack.
     */
    public ArrayList<Res> getAllRes() {
        return mRes;
    }

    public Res getRes(int index) {
        return mRes.get(index);
    }

    public void addRes(Res res) {
        mRes.add(res);
    }

    public Object getMetadata(String tag) {
        return mMetadata.get(tag);
    }

    public void setMetadata(String tag, Object value) {
        // HashMap.put replaces any earlier value under the same tag. Passing null removes the
        // field from the output, because pack skips null values.
        mMetadata.put(tag, value);
    }

    @Override
    public StringBuilder pack(StringBuilder appendTo) throws Exception {
        // Key order in the output follows these lines, not the order the setters were called. A
        // field set to an empty string is still written, but a null field is dropped.
        if (this.getTitle() != null)     			addPropValue(TAG_TITLE, this.getTitle());
        if (this.getAlbum() != null)     			addPropValue(TAG_ALBUM, this.getAlbum());
        if (this.getAlbumId() != null)   			addPropValue(TAG_ALBUM_ID, this.getAlbumId());
        if (this.getArtist() != null)    			addPropValue(TAG_ARTIST, this.getArtist());
        if (this.getAlbumArtURI() != null)    		addPropValue(TAG_ALBUM_ART_URI, this.getAlbumArtURI());
        if (this.getGenre() != null)     			addPropValue(TAG_GENRE, this.getGenre());
        if (this.getItemClass() != null) 			addPropValue(TAG_CLASS, this.getItemClass());
        if (this.getDescription() != null) 			addPropValue(TAG_DESCRIPTION, this.getDescription());
        // Passing the list makes the skeleton write "res":[...], with each Res packed as a nested
        // object. The key is left out entirely when there are no resources.
        if (mRes.size() != 0)						addPropValue(TAG_RES, this.getAllRes());
        if (this.getMediaAbsFilePath() != null)     addPropValue(TAG_MEDIA_ABS_FILE_PATH, this.getMediaAbsFilePath());
        if (this.getAddedDate() != null)			addPropValue(TAG_ADDED_DATE, this.getAddedDate());
        if (this.getModifiedDate() != null)			addPropValue(TAG_MODIFIED_DATE, this.getModifiedDate());
        if (this.getTakenDate() != null)			addPropValue(TAG_TAKEN_DATE, this.getTakenDate());
        return super.pack(appendTo);
    }

    /**
     * A single resource entry made of string tags. Tags set through setTagValue are serialized.
     * Hidden tags are stored alongside them but never packed.
     */
    public static class Res extends CLDLSkeleton {
        public static final String TAG_EXTENISION   	= "ext";
        public static final String TAG_DURATION     	= "duration";
        public static final String TAG_SIZE         	= "size";
        public static final String TAG_RESOLUTION   	= "resolution";
        public static final String TAG_MIMETYPE     	= "mimetype";
        public static final String TAG_PROTOCOL_INFO    = "protocolInfo";
        public static final String TAG_FILE_PATH    	= "filepath";
        public static final String TAG_LOCAL_URL    	= "localurl";
        public static final String TAG_URL         	    = "url";
        public static final String TAG_ORIENTATION      = "orientation";
        public static final String TAG_DATE_TAKEN    	= "dateTaken";
        public static final String TAG_MEDIA_ABS_FILE_PATH  = "mediaAbsFilePath";
        private HashMap<String, String> mResTags;
        private HashMap<String, String> mHiddenTages;

        public Res() {
            mResTags = new HashMap<String, String>();
            mHiddenTages = new HashMap<String, String>();
        }

        public String getTagValue(String tag) {
            return mResTags.get( tag );
        }

        public void setTagValue(String tag, String value) {
            mResTags.put(tag, value);
        }

        public String getHiddenTagValue(String tag) {
            return mHiddenTages.get( tag );
        }

        public void setHiddenTagValue(String tag, String value) {
            mHiddenTages.put(tag, value);
        }

        @Override
        public StringBuilder pack(StringBuilder appendTo) throws Exception {
            // HashMap iteration order is unspecified, so the key order inside each res object is
            // not fixed.
            Iterator<Map.Entry<String, String>> itr = mResTags.entrySet().iterator();
            while( itr.hasNext() ) {
                Map.Entry<String, String> e = itr.next();
                addPropValue(e.getKey(), e.getValue());
            }
            return super.pack(appendTo);
        }
    }
}
