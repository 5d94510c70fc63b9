/*
 * Builds a browsable folder node. Each constructor creates a fresh metadata object whose class is
 * CLDL.CLASS_CONTAINER and fills only the fields it is given. The child count is kept as a string
 * attribute and parsed back when read. When the container is packed, it queues a "type" value of
 * "container" and then hands the builder to the parent's pack.
 */
package com.torletro.spark.directory;

public class CLDLContainer extends CLDLObject {
    private static final String VALUE_TYPE_CONTAINER = "container";
    private String TAG_CHILD_COUNT = "childCount";

    public CLDLContainer(String id, String parentId, int childCount, String title) {
        super(id, parentId);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setItemClass(CLDL.CLASS_CONTAINER);
        this.setMetadata(metadata);
    }

    public CLDLContainer(String id, String parentId, int childCount, String title, String albumArtURI) {
        super(id, parentId);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setItemClass(CLDL.CLASS_CONTAINER);
        metadata.setAlbumArtURI(albumArtURI);
        this.setMetadata(metadata);
    }

    public CLDLContainer(String id, String parentId, int childCount, String title, String albumArtURI, String artist) {
        super(id, parentId);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setItemClass(CLDL.CLASS_CONTAINER);
        metadata.setAlbumArtURI(albumArtURI);
        metadata.setArtist(artist);
        this.setMetadata(metadata);
    }

    public CLDLContainer(String id, String parentId, int childCount, String title, String albumArtURI, String artist, String mediaAbsFilePath) {
        super(id, parentId);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setItemClass(CLDL.CLASS_CONTAINER);
        metadata.setAlbumArtURI(albumArtURI);
        metadata.setArtist(artist);
        metadata.setMediaAbsFilePath(mediaAbsFilePath);
        this.setMetadata(metadata);
    }

    /**
     * Besides the dates, this constructor attaches one Res entry that carries only the
     * orientation, converted to a decimal string; for example, 90 is stored as "90".
     */
    public CLDLContainer(String id, String parentId, int childCount, String title, String albumArtURI, String artist, String mediaAbsFilePath, String addedDate, String modifiedDate, String takenDate, int photoOrientation) {
        super(id, parentId);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setItemClass(CLDL.CLASS_CONTAINER);
        metadata.setAlbumArtURI(albumArtURI);
        metadata.setArtist(artist);
        metadata.setMediaAbsFilePath(mediaAbsFilePath);
        metadata.setAddedDate(addedDate);
        metadata.setModifiedDate(modifiedDate);
        metadata.setTakenDate(takenDate);
        CLDLMetadata.Res res = new CLDLMetadata.Res();
        res.setTagValue(CLDLMetadata.Res.TAG_ORIENTATION, String.valueOf(photoOrientation));
        metadata.addRes(res);
        this.setMetadata(metadata);
    }

    public void setChildCount(int value) {
        // The value is stored as text, so for example 7 is stored as "7", and getChildCount
        // converts it back with Integer.valueOf.
        mAttributes.setAttribute(TAG_CHILD_COUNT, String.valueOf(value));
    }

    public int getChildCount() {
        return Integer.valueOf(mAttributes.getAttribute(TAG_CHILD_COUNT));
    }

    @Override
    public StringBuilder pack(StringBuilder appendTo) throws Exception {
        // The type value is queued again on each call. The skeleton clears its queued values after
        // packing, so repeated packs do not pile up duplicate entries.
        addPropValue("type", VALUE_TYPE_CONTAINER);
        return super.pack(appendTo);
    }
}
