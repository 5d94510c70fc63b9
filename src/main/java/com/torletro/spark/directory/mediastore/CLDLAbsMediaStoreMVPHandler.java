package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the music, video and photo handlers over one MediaStore table: folders (buckets) of
 * items, the items of a bucket or of a day, single items, and their thumbnails.
 */
public abstract class CLDLAbsMediaStoreMVPHandler extends CLDLAbsBrowseHandler {
    private static final String TAG = CLDLAbsMediaStoreMVPHandler.class.getSimpleName();

    /** The local day number of datetaken, as the date projections name it `date_id`. */
    private static final String DAY_ID = "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN "
            + "(strftime('%s', datetaken/1000, 'unixepoch', 'localtime') / 86400) ELSE -1 END";

    protected Context mContext;
    protected ContentResolver mContentResolver;

    public CLDLAbsMediaStoreMVPHandler(Context context, String id, String rootName, String allName,
            String foldersName) {
        super(id, rootName);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    protected abstract Uri getQueryUri();

    /**
     * Adds the page [arg.startIndex, +arg.returnCount) of the matching items to result and sets
     * the total number of matches.
     */
    protected abstract void resultQuery(String selection, String[] selectionArgs, String sortOrder,
            CLDLBrowseArgument arg, CLDLBrowseResult result);

    /**
     * The art of a bucket whose first item is origId: albumArtData when it names a file, else what
     * the handler finds for that item.
     */
    protected abstract String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId,
            String albumArtData);

    protected abstract String getMediaItemUPnPClass();

    protected abstract Uri getAlbumArtQueryUri();

    protected abstract String[] getAlbumArtQueryProjection();

    protected abstract String getAlbumArtQuerySelection();

    protected abstract String getAlbumArtQueryAlbumId();

    protected abstract String getAlbumArtQueryData();

    protected CLDLMetadata.Res getThumbnailResource(String path) {
        CLDLMetadata.Res res = new CLDLMetadata.Res();
        res.setTagValue(CLDLMetadata.Res.TAG_FILE_PATH, path);
        return res;
    }

    protected CLDLMetadata.Res getThumbnailResource(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId,
            String data, int mediaType) {
        String path = getThumbnail(arg, result, origId, data, mediaType);
        return (path != null) ? getThumbnailResource(path) : null;
    }

    /**
     * The cached thumbnail of an item: made now when arg.isSyncGenThumbnail, else made later for
     * result's ticket (null until then, counted in result.remainingCallbackCount).
     */
    protected String getThumbnail(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String data,
            int mediaType) {
        Bucket b = new Bucket(0, null, mediaType, origId, data);
        if (arg.isSyncGenThumbnail) {
            b.setupAlbumArtUriBySync(mContentResolver);
        } else {
            // Looked up and counted before queueing: the worker fills the bucket in on its own thread.
            String hit = null;
            try {
                hit = ThumbnailCacheService.getThumbnailPathIfHit(origId, data, mediaType);
            } catch (java.io.FileNotFoundException e) {
            }
            if (hit == null) {
                result.remainingCallbackCount++;
                ThumbnailCacheService.addGetThumbnailTask(result.ticket, b);
            }
            return hit;
        }
        return b.albumArtURI;
    }

    protected String getMediaData(long origId) {
        String data = null;
        Cursor c = mContentResolver.query(getQueryUri(), new String[] { "_data" }, "_id = ?",
                new String[] { String.valueOf(origId) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                data = c.getString(0);
            }
            c.close();
        }
        return data;
    }

    private String getAlbumArtData(long origId) {
        String data = null;
        Cursor c = mContentResolver.query(getAlbumArtQueryUri(), getAlbumArtQueryProjection(),
                getAlbumArtQuerySelection() + " AND " + getAlbumArtQueryAlbumId() + " = ?",
                new String[] { String.valueOf(origId) }, null);
        if (c != null) {
            int col = c.getColumnIndex(getAlbumArtQueryData());
            if (col >= 0 && c.moveToFirst()) {
                data = c.getString(col);
            }
            c.close();
        }
        return data;
    }

