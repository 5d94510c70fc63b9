/*
 * Serves media-store songs as browsable items. The constructor registers sub-handlers for all
 * songs, album groups, artist groups and playlists. Each sub-handler turns a browse request into
 * either the inherited group helpers or resultQuery. resultQuery queries the music URI with a
 * fixed projection and keeps only the requested window of rows. For each row it builds metadata
 * and genre, and takes the art from a per-song map or else from a per-album map. The album-art
 * overrides give the base class the albums table, its id and art columns, and a row filter.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.util.MiscUtils;
import com.torletro.util.MusicUtils;

import java.util.HashMap;

/**
 * Handler for the songs in the media store: all songs ("localmedia_one"), songs by album
 * ("localmedia_album") and by artist ("localmedia_artist"), and music playlists.
 */
public class CLDLMediaStoreMusicHandler extends CLDLAbsMediaStoreMVPHandler {
    private static final String TAG = CLDLMediaStoreMusicHandler.class.getSimpleName();

    /**
     * resultQuery reads "_id" and "album_id" by index through getColumnIndexOrThrow, so removing
     * either column makes every song query throw.
     */
    private static final String[] sItemProjection = { "_id", "title", "artist", "artist_id", "album", "album_id",
            "_data", "_size", "mime_type", "duration", "date_added", "date_modified" };

