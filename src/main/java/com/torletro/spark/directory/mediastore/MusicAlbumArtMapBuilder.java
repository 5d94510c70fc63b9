/*
 * Keeps one process-wide map from album id to artwork URI string, covering every album in
 * MediaStore. All instances share the static map, its dirty flag and sLock. The first construction
 * registers an observer on audio albums, and any change it reports marks the map dirty and drops
 * it. The next build then queries every album again and asks MusicUtils for each album's artwork.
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

public class MusicAlbumArtMapBuilder extends AbsThumbnailMapBuilder {
    private static HashMap<Long, String> sAlbumArtMap = null;
    private static Object sLock = new Object();
    /**
     * Starts dirty, so the first build always queries MediaStore.
     */
    private static boolean sIsDirty = true;
    private static boolean sIsRegisteredContentObserver = false;
    
    public MusicAlbumArtMapBuilder() {
        super();
        setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        setColMediaIdStr(BaseColumns._ID);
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
        contentObserver.registerAudioAlbumContentObserver(new IOnContentChanged() {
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
            sAlbumArtMap = null;
        }
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        synchronized (sLock) {
            // Use the old AlbumArtMap if it is possible
            if (!sIsDirty) {
                // Every caller receives this same instance, so a change made by one caller is seen
                // by all of them.
                return sAlbumArtMap;
            }
            
            String[] projection = new String[] {
                    mColMediaIdStr,
                    mColThumbnailDataStr
            };
            
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mUri, projection, null, null, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // A failed query, an empty table or a missing column returns null and leaves the map
            // dirty, so the next call tries again.
            if (cursor == null) {
                return null;
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                    return null;
                } else {
                    // The album-art column is only checked for presence; the stored value comes
                    // from MusicUtils instead.
                    int colAlbumId = cursor.getColumnIndex(mColMediaIdStr);
                    int colAlbumArt = cursor.getColumnIndex(mColThumbnailDataStr);
                    if (colAlbumId < 0 || colAlbumArt < 0) {
                        cursor.close();
                        return null;
                    }
                    
                    long albumId;
                    if (sAlbumArtMap == null) {
                        sAlbumArtMap = new HashMap<Long, String>(count);
                    }
                    
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        
                        albumId = cursor.getLong(colAlbumId);
                        
                        // Looks up artwork by album id, with -1 in the song-id position. An album
                        // without artwork maps to an empty string, which keeps "known, no art"
                        // apart from an id that is absent from the map.
                        Uri uri = MusicUtils.getArtwork(mContentResolver, -1L, albumId);
                        if (uri != null) {
                            sAlbumArtMap.put(albumId, uri.toString());
                        } else {
                            sAlbumArtMap.put(albumId, "");
                        }
                    }
                    cursor.close();
                    sIsDirty = false;
                    return sAlbumArtMap;
                }
            }
        }
    }
}
