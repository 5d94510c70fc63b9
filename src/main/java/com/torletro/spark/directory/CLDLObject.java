/*
 * Holds a directory node's ids, optional metadata and string attributes, and turns them into
 * properties before the base skeleton writes the object out. pack adds the id, then parentId, then
 * each attribute in the order it was first set, then the metadata if present, and returns what the
 * base pack appends.
 */
package com.torletro.spark.directory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the directory: its id, its parent's id, attributes such as the child count, and its
 * metadata. Packed as {"type":…,"id":…,"parentId":…,<attributes>,"metadata":{…}}.
 */
public class CLDLObject extends CLDLSkeleton {
    private static final String TAG_ID = "id";
    private static final String TAG_PARENT_ID = "parentId";
    private static final String TAG_METADATA = "metadata";

    private String mId;
    private String mParentId;
    private CLDLMetadata mMetadata;
    protected Attributes mAttributes = new Attributes();

    public CLDLObject(String id, String parentId) {
        mId = id;
        mParentId = parentId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public CLDLMetadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(CLDLMetadata metadata) {
        mMetadata = metadata;
    }

    public String getTitle() {
        // With no metadata yet there is no title, so the result is null rather than an error.
        return (mMetadata != null) ? mMetadata.getTitle() : null;
    }

    public void setTitle(String title) {
        // Metadata is created on the first title set, so a node built with only ids can still be
        // named.
        if (mMetadata == null) {
            mMetadata = new CLDLMetadata();
        }
        mMetadata.setTitle(title);
    }

    @Override
    public StringBuilder pack(StringBuilder appendTo) throws Exception {
        addPropValue(TAG_ID, mId);
        addPropValue(TAG_PARENT_ID, mParentId);
        for (Map.Entry<String, String> e : mAttributes.mValues.entrySet()) {
            addPropValue(e.getKey(), e.getValue());
        }
        // With no metadata set, the packed object has no metadata property.
        if (mMetadata != null) {
            addPropValue(TAG_METADATA, mMetadata);
        }
        return super.pack(appendTo);
    }

    /**
     * String attributes of the node, packed beside its id.
     */
    public static class Attributes {
        private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

        public void setAttribute(String tag, String value) {
            // Setting a tag again replaces its value but keeps its place in the packed order.
            mValues.put(tag, value);
        }

        public String getAttribute(String tag) {
            return mValues.get(tag);
        }
    }
}
