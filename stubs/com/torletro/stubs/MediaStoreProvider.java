/*
 * Keeps MediaStore-style tables and views in SQLite. target turns each uri into a table and an
 * optional row id, and where and args put that id ahead of the caller's selection and arguments
 * before the SQL runs.
 */
package com.torletro.stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not
 * have. A plain SQLite database (in memory) with the MediaStore tables and columns the app
 * reads: content://media/external/{images,video,audio}/media[/<id>], images/thumbnails,
 * video/thumbnails, audio/albums, audio/artists, audio/genres, audio/playlists, and openFile on
 * a media row, audio/media/<id>/albumart and audio/albumart/<albumId>. Projection, selection,
 * arguments and sort order go to SQLite as they are. Tests and the start run register it and
 * insert rows for files they write; bucket, name, title and size are filled from _data when
 * not given, as MediaStore does. The "scan_file" call (MediaScannerConnection.scanFile) adds the
 * file's row to the table of its MIME type and answers its uri.
 */
public class MediaStoreProvider extends ContentProvider
{
    public static final String AUTHORITY = "media";

    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, description TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id TEXT,"
            + " bucket_display_name TEXT, mini_thumb_magic INTEGER, width INTEGER, height INTEGER";

    private SQLiteOpenHelper mHelper;

    /** The table (or view) of a uri and the row id in it, from the path after the volume. */
    private static final class Target
    {
        String table;
        String id;
        boolean albumArtOfMedia;
    }

    @Override
    public boolean onCreate()
    {
        // The null database name gives an in-memory database, so every row is lost with the
        // provider. The device's media store, by contrast, keeps its rows on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ", orientation INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER,"
                        + " resolution TEXT, artist TEXT, album TEXT, language TEXT, category TEXT, tags TEXT)");
                db.execSQL("CREATE TABLE audio (" + MEDIA_COLUMNS + ", duration INTEGER, artist TEXT,"
                        + " artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, year INTEGER,"
                        + " composer TEXT, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " name TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE VIEW albums AS SELECT a.album_id AS _id, a.album_id AS album_id,"
                        + " a.album AS album, a.artist AS artist, COUNT(*) AS numsongs,"
                        + " COUNT(*) AS number_of_songs, MIN(a.year) AS minyear, MAX(a.year) AS maxyear,"
                        + " MIN(a.year) AS first_year, MAX(a.year) AS last_year, art._data AS album_art"
                        + " FROM audio a LEFT JOIN album_art art ON art.album_id = a.album_id"
                        + " WHERE a.is_music = 1 GROUP BY a.album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio WHERE is_music = 1 GROUP BY artist_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Maps .../<volume>/<kind>/<table>[/<id>[/albumart]] to a table; null for anything else. */
    private static Target target(Uri uri)
    {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3)
            return null;
        String kind = seg.get(1), sub = seg.get(2);
        Target t = new Target();
        if (kind.equals("images") && sub.equals("media"))
            t.table = "images";
        else if (kind.equals("images") && sub.equals("thumbnails"))
            t.table = "thumbnails";
        else if (kind.equals("video") && sub.equals("media"))
            t.table = "video";
        else if (kind.equals("video") && sub.equals("thumbnails"))
            t.table = "videothumbnails";
        else if (kind.equals("audio") && sub.equals("media"))
            t.table = "audio";
        else if (kind.equals("audio") && sub.equals("albums"))
            t.table = "albums";
        else if (kind.equals("audio") && sub.equals("artists"))
            t.table = "artists";
        else if (kind.equals("audio") && sub.equals("genres"))
            t.table = "genres";
        else if (kind.equals("audio") && sub.equals("playlists"))
            t.table = "playlists";
        else if (kind.equals("audio") && sub.equals("albumart"))
            t.table = "album_art";
        else
            return null;
        if (seg.size() > 3)
            t.id = seg.get(3);
        if (seg.size() > 4) {
            if (!t.table.equals("audio") || !seg.get(4).equals("albumart"))
                return null;
            t.albumArtOfMedia = true;
        }
        return t;
    }

    private static String idColumn(Target t)
    {
        return t.table.equals("album_art") ? "album_id" : "_id";
    }

    /** The row condition of the uri before the caller's selection, with its argument first. */
    private static String where(Target t, String selection)
    {
        String idPart = t.id != null ? idColumn(t) + " = ?" : null;
        boolean hasSel = selection != null && selection.trim().length() > 0;
        if (idPart != null && hasSel)
            return idPart + " AND (" + selection + ")";
        if (idPart != null)
            return idPart;
        return hasSel ? selection : null;
    }

