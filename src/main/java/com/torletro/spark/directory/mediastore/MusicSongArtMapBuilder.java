/*
 * Keeps one process-wide map from song id to artwork URI string, covering every audio item in
 * MediaStore. All instances share the static map, its dirty flag and sLock. The first construction
 * registers an observer on audio media, and any change it reports marks the map dirty and drops
 * it. The next build then queries every song id again and asks MusicUtils for each song's artwork.
 * Until the next change, every builder returns the same map instance.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.torletro.spark.cache.IOnContentChanged;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.util.MusicUtils;

import java.util.HashMap;

public class MusicSongArtMapBuilder extends AbsThumbnailMapBuilder {
    private static HashMap<Long, String> sSongArtMap = null;
    private static Object sLock = new Object();
    /**
     * Starts dirty, so the first build always queries MediaStore.
     */
    private static boolean sIsDirty = true;
    private static boolean sIsRegisteredContentObserver = false;
    
    public MusicSongArtMapBuilder() {
        super();
        setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        setColMediaIdStr(BaseColumns._ID);
        // The album-art column name is stored, but the build projection below reads only the id
        // column.
        setColThumbnailDataStr(MediaStore.Audio.AlbumColumns.ALBUM_ART);
        
        // Register ContentObserver if it is necessary
        synchronized (sLock) {
            if (!sIsRegisteredContentObserver) {
                registerContentObserver();
            }
        }
    }
    
    protected static void registerContentObserver() {
        MVPContentObserver contentObserver = MVPContentObserver.getInstance();
        contentObserver.registerAudioContentObserver(new IOnContentChanged() {
            @Override
            public void onChange(boolean selfChange) {
                markDirty();
            }
        });
        sIsRegisteredContentObserver = true;
    }

    /**
     * The map is dropped rather than cleared, so a rebuild fills a new map instead of changing one
     * that earlier callers still hold.
     */
    protected static void markDirty() {
        synchronized (sLock) {
            sIsDirty = true;
            sSongArtMap = null;
        }
    }
    
    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        synchronized (sLock) {
            // Use the old SongArtMap if it is possible
            if (!sIsDirty) {
                // Every caller receives this same instance, so a change made by one caller is seen
                // by all of them.
                return sSongArtMap;
            }
        
            String[] projection = new String[] {
                    mColMediaIdStr
            };
            
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mUri, projection, null, null, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // A failed query, an empty table or a missing id column returns null and leaves the
            // map dirty, so the next call tries again.
            if (cursor == null) {
                return null;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    return null;
                } else {
                    int colMediaID = cursor.getColumnIndex(mColMediaIdStr);
                    if (colMediaID < 0) {
                        cursor.close();
                        return null;
                    }
                    
                    if (sSongArtMap == null) {
                        sSongArtMap = new HashMap<Long, String>(count);
                    }

                    long mediaID = 0;
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        mediaID = cursor.getLong(colMediaID);
                        
                        Uri uri;
                        // Looks up artwork by song id, with -1 in the album-id position. A song
                        // without artwork maps to an empty string rather than being left out of
                        // the map.
                        uri = MusicUtils.getArtwork(mContentResolver, mediaID, -1L);
                        
                        if (uri != null) {
                            sSongArtMap.put(mediaID, uri.toString());
                        } else {
                            sSongArtMap.put(mediaID, "");
                        }
                    }
                    cursor.close();
                    sIsDirty = false;
                    return sSongArtMap;
                }
            }
        }
    }
}
