/*
 * Represents a leaf browse object built around caller-supplied metadata. Its child count is kept
 * as a string attribute, and pack queues the type "item" before delegating to the parent's pack.
 */
package com.torletro.spark.directory;

public class CLDLItem extends CLDLObject {
    private static final String VALUE_TYPE_ITEM = "item";
    private String TAG_CHILD_COUNT = "childCount";

    public CLDLItem(String id, String parentId, CLDLMetadata metadata) {
        super(id, parentId);
        this.setMetadata(metadata);
    }

    public void setChildCount(int value) {
        mAttributes.setAttribute(TAG_CHILD_COUNT, String.valueOf(value));
    }

    public int getChildCount() {
        return Integer.valueOf(mAttributes.getAttribute(TAG_CHILD_COUNT));
    }

    @Override
    public StringBuilder pack(StringBuilder appendTo) throws Exception {
        addPropValue("type", VALUE_TYPE_ITEM);
        return super.pack(appendTo);
    }

}
