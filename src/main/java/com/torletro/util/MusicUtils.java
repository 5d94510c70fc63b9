/*
 * Looks up album artwork URIs and genre names for audio tracks through the external media content
 * provider. getArtwork builds a candidate artwork URI, per album when an album id is given and per
 * track otherwise. It confirms that the URI exists by opening and then closing a read-only
 * descriptor, and returns null when nothing opens. getGenre queries the genres of one track and
 * takes the name from the first row. Both are static helpers that need only a ContentResolver and
 * keep no state.
 */
package com.torletro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MusicUtils {
    private static final String TAG = MusicUtils.class.getSimpleName();
    private static final String EXTERNAL_MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");

    public static Uri getArtwork(ContentResolver resolver, long mediaId, long albumId) {
        Uri uri = null;
        // Only when both ids are negative is the call rejected, e.g. mediaId=-1 and albumId=-1
        // returns null without touching the resolver; a non-negative albumId always wins over
        // mediaId.
        if (albumId < 0 && mediaId < 0) {
            Logger.error(TAG, "Illegal Argument: mediaId=" + mediaId +
                    " albumId=" + albumId);
            return uri;
        }

        ParcelFileDescriptor pfd = null;
        try {
            if (albumId < 0) {
                // With no album id the per-track path is used, e.g. mediaId 42 gives the external
                // audio media URI followed by "/42/albumart".
                uri = Uri.parse(EXTERNAL_MEDIA_URI + "/" + mediaId + "/albumart");
                pfd = resolver.openFileDescriptor(uri, "r");
            } else {
                uri = ContentUris.withAppendedId(ARTWORK_URI, albumId);
                pfd = resolver.openFileDescriptor(uri, "r");
            }
            // No artwork available for this uri
            if (pfd == null) {
                uri = null;
            }
        } catch (FileNotFoundException ex) {
            // A missing file means the track or album has no artwork; only FileNotFoundException
            // is caught, so other exceptions from the resolver reach the caller.
            uri = null;
        } finally {
            // Close the file descriptor so it is not leaked.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return uri;
    }

    /**
     * Returns the NAME of the first genre row found for the track with id musicId. Returns an
     * empty string when the query gives no cursor, and null when the cursor has no rows.
     */
    public static String getGenre(ContentResolver resolver, long musicId) {
        String[] projection = new String[] { MediaStore.Audio.Genres.NAME };
        // The id is narrowed to int for this call, so only ids within int range address the
        // intended track.
        Uri audioGeners = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) musicId);
        Cursor c = resolver.query(audioGeners, projection, null,null,null);
        if (c == null) {
            Logger.debug(TAG, "getGenre: Cursor is null");
            return "";
        }

        String str = null;
        if (c.getCount() > 0 && c.getColumnCount() > 0) {
            // The loop stops after its first pass, so only the first genre row is read even when a
            // track has several.
            while (c.moveToNext()) {
                str = c.getString(0);
                break;
            }
        }
        c.close();
        Logger.debug(TAG, "getGenre: str=" + str);
        return str;
    }
}
