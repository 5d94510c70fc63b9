/*
 * Bridges page script calls to DeviceKernel over the global directory library and returns each
 * result as JSON text. The constructor starts the thumbnail cache service, with this object as its
 * listener, and the content observer. It then registers a media-store handler with image, video
 * and music sub-handlers and wraps the library in DeviceKernel. Browses still waiting for
 * thumbnails are held in mPendingResults by ticket. onThumbnailDone fills in art, pushes an update
 * to the page and drops the entry once no callbacks remain. uninitDevice stops both services and
 * empties the map.
 */
package com.torletro.spark.powercinema.kernel;

import android.app.Activity;
import android.content.Context;

import com.torletro.huf.IHufJS;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLObject;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's local media library ("HUFPALLOCALDEVICEBROWSE"): DeviceKernel's actions over the
 * global directory library, with the media store's image, video and music handlers, answered as
 * JSON. Thumbnails still being made for a browse are sent later to huf.pal._browseCallback with the
 * browse's ticket, bThumbnailUpdate true and the objects whose art is now known.
 */
public class DeviceBrowsePlugin implements ThumbnailCacheService.OnThumbnailListener {
    private static final String JS_BROWSE_CALLBACK = "huf.pal._browseCallback";

    private final IHufJS mHufJS;
    private final DeviceKernel mDeviceKernel;
    /**
     * Maps a ticket to a browse result awaiting thumbnail callbacks; it is always used under its
     * own monitor.
     */
    private final HashMap<String, CLDLBrowseResult> mPendingResults = new HashMap<String, CLDLBrowseResult>();

    public DeviceBrowsePlugin(Activity activity, IHufJS hufJS) throws CLDLException {
        mHufJS = hufJS;
        CLDirectoryLibrary library = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
        Context context = activity.getApplicationContext();
        // Registering this object as the listener is what routes finished thumbnails to
        // onThumbnailDone.
        ThumbnailCacheService.init(context, this);
        MVPContentObserver.getInstance().init(context);

        CLDLMediaStoreHandler mediaStoreHandler = new CLDLMediaStoreHandler(context,
                CLDirectoryLibrary.MEDIA_STORE_PREFIX, CLDirectoryLibrary.MEDIA_STORE_NAME);
        mediaStoreHandler.enableImageHandler("Photos", "All Photos", "Folders");
        mediaStoreHandler.enableVideoHandler("Videos", "All Videos", "Folders");
        mediaStoreHandler.enableMusicHandler("Music", "All Songs", "Albums", "Artists", "Playlists");
        library.addSubHandler(mediaStoreHandler);
        mDeviceKernel = new DeviceKernel(library);
    }

    public String browse(String id, int startIndex, int requestCount, String ticket, String mediaPath,
            String mediaType, boolean isSyncGenThumbnail) {
        // Browsing while holding the lock means a thumbnail callback for this ticket waits until
        // the result has been stored.
        synchronized (mPendingResults) {
            CLDLBrowseResult result = mDeviceKernel.browse(id, startIndex, requestCount, ticket, mediaPath, mediaType,
                    isSyncGenThumbnail);
            // A result is kept only when callbacks remain and there is a ticket to match them
            // against; a repeated ticket replaces the earlier entry.
            if (result.remainingCallbackCount > 0 && ticket != null) {
                mPendingResults.put(ticket, result);
            }
            return result.safeToJSON(result.errCode);
        }
    }

    public String createObject(String id, String mediaIds, String ticket) {
        CLDLBrowseResult result;
        try {
            // mediaIds must be JSON array text. A parse failure becomes an INVALID_ARGUMENT result
            // that carries the caller's ticket.
            result = mDeviceKernel.createObject(id, new JSONArray(mediaIds), ticket);
        } catch (JSONException e) {
            result = invalidArgument(ticket);
        }
        return result.safeToJSON(result.errCode);
    }

    public String destroyObject(String id, String mediaIds, String ticket) {
        CLDLBrowseResult result;
        try {
            result = mDeviceKernel.destroyObject(id, new JSONArray(mediaIds), ticket);
        } catch (JSONException e) {
            result = invalidArgument(ticket);
        }
        return result.safeToJSON(result.errCode);
    }

    public String updateObject(String id, String newName, String ticket) {
        CLDLBrowseResult result = mDeviceKernel.updateObject(id, newName, ticket);
        return result.safeToJSON(result.errCode);
    }

    public String search(String id, String searchCriteria, String startIndex, String requestCount, String ticket) {
        CLDLBrowseResult result = mDeviceKernel.search(id, searchCriteria, startIndex, requestCount, ticket);
        return result.safeToJSON(result.errCode);
    }

    /**
     * The error result carries only errCode and ticket, with no objects.
     */
    private static CLDLBrowseResult invalidArgument(String ticket) {
        CLDLBrowseResult result = new CLDLBrowseResult();
        result.errCode = "INVALID_ARGUMENT";
        result.ticket = ticket;
        return result;
    }

    /**
     * One media item by its object id, with thumbnail; absPath and mime are passed back as the
     * result's mediaPath and mediaType.
     */
    public CLDLBrowseResult getMediaItem(String objectId, String absPath, String mime) {
        // Calls the kernel directly with no ticket and synchronous thumbnail generation, so the
        // result never enters the pending map.
        return mDeviceKernel.browse(objectId, 0, 1, null, absPath, mime, true);
    }

    public void uninitDevice(Context context) {
        ThumbnailCacheService.uninit();
        MVPContentObserver.getInstance().uninit();
        // After clearing, any late thumbnail callback finds no entry and returns without calling
        // the page.
        synchronized (mPendingResults) {
            mPendingResults.clear();
        }
    }

    @Override
    public void onThumbnailDone(String ticket, Bucket bucket) {
        String json;
        synchronized (mPendingResults) {
            CLDLBrowseResult pending = mPendingResults.get(ticket);
            if (pending == null) {
                return;
            }
            // The update copies path, type, caller and total matches from the pending result, but
            // it carries only the objects that just received art.
            CLDLBrowseResult update = new CLDLBrowseResult();
            update.errCode = "BROWSE_OK";
            update.ticket = ticket;
            update.mediaPath = pending.mediaPath;
            update.mediaType = pending.mediaType;
            update.callerId = pending.callerId;
            update.bThumbnailUpdate = true;
            // Decrements the pending count and sends the new value. Example: a browse left with 3
            // sends 2, then 1, then 0, and the entry is removed at 0.
            update.remainingCallbackCount = --pending.remainingCallbackCount;
            update.setTotalMatches(pending.getTotalMatches());
            for (int i = 0; i < pending.size(); i++) {
                CLDLObject object = pending.get(i);
                CLDLMetadata md = object.getMetadata();
                // Matches objects whose art is still null and whose file path equals the bucket's.
                // Setting the art here keeps a later callback from adding the same object again.
                if (md != null && md.getAlbumArtURI() == null && bucket.mediaAbsFilepath != null
                        && bucket.mediaAbsFilepath.equals(md.getMediaAbsFilePath())) {
                    md.setAlbumArtURI(bucket.albumArtURI);
                    update.add(object);
                }
            }
            if (pending.remainingCallbackCount <= 0) {
                mPendingResults.remove(ticket);
            }
            json = update.safeToJSON(update.errCode);
        }
        // The script call is made after the lock is released, so browses and other callbacks are
        // not held up while the page runs it.
        mHufJS.CallJSFunction(JS_BROWSE_CALLBACK, new String[] { json });
    }
}