    /**
     * Groups the matching rows into buckets by bucketIdCol and adds the page of buckets as
     * containers with their item count, dates and art. The bucket art comes from the map that
     * mapBuilder builds for the page, or without one from the album art query.
     */
    protected void browseRoot(String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CLDLBrowseArgument arg, CLDLBrowseResult result, String bucketIdCol, String bucketNameCol,
            BucketFactory factory, BucketThumbnailMapBuilder mapBuilder) {
        Cursor c = null;
        try {
            c = mContentResolver.query(getQueryUri(), projection, selection, selectionArgs, sortOrder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (c == null) {
            result.setTotalMatches(0);
            return;
        }

        ArrayList<Bucket> buckets = new ArrayList<Bucket>();
        HashMap<Integer, Bucket> bucketMap = new HashMap<Integer, Bucket>();
        int colBucketId = c.getColumnIndexOrThrow(bucketIdCol);
        while (c.moveToNext()) {
            int bucketId = c.getInt(colBucketId);
            Bucket b = bucketMap.get(bucketId);
            if (b == null) {
                b = factory.createBucket(c, bucketId);
                bucketMap.put(bucketId, b);
                buckets.add(b);
            } else {
                b.incChildCount();
                factory.updateBucketDate(b, c);
            }
        }
        c.close();

        int num = buckets.size();
        long start = arg.startIndex;
        long end = start + arg.returnCount;
        if (end > num || end < 0) {
            end = num;
        }
        Logger.debug(TAG, "buckets:" + num + ", start:" + start + ", end:" + end);
        if (start < 0 || start > num) {
            result.setTotalMatches(0);
            return;
        }

        List<Bucket> page = buckets.subList((int) start, (int) end);
        HashMap<Long, String> thumbnailMap = null;
        if (mapBuilder != null) {
            mapBuilder.setBuckets(page).setContentResolver(mContentResolver);
            thumbnailMap = mapBuilder.build();
        }
        for (Bucket b : page) {
            String albumArtData = (mapBuilder != null)
                    ? ((thumbnailMap != null) ? thumbnailMap.get(b.albumArtMediaId) : null)
                    : getAlbumArtData(b.albumArtMediaId);
            b.albumArtURI = getAlbumArt(arg, result, b.albumArtMediaId, albumArtData);

            CLDLContainer container = new CLDLContainer(String.valueOf(b.id), null, b.childCount, b.name,
                    b.albumArtURI, b.artist, b.mediaAbsFilepath, String.valueOf(b.addedDate),
                    String.valueOf(b.modifiedDate), String.valueOf(b.takenDate), b.orientation);
            container.setChildCount(b.childCount);
            result.add(container);
        }
        result.setTotalMatches(num);
    }

    /**
     * The items whose col equals arg.id (a bucket), with ids "<bucket>_<item>".
     */
    protected void browseContainer(String col, String sortOrder, CLDLBrowseArgument arg, CLDLBrowseResult result) {
        resultQuery(col + " = ?", new String[] { arg.id }, sortOrder, arg, result);
        result.appendObjectIdPrefix(arg.id);
    }

    /**
     * The items of a bucket taken on one local day (the day ids of the date groups).
     */
    protected void browseDateContainer(String bucketId, String dayId, String sortOrder, CLDLBrowseArgument arg,
            CLDLBrowseResult result) {
        resultQuery("bucket_id = ? AND " + DAY_ID + " = CAST(? AS INTEGER)", new String[] { bucketId, dayId },
                sortOrder, arg, result);
        result.appendObjectIdPrefix(bucketId);
    }

    /**
     * One item, by an id "<bucket>_<item>".
     */
    protected void browseSingleItem(CLDLBrowseArgument arg, CLDLBrowseResult result) {
        String[] ids = arg.id.split(ID_CONNECTOR);
        CLDLBrowseArgument itemArg = new CLDLBrowseArgument(arg);
        itemArg.startIndex = 0;
        itemArg.returnCount = 1;
        resultQuery("_id = ?", new String[] { ids[ids.length - 1] }, null, itemArg, result);
        result.appendObjectIdPrefix(ids[0]);
    }

    /**
     * The ids of mediaIds that are still in the table.
     */
    public List<Integer> getExistingMediaList(List<Integer> mediaIds) {
        List<Integer> existing = new ArrayList<Integer>();
        if (mediaIds.isEmpty()) {
            return existing;
        }
        StringBuilder selection = new StringBuilder("_id IN (");
        String[] args = new String[mediaIds.size()];
        for (int i = 0; i < args.length; i++) {
            selection.append(i > 0 ? ",?" : "?");
            args[i] = String.valueOf(mediaIds.get(i));
        }
        selection.append(")");
        Cursor c = mContentResolver.query(getQueryUri(), new String[] { "_id" }, selection.toString(), args, null);
        if (c == null) {
            return null;
        }
        while (c.moveToNext()) {
            existing.add(c.getInt(0));
        }
        c.close();
        return existing;
    }

    /**
     * A sub-handler under this handler's key; the key it is added with names it.
     */
    protected abstract class LocalMediaSubHandler extends CLDLAbsBrowseHandler {
        public LocalMediaSubHandler(String name) {
            super("", name);
        }

        public LocalMediaSubHandler(String id, String name) {
            super(id, name);
        }

        @Override
        public abstract void browse(CLDLBrowseArgument arg, CLDLBrowseResult result);
    }

    /**
     * The newest items, for the icons of the Home page.
     */
    protected class HomeHandler extends LocalMediaSubHandler {
        public HomeHandler(String name) {
            super("home", name);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            resultQuery(null, null, "date_added DESC", arg, result);
        }
    }

    /**
     * Fills an item's metadata from the columns the cursor has: title, class, description, file
     * path, album, artist, and a first Res with the media's file path, MIME type, size, duration,
     * resolution, orientation and date taken.
     */
    protected class MetadataConfigurer {
        private final int mColTitle, mColDescription, mColData, mColMimeType, mColSize, mColDuration,
                mColResolution, mColOrientation, mColDateTaken, mColAlbum, mColAlbumId, mColArtist;

        public MetadataConfigurer(Cursor c) {
            mColTitle = c.getColumnIndex("title");
            mColDescription = c.getColumnIndex("description");
            mColData = c.getColumnIndex("_data");
            mColMimeType = c.getColumnIndex("mime_type");
            mColSize = c.getColumnIndex("_size");
            mColDuration = c.getColumnIndex("duration");
            mColResolution = c.getColumnIndex("resolution");
            mColOrientation = c.getColumnIndex("orientation");
            mColDateTaken = c.getColumnIndex("fmDateTaken");
            mColAlbum = c.getColumnIndex("album");
            mColAlbumId = c.getColumnIndex("album_id");
            mColArtist = c.getColumnIndex("artist");
        }

        private String get(Cursor c, int col) {
            return (col >= 0) ? c.getString(col) : null;
        }

        public CLDLMetadata configureMetadata(Cursor c) {
            CLDLMetadata md = new CLDLMetadata();
            md.setTitle(get(c, mColTitle));
            md.setItemClass(getMediaItemUPnPClass());
            md.setDescription(get(c, mColDescription));
            md.setAlbum(get(c, mColAlbum));
            md.setAlbumId(get(c, mColAlbumId));
            md.setArtist(get(c, mColArtist));
            String data = get(c, mColData);
            md.setMediaAbsFilePath(data);

            CLDLMetadata.Res res = new CLDLMetadata.Res();
            String[][] tags = {
                    { CLDLMetadata.Res.TAG_FILE_PATH, data },
                    { CLDLMetadata.Res.TAG_MIMETYPE, get(c, mColMimeType) },
                    { CLDLMetadata.Res.TAG_SIZE, get(c, mColSize) },
                    { CLDLMetadata.Res.TAG_DURATION, get(c, mColDuration) },
                    { CLDLMetadata.Res.TAG_RESOLUTION, get(c, mColResolution) },
                    { CLDLMetadata.Res.TAG_ORIENTATION, get(c, mColOrientation) },
                    { CLDLMetadata.Res.TAG_DATE_TAKEN, get(c, mColDateTaken) } };
            for (String[] tag : tags) {
                if (tag[1] != null) {
                    res.setTagValue(tag[0], tag[1]);
                }
            }
            md.addRes(res);
            return md;
        }
    }
}