    private static String[] args(Target t, String[] selectionArgs)
    {
        List<String> list = new ArrayList<String>();
        if (t.id != null)
            list.add(t.id);
        if (selectionArgs != null)
            list.addAll(Arrays.asList(selectionArgs));
        return list.toArray(new String[list.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Target t = target(uri);
        if (t == null || t.albumArtOfMedia)
            return null;
        StringBuilder sql = new StringBuilder("SELECT ");
        if (projection == null || projection.length == 0) {
            sql.append("*");
        } else {
            for (int i = 0; i < projection.length; i++)
                sql.append(i > 0 ? ", " : "").append(projection[i]);
        }
        sql.append(" FROM ").append(t.table);
        String where = where(t, selection);
        if (where != null)
            sql.append(" WHERE (").append(where).append(")");
        if (sortOrder != null && sortOrder.trim().length() > 0)
            sql.append(" ORDER BY ").append(sortOrder);
        Cursor c = mHelper.getReadableDatabase().rawQuery(sql.toString(), args(t, selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Target t = target(uri);
        if (t == null || t.id != null)
            return null;
        ContentValues v = new ContentValues(values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (t.table.equals("images") || t.table.equals("video") || t.table.equals("audio"))
            fillFromData(db, t.table, v);
        long id = db.insert(t.table, null, v);
        if (id < 0)
            return null;
        if (t.table.equals("album_art"))
            id = v.getAsLong("album_id");
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /** The columns MediaStore derives from the file: bucket, names, size, dates, album and artist ids. */
    private static void fillFromData(SQLiteDatabase db, String table, ContentValues v)
    {
        String data = v.getAsString("_data");
        long now = System.currentTimeMillis();
        if (data != null) {
            File file = new File(data);
            File parent = file.getParentFile();
            String name = file.getName();
            if (!v.containsKey("bucket_id") && parent != null)
                v.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
            if (!v.containsKey("bucket_display_name") && parent != null)
                v.put("bucket_display_name", parent.getName());
            if (!v.containsKey("_display_name"))
                v.put("_display_name", name);
            if (!v.containsKey("title"))
                v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            if (!v.containsKey("_size"))
                v.put("_size", file.length());
        }
        if (!v.containsKey("date_added"))
            v.put("date_added", now / 1000);
        if (!v.containsKey("date_modified"))
            v.put("date_modified", now / 1000);
        if (!v.containsKey("datetaken") && !table.equals("audio"))
            v.put("datetaken", now);
        if (table.equals("audio")) {
            if (!v.containsKey("album_id"))
                v.put("album_id", groupId(db, "album", v.getAsString("album")));
            if (!v.containsKey("artist_id"))
                v.put("artist_id", groupId(db, "artist", v.getAsString("artist")));
        }
    }

    /** The id of the songs that share this album (or artist) name; a new one for a new name. */
    private static long groupId(SQLiteDatabase db, String column, String value)
    {
        String idCol = column + "_id";
        Cursor c = db.rawQuery("SELECT " + idCol + " FROM audio WHERE " + column + " IS ? LIMIT 1",
                new String[] { value });
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + idCol + "), 0) + 1 FROM audio", null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Target t = target(uri);
        if (t == null || t.albumArtOfMedia)
            return 0;
        int n = mHelper.getWritableDatabase().update(t.table, values, where(t, selection), args(t, selectionArgs));
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        Target t = target(uri);
        if (t == null || t.albumArtOfMedia)
            return 0;
        int n = mHelper.getWritableDatabase().delete(t.table, where(t, selection), args(t, selectionArgs));
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri)
    {
        Target t = target(uri);
        if (t == null || t.id == null || t.albumArtOfMedia)
            return null;
        if (!t.table.equals("images") && !t.table.equals("video") && !t.table.equals("audio"))
            return null;
        Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The file of a media row, of a thumbnail row, or the album art of a song or an album. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Target t = target(uri);
        if (t == null || t.id == null)
            throw new FileNotFoundException(uri.toString());
        String sql;
        if (t.albumArtOfMedia)
            sql = "SELECT art._data FROM audio a JOIN album_art art ON art.album_id = a.album_id WHERE a._id = ?";
        else if (t.table.equals("album_art"))
            sql = "SELECT _data FROM album_art WHERE album_id = ?";
        else if (t.table.equals("albums"))
            sql = "SELECT album_art FROM albums WHERE _id = ?";
        else if (t.table.equals("genres") || t.table.equals("artists"))
            throw new FileNotFoundException(uri.toString());
        else
            sql = "SELECT _data FROM " + t.table + " WHERE _id = ?";
        String path = null;
        Cursor c = mHelper.getReadableDatabase().rawQuery(sql, new String[] { t.id });
        try {
            if (c.moveToFirst())
                path = c.getString(0);
        } finally {
            c.close();
        }
        if (path == null || !new File(path).isFile())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public android.os.Bundle call(String method, String arg, android.os.Bundle extras)
    {
        if (!"scan_file".equals(method) || arg == null)
            return null;
        String mime = java.net.URLConnection.guessContentTypeFromName(arg);
        String kind = mime == null ? null : mime.startsWith("image/") ? "images"
                : mime.startsWith("video/") ? "video" : mime.startsWith("audio/") ? "audio" : null;
        android.os.Bundle out = new android.os.Bundle();
        if (kind != null) {
            ContentValues v = new ContentValues();
            v.put("_data", arg);
            v.put("mime_type", mime);
            out.putParcelable(android.content.Intent.EXTRA_STREAM,
                    insert(Uri.parse("content://" + AUTHORITY + "/external/" + kind + "/media"), v));
        }
        return out;
    }
}
