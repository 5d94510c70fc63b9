/*
 * Collects the browse objects for one reply and serializes them as JSON text. Callers add objects,
 * may prefix their ids with appendObjectIdPrefix, set the total and the public reply fields, and
 * then call pack, toJSON or safeToJSON. Every object writes itself into one shared StringBuilder
 * through its own pack, with commas between entries. toJSON runs under a static lock and stamps
 * the current time, so two calls on the same result never produce identical text.
 */
package com.torletro.spark.directory;

import com.torletro.util.MiscUtils;

import java.util.ArrayList;
import java.util.Date;

public class CLDLBrowseResult {
    private static final String TAG = CLDLBrowseResult.class.getSimpleName();
    private static final String TAG_RESULT  = "result";
    private static final String TAG_NUMBER_RETURNED = "numberReturned";
    private static final String TAG_TOTAL_MATCHES   = "totalMatches";
    private static final String TAG_CALLER_ID       = "callerId";
    private static final String TAG_ERROR_CODE      = "errCode";
    private static final String TAG_UPDATE_ID       = "updateId";
    private static final String TAG_TICKET          = "ticket";
    private static final String TAG_REMAINING_CALLBACK_COUNT   = "remainingCallbackCount";
    private static final String TAG_TIMESTAMP       = "timestamp";
    private static final String TAG_MEDIA_PATH      = "mediaPath";
    private static final String TAG_MEDIA_TYPE      = "mediaType";
    private static final String TAG_B_THUMBNAIL_UPDATE  = "bThumbnailUpdate";
    private static final int EXPECT_PER_ITEM_SIZE = 2048;
    /**
     * Static and shared by all instances. toJSON only touches it while holding sJsonBuilderLock.
     */
    private static StringBuilder sJsonBuilder = null;
    private static Object sJsonBuilderLock = new Object();
    /**
     * Public reply fields, written into the JSON by toJSON.
     */
    public String callerId      = "0";
    public String errCode;
    public String ticket;
    public String mediaPath     = "";
    public String mediaType     = "";
    public int remainingCallbackCount   = 0;
    public boolean bThumbnailUpdate     = false;
    /**
     * This is the match count reported to the client. It can differ from size(), which is only the
     * number of objects held in this reply.
     */
    private int mTotalMatches         = 0;
    private ArrayList<CLDLObject> mList;
    private long mUpdateId;

    public CLDLBrowseResult() {
        mList           = new ArrayList<CLDLObject>();
    }

    public void add(CLDLObject object) {
        mList.add(object);
    }

    public int size() {
        return mList.size();
    }

    public CLDLObject get(int index) {
        return mList.get(index);
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }

    public void setTotalMatches(int totalMatches) {
        mTotalMatches = totalMatches;
    }

    public long getUpdateId() {
        return mUpdateId;
    }

    public void setUpdateId(long updateId) {
        mUpdateId = updateId;
    }

    /**
     * Rewrites every held object in place, so calling it twice adds the prefix twice. For example,
     * prefix "p" with id "1$5" and an empty parent gives id "p_1$5" and parent "p"; a parent of
     * "1$" becomes "p_1$".
     */
    public void appendObjectIdPrefix(String prefix) {
        for( CLDLObject item : mList ) {
            item.setId( prefix + CLDL.ID_CONNECTOR + item.getId() );
            String parentId = item.getParentId();
            // A null or empty parent becomes the bare prefix with no connector, so the prefix
            // itself acts as the parent id.
            parentId = prefix + ( parentId == null || parentId.length() == 0 ? "" : ( CLDL.ID_CONNECTOR + item.getParentId() ) );
            item.setParentId( parentId );
        }
    }

