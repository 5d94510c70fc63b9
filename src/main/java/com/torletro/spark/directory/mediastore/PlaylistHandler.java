/*
 * Provides browse, create, delete, rename and search over a local playlist database for one media
 * category, held in mMediaType. Playlists are rows of "playlists", and their entries are rows of
 * "media_playlists_map" that point at media ids which mParentHandler resolves into full items.
 * Every public method opens its own PlaylistsData helper and closes it before returning. All
 * public methods except search hold the static sDBLock while they work. An empty arg.id addresses
 * the root, which is the list of playlists, and any other id addresses one playlist's entries.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torletro.playlist.PlaylistsData;
import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaylistHandler extends CLDLAbsBrowseHandler {

	private static final String TAG = PlaylistHandler.class.getSimpleName();

	/**
	 * Static, so every instance shares it and database work from any of them runs one call at a
	 * time; search does not take it.
	 */
	private static Object sDBLock = new Object();

	private Context mContext = null;
	private static String[] FROM = { "_id", "name", "date_added", "date_modified" };

	/**
	 * Of these columns only _id and item_id are read back; getChildCount only counts the rows.
	 */
	private static String[] FROM_MAP = { "_id", "playlist_id", "item_id", "type" };

	private static String ORDER_BY = "date_added DESC";
	/**
	 * Written as "category" of new playlists and "type" of new entries; browse and search list
	 * only playlists whose category equals it.
	 */
	private int mMediaType = 0;
	/**
	 * Resolves media ids to items (resultQuery) and reports which media ids still exist
	 * (getExistingMediaList).
	 */
	private CLDLAbsMediaStoreMVPHandler mParentHandler = null;

	public PlaylistHandler(Context context, String id, String title, CLDLAbsMediaStoreMVPHandler parentHandler,
			int mediaType) {
		super(id, title);
		this.mContext = context;
		this.mParentHandler = parentHandler;
		this.mMediaType = mediaType;
	}

	/**
	 * Loads every entry row of the playlist just to count them, then closes the cursor; it is
	 * called once per listed playlist on the shared db.
	 */
	private int getChildCount(String id, SQLiteDatabase db) {

		String selection = "playlist_id = ?";
		String[] selectionArgs = { id };

		Cursor c = db.query("media_playlists_map", FROM_MAP, selection, selectionArgs, null, null, null);
		Log.d(TAG, "getChildCount=" + c.getCount());
		int count = c.getCount();
		c.close();
		return count;
	}

	@Override
	public void browse(final CLDLBrowseArgument arg, CLDLBrowseResult result) {
		synchronized (sDBLock) {
			PlaylistsData playlistsData = new PlaylistsData(mContext);
			Log.d(TAG, "Playlist browse " + arg.fullId);
			SQLiteDatabase db = playlistsData.getReadableDatabase();
			Cursor c;

			// Root request: list this category's playlists, newest date_added first.
			if (arg.id == null || arg.id.length() == 0) {
				String selection = "category =?";
				String[] selectionArgs = { String.valueOf(mMediaType) };

				c = db.query("playlists", FROM, selection, selectionArgs, null, null, ORDER_BY);

				if (c == null) {
					playlistsData.close();
					result.setTotalMatches(0);
					return;
				}

				int colIdx;

				colIdx = c.getColumnIndexOrThrow("_id");
				int iId = colIdx;

				colIdx = c.getColumnIndexOrThrow("name");
				int iName = colIdx;

				colIdx = c.getColumnIndex("date_added");
				int iAddedDate = colIdx;

				colIdx = c.getColumnIndex("date_modified");
				int iModifiedDate = colIdx;

				// Paging: end is clamped to matches, also when start+returnCount overflows to
				// negative; e.g. matches 5, start 3, returnCount 10 gives end 13, then 5, so rows
				// 3 and 4. A start outside 0..matches-1 adds nothing and leaves total matches
				// unset.
				int matches = c.getCount();
				long start = arg.startIndex;
				long end = start + arg.returnCount;
				if (end > matches || end < 0) {
					end = matches;
				}

				if (start >= 0 && start < matches) {
					for (int i = (int) start; i < end; i++) {
						c.moveToPosition(i);

						String id = String.valueOf(c.getInt(iId));
						String name = c.getString(iName);
						int childCount = getChildCount(id, db);
						Long addedDate = 0L, modifiedDate = 0L;
						String stringModifiedDate = "0";

						//get added date in seconds
						if (iAddedDate != -1) {
							addedDate = c.getLong(iAddedDate);
							modifiedDate = addedDate * 1000;
						} else {
							Log.e(TAG, "colAddedDate == -1");
						}

						//get modified date
						if (iModifiedDate != -1) {
							stringModifiedDate = c.getString(iModifiedDate);
						} else {
							Log.e(TAG, "colModifiedDate == -1");
						}

						CLDLMetadata metadata = new CLDLMetadata();
						metadata.setTitle(name);
						metadata.setItemClass("object.container");

						metadata.setAddedDate(addedDate.toString());
						metadata.setModifiedDate(stringModifiedDate);
						metadata.setTakenDate(modifiedDate.toString());//milliseconds

						// Cover art and orientation come from the playlist's first entry; an empty
						// playlist gives an empty URI and orientation "0".
						ThumbnailInfo thumbnail = getThumbnail(id, arg, db);
						metadata.setAlbumArtURI((thumbnail != null && thumbnail.URI != null) ? thumbnail.URI : "");
						CLDLMetadata.Res res = new CLDLMetadata.Res();
						res.setTagValue("orientation",
								(thumbnail != null && thumbnail.orientation != null) ? String.valueOf(thumbnail.orientation)
										: "0");
						metadata.addRes(res);

						// The item id is the bare playlist row id, unlike search, which prefixes
						// it with arg.fullId.
						CLDLItem item = new CLDLItem(id, arg.id, metadata);
						item.setChildCount(childCount);
						result.add(item);
					}
					result.setTotalMatches(matches);
				}

			} else {
				
				// Pruning runs before the query so the row count and paging skip media that no
				// longer exists.
				clearNonExistingItems(db, arg);

				String selection = "playlist_id = ?";
				String[] selectionArgs = { arg.id };

				c = db.query("media_playlists_map", FROM_MAP, selection, selectionArgs, null, null, null);

				if (c == null) {
					playlistsData.close();
					result.setTotalMatches(0);
					return;
				}

				// _id is the entry's own row id; item_id is the media id it points to.
				int iId = c.getColumnIndexOrThrow("_id");
				int iItemId = c.getColumnIndexOrThrow("item_id");

				int matches = c.getCount();
				long start = arg.startIndex;
				long end = start + arg.returnCount;
				if (end > matches || end < 0) {
					end = matches;
				}

				if (start >= 0 && start < matches) {
					int queryCount = 0;

					for (int i = (int) start; i < end; i++) {
						c.moveToPosition(i);

						int id = c.getInt(iId);
						String refId = String.valueOf(c.getInt(iItemId));

						// Each entry is resolved through the parent handler; unresolved ones are
						// skipped, so a page can hold fewer items than rows.
						CLDLBrowseResult queryResult = new CLDLBrowseResult();
						getMediaItem(refId, arg, queryResult);
						if (queryResult.size() > 0) {
							CLDLObject item = queryResult.get(0);
							// The media id is replaced by the entry row id, the id that
							// destroyObject matches against _id to remove this entry.
							item.setId(String.valueOf(id));
							result.add(item);
							queryCount++;
						}

					}

					// Total matches is 0 only when the first page resolves nothing; otherwise it
					// is the raw row count, unresolved rows included.
					if (start == 0 && queryCount == 0) //check if all matched items are invalid
						result.setTotalMatches(0);
					else
						result.setTotalMatches(matches);
					result.appendObjectIdPrefix(arg.id);
				}
			}

			c.close();
			playlistsData.close();
		}
	}

	@Override
	public void createObject(CLDLBrowseArgument arg, JSONArray jsonArray, CLDLBrowseResult result) {
		synchronized (sDBLock) {
			PlaylistsData playlistsData = new PlaylistsData(mContext);
			Log.d(TAG, "Playlist createObject " + arg.fullId);
			SQLiteDatabase db = playlistsData.getWritableDatabase();
			int idx;
			long id;
			try {
				// The first JSON element is the new name; the returned id is arg.fullId, "_" and
				// the new row id, e.g. fullId "a" and row 7 give "a_7".
				if (arg.id == null || arg.id.length() == 0) { // create new playlist
					idx = 0;
					String playlistName;

					playlistName = jsonArray.getString(idx);

					ContentValues args = new ContentValues();
					args.put("name", playlistName);
					args.put("category", mMediaType);
					args.put("date_added", (System.currentTimeMillis() / 1000L));

					id = db.insertOrThrow("playlists", null, args);
					String playlistId = arg.fullId + "_" + String.valueOf(id);
					CLDLItem item = new CLDLItem(playlistId, arg.id, null);
					result.add(item);

				} else { // add item into existing playlist
					for (idx = 0; idx < jsonArray.length(); idx++) {
						String itemId = jsonArray.getString(idx);
						// Only the text after the last underscore is used as the numeric id, e.g.
						// "a_b_42" gives "42".
						String id_current = itemId.substring(itemId.lastIndexOf("_") + 1);

						// An id containing "playlist" names an entry row of some playlist, so it
						// is translated to that entry's media id; entries not found are skipped.
						if (itemId.indexOf("playlist") != -1) {
							itemId = getReferencedMediaId(db, id_current);
							if (itemId.equals("")) {
								continue;
							}
						} else {
							itemId = id_current;
						}

						ContentValues args = new ContentValues();
						args.put("item_id", itemId);
						args.put("playlist_id", arg.id);
						args.put("type", mMediaType);
						// The maximum is queried again for every insert, so items added in one
						// call get increasing play_order values.
						args.put("play_order", getMaxOrder(db, arg.id) + 1);

						id = db.insertOrThrow("media_playlists_map", null, args);
						String playlistId = arg.fullId + "_" + String.valueOf(id);
						CLDLItem item = new CLDLItem(playlistId, arg.id, null);
						result.add(item);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLiteException e) {
				Log.e(TAG, "SQLiteException in createObject", e);
			} finally {
				playlistsData.close();
			}
		}
	}

	/**
	 * The MAX aggregate yields a single row whose MAX(play_order) column gives the highest order
	 * stored for the playlist; order stays 0 when the cursor is null or has no rows.
	 */
	private int getMaxOrder(SQLiteDatabase db, String playlist_id) {
		String[] FROM_MAP_MAX = { "_id", "playlist_id", "MAX(play_order)", };

		String selection = "playlist_id = ?";
		String[] selectionArgs = { playlist_id };

		Cursor c = db.query("media_playlists_map", FROM_MAP_MAX, selection, selectionArgs, null, null, null);
		int order = 0;

		if (c == null || c.getCount() == 0) {
		} else {
			int iOrder = c.getColumnIndexOrThrow("MAX(play_order)");
			c.moveToFirst();
			order = c.getInt(iOrder);
			c.close();
		}

		return order;
	}

	/**
	 * Copies the argument with paging 0/1 so the parent returns at most one item, the media whose
	 * _id equals itemId.
	 */
	private void getMediaItem(String itemId, CLDLBrowseArgument arg, CLDLBrowseResult queryResult) {
		String selection = "_id = ?";
		String[] selectionArgs = { itemId };

		CLDLBrowseArgument itemArg = new CLDLBrowseArgument(arg);
		itemArg.startIndex = 0;
		itemArg.returnCount = 1;

		mParentHandler.resultQuery(selection, selectionArgs, null, itemArg, queryResult);

	}

	@Override
	public void destroyObject(CLDLBrowseArgument arg, JSONArray jsonArray, CLDLBrowseResult result) {
		synchronized (sDBLock) {
			PlaylistsData playlistsData = new PlaylistsData(mContext);
			Log.d(TAG, "Playlist destroyObject " + arg.fullId);

			SQLiteDatabase db = playlistsData.getWritableDatabase();

			try {
				StringBuilder where = new StringBuilder();
				List<String> whereArgs = new ArrayList<String>();
				int idx;
				// Inside a playlist, the JSON ids are entry row ids; e.g. ["x_3","x_5"] gives
				// "playlist_id = ? AND _id IN (?,?)" with args [arg.id, "3", "5"].
				if (arg.id != null && arg.id.length() != 0) { // remove items from playlist
					where.append("playlist_id = ?");
					whereArgs.add(arg.id);
					where.append(" AND _id IN (");

					for (idx = 0; idx < jsonArray.length(); idx++) {
						String itemId = jsonArray.getString(idx);
						itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
						where.append("?");
						whereArgs.add(itemId);
						if (idx < jsonArray.length() - 1) {
							where.append(",");
						}
					}
					where.append(")");
					db.delete("media_playlists_map", where.toString(), whereArgs.toArray(new String[0]));

				} else { // remove playlist and its content
					where.append("_id").append(" IN (");

					for (idx = 0; idx < jsonArray.length(); idx++) {
						String itemId = jsonArray.getString(idx);
						itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
						where.append("?");
						whereArgs.add(itemId);
						if (idx < jsonArray.length() - 1) {
							where.append(",");
						}
					}
					where.append(")");

					String whereStr = where.toString();
					String[] whereArgsArray = whereArgs.toArray(new String[0]);
					db.delete("playlists", whereStr, whereArgsArray);

					// Renaming the column makes the same clause and args also delete the entries
					// of the removed playlists.
					whereStr = whereStr.replace("_id", "playlist_id");
					db.delete("media_playlists_map", whereStr, whereArgsArray);

					// Only the first requested id is echoed back, however many playlists were
					// removed.
					CLDLItem item = new CLDLItem(jsonArray.getString(0), arg.id, null);
					result.add(item);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				playlistsData.close();
			}
		}
	}

	@Override
	public void updateObject(CLDLBrowseArgument arg, String value, CLDLBrowseResult result) {
		synchronized (sDBLock) {
			PlaylistsData playlistsData = new PlaylistsData(mContext);
			Log.d(TAG, "Playlist updateObject " + arg.fullId);

			SQLiteDatabase db = playlistsData.getWritableDatabase();

			try {
				// At the root there is no playlist to rename; the finally block still closes the
				// helper.
				if (arg.id == null || arg.id.length() == 0) {
					return;
				}
				ContentValues args = new ContentValues();
				args.put("name", value);
				String[] whereArgs = { arg.id };
				// Only the name changes; date_modified is not touched here.
				db.update("playlists", args, "_id= ?", whereArgs);
				CLDLItem item = new CLDLItem(arg.id, null, null);
				result.add(item);

			} finally {
				playlistsData.close();
			}
		}
	}

	@Override
	public void search(CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result) {
		PlaylistsData playlistsData = new PlaylistsData(mContext);
		Log.d(TAG, "Playlist search " + arg.fullId);
		SQLiteDatabase db = playlistsData.getWritableDatabase();

		try {
			if (arg.id == null || arg.id.length() == 0) {
				Cursor c = null;
				StringBuilder where = new StringBuilder();

				where.append("category").append("=").append(mMediaType);
				where.append(" AND ").append("name").append(" =?");

				// The search value is everything after the last "=" in the criteria, matched
				// exactly against name within this category.
				String searchStr = searchCriteria.substring(searchCriteria.lastIndexOf("=") + 1);
				String[] searchArgs = { searchStr };

				c = db.query("playlists", FROM, where.toString(), searchArgs, null, null, null);

				if (c != null) {

					int iId = c.getColumnIndexOrThrow("_id");
					int iName = c.getColumnIndexOrThrow("name");

					int matches = c.getCount();
					long start = arg.startIndex;
					long end = start + arg.returnCount;
					if (end > matches || end < 0) {
						end = matches;
					}

					if (start >= 0 && start < matches) {
						for (int i = (int) start; i < end; i++) {
							c.moveToPosition(i);

							int originId = c.getInt(iId);
							// Ids here are arg.fullId plus "_" plus the row id, and the parent id
							// is arg.fullId.
							String id = arg.fullId + "_" + String.valueOf(originId);
							String name = c.getString(iName);

							CLDLMetadata metadata = new CLDLMetadata();
							metadata.setTitle(name);
							metadata.setItemClass("object.container");

							CLDLItem item = new CLDLItem(id, arg.fullId, metadata);
							result.add(item);
						}
						result.setTotalMatches(matches);
					}
					c.close();
				} else {
					playlistsData.close();
					result.setTotalMatches(0);
				}
			}
		} finally {
			playlistsData.close();
		}
	}

	/**
	 * Uses the first entry row in query order; returns null when the playlist has no entries, and
	 * an empty URI with orientation "0" when that entry's media is not found.
	 */
	private ThumbnailInfo getThumbnail(String playlistId, CLDLBrowseArgument arg, SQLiteDatabase db) {
		String selection = "playlist_id = ?";
		String[] selectionArgs = { playlistId };

		Cursor c = db.query("media_playlists_map", FROM_MAP, selection, selectionArgs, null, null, null);

		ThumbnailInfo info;
		if (c == null) {
			info = null;
		} else if (c.getCount() == 0) {
			c.close();
			info = null;
		} else {
			int iItemId = c.getColumnIndexOrThrow("item_id");
			c.moveToFirst();
			int refId = c.getInt(iItemId);
			c.close();
			String URI = "";
			String orientation = "0";

			CLDLBrowseResult queryResult = new CLDLBrowseResult();
			getMediaItem(String.valueOf(refId), arg, queryResult);

			if (queryResult.size() > 0) {
				CLDLMetadata metadata = queryResult.get(0).getMetadata();
				// Orientation is read from the item's first Res, the same tag browse writes into
				// each playlist's Res.
				if (metadata.getRes(0) != null) {
					orientation = metadata.getRes(0).getTagValue("orientation");
				}
				info = new ThumbnailInfo(metadata.getAlbumArtURI(), orientation);
			} else {
				info = new ThumbnailInfo(URI, orientation);
			}
		}
		return info;
	}

	/**
	 * Maps an entry row id to the media id it points at, or "" when no such row exists.
	 */
	private String getReferencedMediaId(SQLiteDatabase db, String reftId) {
		String[] FROM_MEDIA = { "_id", "item_id", };

		String selection = "_id = ?";
		String[] selectionArgs = { String.valueOf(reftId) };

		Cursor c = db.query("media_playlists_map", FROM_MEDIA, selection, selectionArgs, null, null, null);

		if (c == null || c.getCount() == 0) {
			return "";
		} else {
			int iItemId = c.getColumnIndexOrThrow("item_id");
			c.moveToFirst();
			int mediaId = c.getInt(iItemId);
			c.close();

			return String.valueOf(mediaId);
		}

	}
	
	private void clearNonExistingItems (SQLiteDatabase db, CLDLBrowseArgument arg) {
		String selection = "playlist_id = ?";
		String[] selectionArgs = { arg.id };

		// Grouping by item_id gives one row per distinct media id in this playlist.
		Cursor c = db.query("media_playlists_map", FROM_MAP, selection, selectionArgs, "item_id", null, null);

		if (c == null) {
			return;
		}
		
		if (c.getCount() == 0) {
			c.close();
			return;
		}

		int iItemId = c.getColumnIndexOrThrow("item_id");
		LinkedList<Integer>mediaListToDelete = new LinkedList<Integer>();
		for (c.moveToFirst(); !(c.isAfterLast()); c.moveToNext()) {
			mediaListToDelete.add(c.getInt(iItemId));
		}
		c.close();
		
		// Cleanup runs only when the parent returns a list shorter than the input; e.g. ids
		// [4,7,9] with existing [4,9] deletes 7.
		List<Integer> existingItems = mParentHandler.getExistingMediaList(mediaListToDelete);
		if (existingItems != null && existingItems.size() < mediaListToDelete.size()) {
			mediaListToDelete.removeAll(existingItems);
			if (mediaListToDelete.size()>0)
				deleteMediaIds(db, mediaListToDelete);
		}
	}
	
	/**
	 * Deletes entries pointing at these media ids in every playlist, not only the browsed one; the
	 * integers are written straight into the IN list.
	 */
	void deleteMediaIds(SQLiteDatabase db, List<Integer> mediaList) {
		StringBuilder where = new StringBuilder();

		where.append("item_id IN (");
		Iterator<Integer> iter = mediaList.iterator();
		while(iter.hasNext()) {
			 where.append(iter.next());
			 if(iter.hasNext()){
				 	  where.append(",");
			 }
		}
		where.append(")");
		int del_count = db.delete("media_playlists_map", where.toString(), null);
		Log.d(TAG, "Delete item in playlist query: "+del_count);
	}
	
	/**
	 * Holds the album art URI and orientation text of a playlist's first entry for browse.
	 */
	class ThumbnailInfo {
		
		ThumbnailInfo(String uri, String ori) {
			URI = uri;
			orientation = ori;
		}
		String URI;
		String orientation;
	}

}
