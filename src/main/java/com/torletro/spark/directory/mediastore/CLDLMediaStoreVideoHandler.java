/*
 * Exposes the device's video library from MediaStore as browsable containers and items. The
 * constructor can register sub-handlers for all videos, folders (buckets), home icons and
 * playlists. LocalVideoSubHandler routes each request by its object id to a bucket list, a per-day
 * grouping, a size or duration sort, or a single bucket. Item pages are built by resultQuery,
 * which queries MediaStore, cuts out the requested page, attaches thumbnails and repairs some
 * titles. Every selection built here passes through appendFilters, which hides Matroska files on
 * the device profiles listed in sNoMKVDevice.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;
import com.torletro.wonton.DeviceProfile;

import java.util.HashMap;
import java.util.HashSet;

public class CLDLMediaStoreVideoHandler extends CLDLAbsMediaStoreMVPHandler {

    private final static String TAG =
            CLDLMediaStoreVideoHandler.class.getSimpleName();

    private final static String DATE_COL = MediaStore.Video.VideoColumns.DATE_TAKEN;
    private final static Uri QUERY_URI =
            CLDLAbsMediaStoreMVPHandler.QUERY_URI_VIDEO;

    /**
     * Album-art lookups in the thumbnail table only consider rows whose data path is a non-empty
     * string.
     */
    private final static String ALBUM_ART_QUERY_SELECTION =
            "length(" + MediaStore.MediaColumns.DATA + ")>0";
    
    /**
     * Alias for the upper-cased bucket name, so the bucket listing can be ordered without regard
     * to letter case.
     */
    public static final String UPPER_BUCKET_NAME =
            "upper_bucket_name";
    
    public static final String UPPER_TITLE =
            "upper_title";
    
    
    /**
     * Columns for the folder (bucket) root listing; the two upper() aliases exist only so the
     * ORDER BY clause can sort case-insensitively by bucket and title.
     */
    private final static String[] sBucketProjection = new String[] {
            BaseColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            "upper(" + MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + ") as `" + UPPER_BUCKET_NAME + "`",
            "upper(" + MediaStore.Video.VideoColumns.TITLE + ") as `" + UPPER_TITLE + "`"
    };
    
    /**
     * The `localtime` column turns DATE_TAKEN milliseconds into Unix seconds, shifts them to local
     * time and reads them back as seconds; for example, 0 ms in a UTC+2 zone gives 7200.
     * `fmDateTaken` is the local "YYYY-MM-DD HH:MM:SS" text, or an empty string when DATE_TAKEN is
     * null or negative.
     */
    public final static String[] sItemProjection = new String[] {
        BaseColumns._ID,
        MediaStore.Video.VideoColumns.TITLE,
        MediaStore.Video.VideoColumns.DISPLAY_NAME,
        MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Video.VideoColumns.DESCRIPTION,
        MediaStore.Video.VideoColumns.DATE_ADDED,
        MediaStore.Video.VideoColumns.DATE_MODIFIED,
        MediaStore.Video.VideoColumns.DATE_TAKEN,
        MediaStore.Video.VideoColumns.DATA,
        MediaStore.Video.VideoColumns.SIZE,
        MediaStore.Video.VideoColumns.MIME_TYPE,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.RESOLUTION,
        "CAST(strftime('%s', " + 
            MediaStore.Video.VideoColumns.DATE_TAKEN + "/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",
        "CASE WHEN "
                    + MediaStore.Video.VideoColumns.DATE_TAKEN + " IS NOT NULL AND "
                    + MediaStore.Video.VideoColumns.DATE_TAKEN + " >= 0 THEN "
                    + "datetime(`"
                    + MediaStore.Video.VideoColumns.DATE_TAKEN
                    + "`/1000, 'unixepoch', 'localtime') ELSE '' END AS `"
                    + "fmDateTaken" + "`",
          "upper(" + MediaStore.Video.VideoColumns.TITLE + ") as `" + UPPER_TITLE + "`"
        };

    /**
     * Selection term that excludes Matroska videos; appendFilters adds it only when this device's
     * profile is in sNoMKVDevice.
     */
    private static String sNotMKV = 
            MediaStore.Video.VideoColumns.MIME_TYPE + " NOT LIKE \"video/x-matroska\"";

    private static HashSet<DeviceProfile> sNoMKVDevice = new HashSet<DeviceProfile>();
    static {
        sNoMKVDevice.add(DeviceProfile.htcSensation);
        sNoMKVDevice.add(DeviceProfile.htcSensationXE);
    }

    /**
     * Projection for grouping one bucket by day. `date_id` is the local-time seconds divided by
     * 86400, i.e. whole local days since the epoch (a local value of 90000 s gives day 1), or -1
     * when DATE_TAKEN is null or negative. `date` is the matching local "YYYY-MM-DD" text, or an
     * empty string.
     */
    private final static String[] sDateBucketProjection = new String[] {
        BaseColumns._ID,
        MediaStore.Video.VideoColumns.DATE_ADDED,
        MediaStore.Video.VideoColumns.DATE_MODIFIED,
        MediaStore.Video.VideoColumns.DATE_TAKEN,
        "CASE WHEN "
                + MediaStore.Video.VideoColumns.DATE_TAKEN + " IS NOT NULL AND "
                + MediaStore.Video.VideoColumns.DATE_TAKEN + " >= 0 THEN "
                + "(strftime('%s', "
                + MediaStore.Video.VideoColumns.DATE_TAKEN
                + "/1000, 'unixepoch', 'localtime') / 86400)"
                + "ELSE -1 END AS `"
                + "date_id" + "`",
          "CASE WHEN "
                + MediaStore.Video.VideoColumns.DATE_TAKEN + " IS NOT NULL AND "
                + MediaStore.Video.VideoColumns.DATE_TAKEN + " >= 0 THEN "
                + "date(`"
                + MediaStore.Video.VideoColumns.DATE_TAKEN
                + "`/1000, 'unixepoch', 'localtime') ELSE '' END AS `"
                + "date" + "`",
        MediaStore.Video.VideoColumns.DATA,
        "upper(" + MediaStore.Video.VideoColumns.TITLE + ") as `" + UPPER_TITLE + "`"
    };

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }
    
    /**
     * Thumbnail table that the base class queries for album art, together with the projection,
     * selection and column overrides further down.
     */
    @Override
    protected Uri getAlbumArtQueryUri() {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getUrlPrefix() {
        return "2$";
    }

    /**
     * Same as the full constructor with doAddSubHandler set to true.
     */
    public CLDLMediaStoreVideoHandler(Context context,
                                      String path,
                                      String rootContainerName,
                                      String allItemsContainerName,
                                      String foldersContainerName) {
        this(context, path, rootContainerName,
             allItemsContainerName,
             foldersContainerName,
             true);
    }

    /**
     * Passing false for doAddSubHandler builds the handler with none of the four sub-handlers
     * registered.
     */
    public CLDLMediaStoreVideoHandler(Context context,
                                      String path,
                                      String rootContainerName,
                                      String allItemsContainerName,
                                      String foldersContainerName,
                                      boolean doAddSubHandler) {
        super(context,
              path,
              rootContainerName,
              allItemsContainerName,
              foldersContainerName);
        // Registers the sub-handlers under the keys "all", "localmedia", "home" and "playlist";
        // the first two take their display names from the constructor arguments, and the home
        // handler always uses "Home Icons".
        if (doAddSubHandler) {
            addSubHandler("all", new AllVideoItems(allItemsContainerName));
            addSubHandler("localmedia", new LocalVideoSubHandler(foldersContainerName));
            addSubHandler("home", new HomeHandler("Home Icons"));
            addSubHandler("playlist", new PlaylistHandler(context, "playlist", "", this, 2));
        }
    }

    /**
     * Creates the builder on first use and puts " AND " only between filters, so the first filter
     * has no leading conjunction. The builder may be new, so callers must keep the returned
     * reference.
     */
    protected StringBuilder appendFilter(StringBuilder sb, String filter) {
        if (sb == null) {
            sb = new StringBuilder(512);
        } else if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(filter);
        return sb;
    }

    /**
     * On unlisted devices the selection comes back unchanged, null included. On a listed device,
     * "bucket_id=?" becomes the MKV exclusion + " AND bucket_id=?"; a null or empty selection
     * becomes the MKV exclusion alone.
     */
    protected String appendFilters(final String selection) {
        StringBuilder sb = null;
        if (sNoMKVDevice.contains(DeviceProfile.getThisDeviceProfile())) {
            sb = appendFilter(sb, sNotMKV);
        }

        if (sb != null && selection != null && selection.length() > 0) {
            sb.append(" AND ").append(selection);
        }

        return (sb != null) ? sb.toString() : selection;
    }

    /**
     * Lists one bucket's videos grouped by local day: BucketFactory groups on `date_id` and labels
     * each group with `date`. The grouping key is also the first sort key, ahead of the
     * upper-cased title.
     */
    protected void browseDateRoot(String bucketId,
                                  CLDLBrowseArgument what,
                                  CLDLBrowseResult result,
                                  final int mediaType,
                                  BucketThumbnailMapBuilder thumbnailMapBuilder) {
        BucketFactory bf = new BucketFactory(
                "date_id",
                "date",
                mediaType);

        String selection = MediaStore.Video.VideoColumns.BUCKET_ID + "=?";
        selection = appendFilters(selection);

        String[] selectionArgs = new String[] { bucketId };
        String orderBy = "date_id"
                + "," + UPPER_TITLE;
        
        browseRoot(
                sDateBucketProjection,
                selection,
                selectionArgs,
                orderBy,
                what,
                result,
                "date_id",
                "date",
                bf,
                thumbnailMapBuilder);

        // The prefix "<bucketId>_date" is appended only after browseRoot has filled the result.
        // Ids with three underscore-separated parts are routed to browseDateContainer in
        // LocalVideoSubHandler.browse.
        result.appendObjectIdPrefix(bucketId + "_date");
    }

    @Override
    protected void resultQuery(String selection,
                               String[] selectionArgs,
                               String orderby,
                               CLDLBrowseArgument browseArg,
                               CLDLBrowseResult result) {

        Cursor cursor = null;
        try {
            // The MKV filter must be added here as well, otherwise item pages would list files
            // that the bucket listings hide.
            String realSelection = appendFilters(selection);
            cursor = mContentResolver.query(getQueryUri(),
                                            sItemProjection,
                                            realSelection,
                                            selectionArgs,
                                            orderby);
        } catch (IllegalStateException e) {
            // A query that throws IllegalStateException leaves the cursor null, which is reported
            // below as zero matches.
            e.printStackTrace();
        }
        if (cursor == null) {
            result.setTotalMatches(0);
        } else {
            if (cursor.getCount() == 0) {
                result.setTotalMatches(0);
                cursor.close();
            } else {
                final int colId = cursor.getColumnIndexOrThrow(
                                        MediaStore.Video.Media._ID);
                final int colData = cursor.getColumnIndexOrThrow(
                                        MediaStore.Video.Media.DATA);
                // The date columns are looked up with getColumnIndex rather than the throwing
                // variant; a missing column gives -1, and the loop then falls back to "0".
                final int colAddedDate = cursor.getColumnIndex(
                                             MediaStore.Video.VideoColumns.DATE_ADDED);
                final int colModifiedDate = cursor.getColumnIndex(
                                                MediaStore.Video.VideoColumns.DATE_MODIFIED);
                final int colTakenDate = cursor.getColumnIndex(
                                             MediaStore.Video.VideoColumns.DATE_TAKEN);

                MetadataConfigurer metadataConfigurer =
                    new MetadataConfigurer(cursor);

                // The page end is start + returnCount, clamped to the row count; a negative end,
                // from a negative count or an overflow, also becomes the row count. Example: 10
                // rows, start 8, count 5 gives end 13, clamped to 10, so rows 8 and 9 are
                // returned. A start equal to the row count gives an empty page that still reports
                // all 10 matches.
                int num = cursor.getCount();
                long start = browseArg.startIndex;
                long end = start + browseArg.returnCount;
                if (end > num || end < 0) {
                    end = num;
                }
                
                Logger.debug(TAG, "start:" + start + ", end:" + end);
                // A negative start, or one past the last row, returns zero matches instead of an
                // empty page.
                if (start < 0 || start > num) {
                    cursor.close();
                    result.setTotalMatches(0);
                    return;
                }

                // A single batched thumbnail query covers only the rows of this page. The map
                // stays null on devices where MediaStore video thumbnails are ignored.
                HashMap<Long, String> thumbnailMap = null;
                if (!ThumbnailCacheService.isDeviceIgnoreMediaStoreVideoThumbnails()) {
                    // Create thumbnail mapping
                    MediaThumbnailMapBuilder thumbnailMapBuilder = new MediaThumbnailMapBuilder();
                    // The builder moves the shared cursor while it reads ids, which is why the
                    // loop below positions the cursor on each row explicitly.
                    thumbnailMapBuilder
                            .setColId(colId)
                            .setCursor(cursor)
                            .setEndPosition(end)
                            .setStartPosition(start)
                            .setUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)
                            .setColMediaIdStr("video_id")
                            .setColThumbnailDataStr("_data")
                            .setContentResolver(mContentResolver);
                    thumbnailMap = thumbnailMapBuilder.build();
                }

                for (int pos = (int)start; pos < end; pos++) {
                    cursor.moveToPosition(pos);

                    long origId = cursor.getLong(colId);
                    String data = cursor.getString(colData);
                    String addedDate = "0";
                    if (colAddedDate != -1) {
                        addedDate = cursor.getString(colAddedDate);
                    } else {
                        Logger.debug(TAG, "colAddedDate == -1");
                    }

                    String modifiedDate = "0";
                    if (colModifiedDate != -1) {
                        modifiedDate = cursor.getString(colModifiedDate);
                    } else {
                        Logger.debug(TAG, "colModifiedDate == -1");
                    }

                    String takenDate = "0";
                    if (colTakenDate != -1) {
                        takenDate = cursor.getString(colTakenDate);
                    } else {
                        Logger.debug(TAG, "colTakenDate == -1");
                    }

                    CLDLMetadata metadata =
                        metadataConfigurer.configureMetadata(cursor);

                    // Set the thumbnail URL to the metadata.
                    String thumbnailPath = (thumbnailMap != null) ? thumbnailMap.get(origId) : null;
                    CLDLMetadata.Res res_tn;
                    if (MiscUtils.isFileExist(thumbnailPath)) {
                        res_tn = getThumbnailResource(thumbnailPath);
                    } else {
                        res_tn = getThumbnailResource(browseArg, result, origId, data, 2);
                    }

                    // The same resource serves both as the item's thumbnail and as its album-art
                    // URI, through the resource's "filepath" tag.
                    if (res_tn != null) {
                        metadata.addRes(res_tn);
                        metadata.setAlbumArtURI(res_tn.getTagValue("filepath"));
                    }

                    metadata.setModifiedDate(modifiedDate);
                    metadata.setAddedDate(addedDate);
                    metadata.setTakenDate(takenDate);

                    String id = String.valueOf(origId);
                    String parentId = null;
                    CLDLItem item = new CLDLItem(id, parentId, metadata);
                    
                    // A title ending in DLE is replaced by the display name without its extension
                    final byte DLE = (byte)0x10;
                    // The title bytes use the platform's default charset; only the last byte is
                    // checked for DLE.
                    byte btitle[] = item.getTitle().getBytes();
                    if( btitle.length > 0 && btitle[btitle.length-1] == DLE)
                    {
                        int idx = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                        String displayname = cursor.getString(idx);
                        
                        // The extension is cut only when a dot appears after the first character:
                        // "clip.mp4" becomes "clip", while ".hidden" is kept as it is.
                        int extensionIndex = displayname.lastIndexOf('.');
                        if (extensionIndex > 0) {
                            displayname = displayname.substring(0, extensionIndex);
                        }
                        item.setTitle(displayname);
                    }

                    result.add(item);
                }

                result.setTotalMatches(num);
                cursor.close();
            }
        }
    }

    @Override
    protected String getAlbumArt(CLDLBrowseArgument browseArg,
                                 CLDLBrowseResult result,
                                 long origId,
                                 String albumArtData) {
        if (!MiscUtils.isFileExist(albumArtData)) {
            String mediaData = getMediaData(origId);
            albumArtData = getThumbnail(browseArg,
                                        result,
                                        origId,
                                        mediaData,
                                        2);
        }
        return albumArtData;
    }

    @Override
    protected String getMediaItemUPnPClass() {
        return "object.item.videoItem";
    }

    /**
     * Columns read from the thumbnail table: the video id a thumbnail belongs to, and the
     * thumbnail file path.
     */
    @Override
    protected String[] getAlbumArtQueryProjection() {
        return new String[] {
            getAlbumArtQueryAlbumId(),
            getAlbumArtQueryData()
        };
    }

    @Override
    protected String getAlbumArtQuerySelection() {
        return ALBUM_ART_QUERY_SELECTION;
    }

    @Override
    protected String getAlbumArtQueryAlbumId() {
        return MediaStore.Video.Thumbnails.VIDEO_ID;
    }

    @Override
    protected String getAlbumArtQueryData() {
        return MediaStore.Video.Thumbnails.DATA;
    }
    
    /**
     * Lists every video with no selection of its own (resultQuery still applies the MKV filter),
     * sorted by upper-cased title with the raw title as tie-break.
     */
    protected class AllVideoItems extends LocalMediaSubHandler {
        public AllVideoItems(String name) {
            super("all", name);
        }

        @Override
        public void browse(final CLDLBrowseArgument what,
                           final CLDLBrowseResult result) {
            resultQuery(null, null, UPPER_TITLE + "," + MediaStore.Video.VideoColumns.TITLE, what, result);
        }
    }
    
    /**
     * Folder browsing. The request id picks the view: empty for the bucket list, "<bucket>_<mode>"
     * for a mode, three parts for a date group, anything else for one bucket's contents.
     */
    protected class LocalVideoSubHandler extends LocalMediaSubHandler {

        public LocalVideoSubHandler(String name) {
            super(name);
        }

        @Override
        public void browse(final CLDLBrowseArgument what,
                           final CLDLBrowseResult result) {
            // The thumbnail builder is only configured here; the browse helpers it is passed to
            // supply the cursor-side details. It stays null on devices where MediaStore video
            // thumbnails are ignored.
            BucketThumbnailMapBuilder thumbnailMapBuilder = null;
            if (!ThumbnailCacheService.isDeviceIgnoreMediaStoreVideoThumbnails()) {
                thumbnailMapBuilder = new BucketThumbnailMapBuilder();
                thumbnailMapBuilder
                        .setUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)
                        .setColMediaIdStr("video_id")
                        .setColThumbnailDataStr("_data");
            }

            // Root of the folder view: one group per bucket id, labelled with its display name,
            // sorted case-insensitively by bucket name and then by title.
            if (what.id == null || what.id.length() == 0) {
                // enter the HOME directory
                BucketFactory bucketFactory = new BucketFactory(
                                            MediaStore.Video.VideoColumns.BUCKET_ID,
                                            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                                            2);

                String selection = appendFilters(null);
                browseRoot(sBucketProjection,
                           selection,
                           null,
                           UPPER_BUCKET_NAME + "," + MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "," +
                                  MediaStore.Video.VideoColumns.BUCKET_ID + "," + UPPER_TITLE + "," + MediaStore.Video.VideoColumns.TITLE,
                           what,
                           result,
                           MediaStore.Video.VideoColumns.BUCKET_ID,
                           MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                           bucketFactory,
                           thumbnailMapBuilder);
            } else {
                // For example, "123_date" opens the per-day view of bucket 123, "123_size" and
                // "123_duration" list bucket 123 sorted by that column, "123_2_17" opens day 17 of
                // bucket 123, and a plain "123" falls through to the title-sorted container. Any
                // other two-part id is treated as a single item.
                String[] ids = what.id.split("_");
                if (ids.length == 2) {
                    if (ids[1].equals("date")) {
                        // enter a DATE root directory
                        browseDateRoot(ids[0], what, result, 2, thumbnailMapBuilder);
                    } else if (ids[1].equals("size")) {
                        // what.id is cut down to the bare bucket id, because browseContainer
                        // matches it against BUCKET_ID; the caller's argument object is changed in
                        // place.
                        what.id = ids[0];
                        browseContainer(
                           MediaStore.Video.VideoColumns.BUCKET_ID,
                           MediaStore.Video.VideoColumns.SIZE,
                           what,
                           result);
                    } else if (ids[1].equals("duration")) {
                        what.id = ids[0];
                        browseContainer(
                           MediaStore.Video.VideoColumns.BUCKET_ID,
                           MediaStore.Video.VideoColumns.DURATION,
                           what,
                           result);
                    } else {
                        browseSingleItem(what, result);
                    }
                } else if (ids.length == 3) {
                    // enter a DATE sub directory
                    browseDateContainer(ids[0], ids[2], UPPER_TITLE + "," + MediaStore.Video.VideoColumns.TITLE, what, result);
                } else {
                    // CONTAINER
                    browseContainer(
                                   MediaStore.Video.VideoColumns.BUCKET_ID,
                                   UPPER_TITLE + "," + MediaStore.Video.VideoColumns.TITLE,
                                   what,
                                   result);
                }
            }
        }
    }
}