    /**
     * Produces the indented, CRLF-separated form wrapped in a "browseResponse" object. For
     * example, 3 objects reserve 3 × 2048 = 6144 characters up front.
     */
    public String pack() throws Exception {
        // allocate memory first.
        StringBuilder sb = new StringBuilder( this.size() * EXPECT_PER_ITEM_SIZE );
        sb.append("{\r\n\t\"").append("browseResponse").append("\" : {\r\n");
        sb.append("\t\t\"").append(TAG_RESULT).append("\" : [");
        // Despite its name, this local holds the count of objects in this reply, and it is written
        // as numberReturned. The stored mTotalMatches is written separately.
        int totalMatches    = this.size();

        for( int i = 0; i < totalMatches; ++i ) {
            CLDLObject object = this.get(i);
            // No separator follows the last entry, so the array never ends with a trailing comma.
            object.pack(sb).append( i + 1 < totalMatches ? ",\r\n" : "\r\n" );
        }
        sb.append("\t\t],\r\n");
        sb.append("\t\t\"").append(TAG_NUMBER_RETURNED).append("\" : \"").append(totalMatches).append("\",\r\n");
        sb.append("\t\t\"").append(TAG_TOTAL_MATCHES).append("\" : \"").append(mTotalMatches).append("\",\r\n");
        sb.append("\t\t\"").append(TAG_CALLER_ID).append("\" : \"").append(this.callerId).append("\",\r\n");
        sb.append("\t\t\"").append(TAG_UPDATE_ID).append("\" : \"")
          .append(0).append("\"\r\n");
        sb.append("\t}\r\n");
        sb.append("}\r\n");
        return sb.toString();
    }

    /**
     * Produces the compact single-line form with every numeric value written as a quoted string,
     * except bThumbnailUpdate, which is written as a bare true or false. Holding the lock
     * serializes all concurrent calls across every instance.
     */
    public String toJSON(String errCode) throws Exception {
        int numberReturned = this.size();

        synchronized (sJsonBuilderLock) {
            // allocate memory first.
            StringBuilder sb = MiscUtils.initStringBuilder(sJsonBuilder, numberReturned * EXPECT_PER_ITEM_SIZE);
            sb.append("{\"").append(TAG_ERROR_CODE).append("\":");
            MiscUtils.quote(errCode, sb); sb.append(",");
            sb.append("\"").append(TAG_RESULT).append("\":[");

            // A comma goes before every entry except the first, so an empty list gives "[]".
            for( int i = 0; i < numberReturned; ++i ) {
                if ( i > 0 ) {
                    sb.append(",");
                }
                CLDLObject object = this.get(i);
                object.pack(sb);
            }

            sb.append("],");
            sb.append("\"").append(TAG_NUMBER_RETURNED).append("\":\"").append(numberReturned).append("\",");
            sb.append("\"").append(TAG_TOTAL_MATCHES).append("\":\"").append(mTotalMatches).append("\",");
            sb.append("\"").append(TAG_UPDATE_ID).append("\":\"").append(0).append("\",");
            sb.append("\"").append(TAG_TICKET).append("\":"); MiscUtils.quote(ticket, sb); sb.append(",");
            sb.append("\"").append(TAG_REMAINING_CALLBACK_COUNT).append("\":\"").append(remainingCallbackCount).append("\",");
            sb.append("\"").append(TAG_TIMESTAMP).append("\":\"").append(new Date().getTime()).append("\",");
            sb.append("\"").append(TAG_CALLER_ID).append("\":"); MiscUtils.quote(callerId, sb); sb.append(",");
            sb.append("\"").append(TAG_MEDIA_PATH).append("\":"); MiscUtils.quote(mediaPath, sb); sb.append(",");
            sb.append("\"").append(TAG_MEDIA_TYPE).append("\":"); MiscUtils.quote(mediaType, sb); sb.append(",");
            sb.append("\"").append(TAG_B_THUMBNAIL_UPDATE).append("\":").append(bThumbnailUpdate).append("");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Any exception from toJSON is printed, and a fixed fallback text with an empty result is
     * returned instead. The errCode field is set to "INTERNAL_ERROR" only on this failure path; a
     * successful call leaves the field unchanged.
     */
    public String safeToJSON(String errCode) {
        String json = null;
        try {
            json = this.toJSON(errCode);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.errCode = "INTERNAL_ERROR";
            json = "{"
                 +     "errCode: \"" + "INTERNAL_ERROR" + "\", "
                 +     "result:[]"
                 + "}";
        }
        return json;
    }

    @Override
    public String toString() {
        // Goes through the exception-free path with "DEBUG" as the error code.
        return this.safeToJSON("DEBUG");
    }
}
