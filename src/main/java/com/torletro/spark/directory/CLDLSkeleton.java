/*
 * Base for every object that serializes itself as JSON. Subclasses queue tag/value pairs with
 * addPropValue inside their pack and then call this pack, which writes a brace-enclosed object and
 * empties the queue. Nested skeletons, strings, integers and lists are written recursively into
 * the same StringBuilder.
 */
package com.torletro.spark.directory;

import com.torletro.util.MiscUtils;

import java.util.ArrayList;

public abstract class CLDLSkeleton {
    protected ArrayList<PropValue> mPropValues = new ArrayList<PropValue>();

    protected void addPropValue(String tag, Object value) throws Exception {
        mPropValues.add(new PropValue(tag, value));
    }

    /**
     * Checks the value type when the pair is created. A null value is stored as an empty string,
     * and any type other than a skeleton, String, Integer or ArrayList throws right away, so a
     * Boolean or Long fails here rather than during output.
     */
    public static class PropValue {
        private String mTag;
        private Object mValue;
        public PropValue(String tag, Object value) throws Exception {
            if (value == null) {
                value = "";
            } else if (!(value instanceof CLDLSkeleton) && !(value instanceof String) && !(value instanceof Integer) && !(value instanceof ArrayList)) {
                throw new Exception("Invalid Argument");
            }
            mTag = tag;
            mValue = value;
        }
    }

    /**
     * Subclasses override this to queue their own values first and then call super.pack.
     */
    public StringBuilder pack(StringBuilder appendTo) throws Exception {
        packArray(appendTo);
        return appendTo;
    }

    public StringBuilder packArray(StringBuilder appendTo) throws Exception {
        appendTo.append("{");
        int i = 0, size = mPropValues.size();
        for (PropValue po : mPropValues) {
            packValue(appendTo, po);
            if (++i < size) {
                appendTo.append(",");
            }
        }
        appendTo.append("}");
        // Emptying the queue lets the same object be packed again later without repeating its
        // entries, as long as its pack queues them afresh.
        mPropValues.clear();
        return appendTo;
    }

    private void packValue(StringBuilder appendTo, PropValue po) throws Exception {
        if (po.mValue instanceof CLDLSkeleton) {
            appendTo.append("\"").append(po.mTag).append("\":");
            ((CLDLSkeleton) po.mValue).pack(appendTo);
        } else if (po.mValue instanceof String) {
            appendTo.append("\"").append(po.mTag).append("\":");
            MiscUtils.quote((String) po.mValue, appendTo);
            appendTo.append("");
        } else if (po.mValue instanceof Integer) {
            appendTo.append("\"").append(po.mTag).append("\":");
            appendTo.append(po.mValue);
        } else if (po.mValue instanceof ArrayList) {
            appendTo.append("\"").append(po.mTag).append("\":[");
            int i = 0;
            @SuppressWarnings("unchecked")
            ArrayList<Object> al = (ArrayList<Object>) po.mValue;
            // Only skeleton elements are packed. Other element types are passed over without
            // producing output.
            for (Object o : al) {
                if (o instanceof CLDLSkeleton) {
                    ((CLDLSkeleton) o).pack(appendTo);
                    if (++i < al.size()) {
                        appendTo.append(",");
                    }
                }
            }
            appendTo.append("]");
        }
    }
}
