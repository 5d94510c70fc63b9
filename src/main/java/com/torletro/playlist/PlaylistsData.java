/*
 * Opens the playlists database through SQLiteOpenHelper, which calls onCreate the first time the
 * file is opened to create both tables.
 */
package com.torletro.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's playlists database: playlists per media type (category) and their entries.
 */
public class PlaylistsData extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "playlists.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file, and calls
     * onUpgrade when the stored version is lower.
     */
    private static final int DATABASE_VERSION = 1;

    public PlaylistsData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per playlist; category holds the media type, and the dates are stored as
        // integers.
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, category INTEGER, "
                + "date_added INTEGER, date_modified INTEGER)");
        // Links playlists to items: playlist_id refers to a playlists row, and play_order gives
        // each entry's position; no foreign key constraint is declared.
        db.execSQL("CREATE TABLE media_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_id INTEGER, item_id INTEGER, type INTEGER, play_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