    public CLDLMediaStoreMusicHandler(Context context, String id, String musicRootContainerName,
            String musicAllContainerName, String musicAlbumContainerName, String musicArtistContainerName,
            String musicPlaylistContainerName) {
        // The superclass gets only the root, all-songs and album names; the artist and playlist
        // names reach only their own sub-handlers.
        super(context, id, musicRootContainerName, musicAllContainerName, musicAlbumContainerName);
        addSubHandler("localmedia_one", new AllSongs(musicAllContainerName));
        addSubHandler("localmedia_album", new SongGroups("album_id", "album", musicAlbumContainerName));
        addSubHandler("localmedia_artist", new SongGroups("artist_id", "artist", musicArtistContainerName));
        addSubHandler("playlist", new PlaylistHandler(context, "playlist", musicPlaylistContainerName, this,
                MEDIA_TYPE_MUSIC));
    }

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI_MUSIC;
    }

    @Override
    public String getUrlPrefix() {
        return URL_PREFIX_MUSIC;
    }

    @Override
    protected String getMediaItemUPnPClass() {
        return CLASS_MUSIC_TRACK;
    }

    @Override
    protected Uri getAlbumArtQueryUri() {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getAlbumArtQueryProjection() {
        return new String[] { getAlbumArtQueryAlbumId(), getAlbumArtQueryData() };
    }

    @Override
    protected String getAlbumArtQuerySelection() {
        // Returns only album rows whose ALBUM_ART value is a non-empty string.
        return "length(" + MediaStore.Audio.Albums.ALBUM_ART + ")>0";
    }

    @Override
    protected String getAlbumArtQueryAlbumId() {
        return MediaStore.Audio.Albums._ID;
    }

    @Override
    protected String getAlbumArtQueryData() {
        return MediaStore.Audio.Albums.ALBUM_ART;
    }

    /**
     * albumArtData when it names a file, else the album's artwork URI ("" when it has none).
     */
    @Override
    protected String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result, long albumId, String albumArtData) {
        // An existing file path is returned unchanged. Otherwise a temporary Bucket built around
        // the album id resolves the artwork URI synchronously through the content resolver.
        if (MiscUtils.isFileExist(albumArtData)) {
            return albumArtData;
        }
        Bucket b = new Bucket(0, null, MEDIA_TYPE_MUSIC, albumId, null);
        b.setupAlbumArtUriBySync(mContentResolver);
        return b.albumArtURI;
    }

    @Override
    protected void resultQuery(String selection, String[] selectionArgs, String sortOrder, CLDLBrowseArgument arg,
            CLDLBrowseResult result) {
        Cursor c = null;
        try {
            // An IllegalStateException is logged and then handled like a null cursor, giving zero
            // total matches.
            c = mContentResolver.query(getQueryUri(), sItemProjection, selection, selectionArgs, sortOrder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (c == null) {
            result.setTotalMatches(0);
            return;
        }
        int num = c.getCount();
        long start = arg.startIndex;
        // The window ends at start plus returnCount and is cut back to the row count when it runs
        // past it or goes negative. Example: with 50 rows, start 40 and returnCount 20, end is 60,
        // cut to 50, so rows 40 to 49 are returned.
        long end = start + arg.returnCount;
        if (end > num || end < 0) {
            end = num;
        }
        // start equal to num passes this check, so the result holds no items but still reports the
        // full count.
        if (num == 0 || start < 0 || start > num) {
            c.close();
            result.setTotalMatches(0);
            return;
        }

        int colId = c.getColumnIndexOrThrow("_id");
        int colAlbumId = c.getColumnIndexOrThrow("album_id");
        MetadataConfigurer metaConfigurer = new MetadataConfigurer(c);
        // Both art maps are built once per query, not once per row; either may come back null, and
        // the loop checks for that.
        HashMap<Long, String> songArtMap = new MusicSongArtMapBuilder().setContentResolver(mContentResolver).build();
        HashMap<Long, String> albumArtMap = new MusicAlbumArtMapBuilder().setContentResolver(mContentResolver).build();

        for (int i = (int) start; i < end; i++) {
            c.moveToPosition(i);
            long id = c.getLong(colId);
            long albumId = c.getLong(colAlbumId);
            CLDLMetadata md = metaConfigurer.configureMetadata(c);
            // Each song costs one more resolver lookup for its genre.
            md.setGenre(MusicUtils.getGenre(mContentResolver, id));
            String art = (songArtMap != null) ? songArtMap.get(id) : null;
            // Song art wins. A missing or empty entry falls back to the album map keyed by
            // album_id, and with neither the art is set to "".
            if ((art == null || art.length() == 0) && albumArtMap != null) {
                art = albumArtMap.get(albumId);
            }
            md.setAlbumArtURI(art != null ? art : "");
            result.add(new CLDLItem(String.valueOf(id), null, md));
        }
        // Total matches is the whole cursor count, not the window size, so callers can page
        // through the rest.
        result.setTotalMatches(num);
        c.close();
    }

    /**
     * All songs by title; an id picks one song.
     */
    protected class AllSongs extends LocalMediaSubHandler {
        public AllSongs(String name) {
            super("localmedia_one", name);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            // With no id, every song is listed sorted case-insensitively by title, with the exact
            // title breaking ties; with an id, only the row with that _id is selected.
            if (arg.id == null || arg.id.length() == 0) {
                resultQuery(null, null, "upper(title),title", arg, result);
            } else {
                resultQuery("_id = ?", new String[] { arg.id }, null, arg, result);
            }
        }
    }

    /**
     * Songs grouped by a column (album or artist): the groups, with the art of their first album,
     * or the songs of one group.
     */
    protected class SongGroups extends LocalMediaSubHandler {
        /**
         * The column that identifies a group: album_id or artist_id.
         */
        private final String mIdCol;
        /**
         * The column shown as the group's name.
         */
        private final String mNameCol;

        public SongGroups(String idCol, String nameCol, String name) {
            super(name);
            mIdCol = idCol;
            mNameCol = nameCol;
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            if (arg.id == null || arg.id.length() == 0) {
                // "_id" is the album id here, so that each group's art is its first album's.
                String[] projection = { "album_id AS _id", mIdCol, mNameCol, "_data", "date_added", "date_modified" };
                BucketFactory factory = new BucketFactory(mIdCol, mNameCol, MEDIA_TYPE_MUSIC);
                // The sort is the name ignoring case, then the id column, so rows of groups that
                // share a name stay together by group, then the song title.
                browseRoot(projection, null, null, "upper(" + mNameCol + ")," + mIdCol + ",upper(title)", arg, result,
                        mIdCol, mNameCol, factory, null);
            } else {
                // Given a group id, lists that group's songs by the id column, sorted by title.
                browseContainer(mIdCol, "upper(title),title", arg, result);
            }
        }
    }
}
