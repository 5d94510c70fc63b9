/*
 * Makes square 96-pixel JPEG thumbnails from image and video files and keeps them in a thumbnails
 * folder under the app cache, named by type and media id. getThumbnailPath makes one at once.
 * Queued requests are handled in order by at most one worker thread at a time, which fills each
 * Bucket through setupAlbumArtUriBySync and then tells the listener. All static state is guarded
 * by sLock, and no path is found before init sets the cache folder.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Micro thumbnails of images (type 3) and videos (type 2), made from the media file and kept as
 * JPEG files in the app's cache folder. Thumbnails asked for a ticket are made on a worker thread;
 * the listener hears of each one made.
 */
public class ThumbnailCacheService {
    private static final String TAG = ThumbnailCacheService.class.getSimpleName();
    private static final int TYPE_VIDEO = 2;
    private static final int MICRO_SIZE = 96;

    /** Hears of each thumbnail made for a ticket. */
    public interface OnThumbnailListener {
        public void onThumbnailDone(String ticket, Bucket bucket);
    }

    private static final Object sLock = new Object();
    private static File sCacheDir = null;
    private static ContentResolver sContentResolver = null;
    private static OnThumbnailListener sListener = null;
    /**
     * Each task is {ticket, bucket}; add and poll keep them first in, first out.
     */
    private static final LinkedList<Object[]> sTasks = new LinkedList<Object[]>();
    private static Thread sWorker = null;

    public static void init(Context context, OnThumbnailListener listener) {
        synchronized (sLock) {
            sCacheDir = new File(context.getCacheDir(), "thumbnails");
            sCacheDir.mkdirs();
            sContentResolver = context.getContentResolver();
            sListener = listener;
        }
    }

    public static void uninit() {
        synchronized (sLock) {
            sTasks.clear();
            sListener = null;
        }
    }

    public static boolean isDeviceIgnoreMediaStoreVideoThumbnails() {
        return false;
    }

    private static File getCacheFile(long id, int type) {
        synchronized (sLock) {
            // Type 2 and id 42 give "2_42.jpg". Before init there is no folder, and the result is
            // null.
            return (sCacheDir == null) ? null : new File(sCacheDir, type + "_" + id + ".jpg");
        }
    }

    /**
     * The cached thumbnail's path, or null when none is cached yet.
     *
     * @throws FileNotFoundException when the media file is missing.
     */
    public static String getThumbnailPathIfHit(long id, String path, int type) throws FileNotFoundException {
        // The source file is checked first, so a missing media file throws even when its thumbnail
        // is still cached.
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        File f = getCacheFile(id, type);
        return (f != null && f.isFile()) ? f.getAbsolutePath() : null;
    }

    /**
     * The cached thumbnail's path, made now when missing; "" when it can't be made.
     */
    public static String getThumbnailPath(ContentResolver cr, long id, String path, int type) {
        File f = getCacheFile(id, type);
        // With no cache folder (before init) or no source path, the result is "" rather than null.
        if (f == null || path == null) {
            return "";
        }
        if (f.isFile()) {
            return f.getAbsolutePath();
        }
        Bitmap bitmap = (type == TYPE_VIDEO) ? decodeVideoFrame(path) : decodeImage(path);
        if (bitmap == null) {
            return "";
        }
        // extractThumbnail scales and center-crops to 96×96, so the stored file is square whatever
        // the source's aspect.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, MICRO_SIZE, MICRO_SIZE);
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
            // A failed write removes the partial file, so a later hit check does not report a
            // truncated thumbnail.
            f.delete();
            return "";
        }
        return f.getAbsolutePath();
    }

    private static Bitmap decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the bounds, so sizing the sample needs no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The size doubles while both sides stay at least 96 after halving. A 1000×800 image stops
        // at 8 (125×100), since 16 would give 62×50. Failed bounds leave the size at 1.
        while (options.outWidth / (sampleSize * 2) >= MICRO_SIZE && options.outHeight / (sampleSize * 2) >= MICRO_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap decodeVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime with no time returns a representative frame. A RuntimeException from
            // the source or the fetch yields null, and release runs either way.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }

    public static void deleteThumbnail(ContentResolver cr, long id, int type) {
        File f = getCacheFile(id, type);
        if (f != null) {
            f.delete();
        }
    }

    /**
     * Makes the bucket's art on the worker thread, then tells the listener with the ticket.
     */
    public static void addGetThumbnailTask(String ticket, Bucket bucket) {
        synchronized (sLock) {
            sTasks.add(new Object[] { ticket, bucket });
            // A worker starts only when none is running. The worker clears sWorker under this same
            // lock when it finds the queue empty, so each added task is either taken by the
            // running worker or starts a new one.
            if (sWorker == null) {
                sWorker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runTasks();
                    }
                }, TAG);
                sWorker.start();
            }
        }
    }

    private static void runTasks() {
        while (true) {
            Object[] task;
            ContentResolver cr;
            synchronized (sLock) {
                // An empty queue ends the worker. Because uninit clears the queue, the worker
                // stops after its current task.
                task = sTasks.poll();
                if (task == null) {
                    sWorker = null;
                    return;
                }
                cr = sContentResolver;
            }
            Bucket bucket = (Bucket) task[1];
            // This runs outside the lock, so new tasks can be queued while a thumbnail is being
            // made.
            bucket.setupAlbumArtUriBySync(cr);
            OnThumbnailListener listener;
            synchronized (sLock) {
                // The listener is read for each task, so after uninit the remaining results reach
                // no listener.
                listener = sListener;
            }
            if (listener != null) {
                listener.onThumbnailDone((String) task[0], bucket);
            }
        }
    }
}
