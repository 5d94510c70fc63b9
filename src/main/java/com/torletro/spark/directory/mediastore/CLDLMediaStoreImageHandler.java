/*
 * Browses images in the media store and turns query rows into CLDLItem entries with metadata and
 * thumbnails. The constructor can register child sub-handlers for all images, folders (buckets),
 * home icons and playlists. Folder browsing is routed by LocalImageSubHandler, which splits the
 * requested id on "_" and calls browseRoot, browseDateRoot, browseContainer, browseDateContainer
 * or browseSingleItem. Each listing ends in a query whose SQL projection derives extra columns,
 * such as upper-cased names for case-insensitive sorting and local-time dates taken from the
 * millisecond datetaken value. The album-art getters point the inherited thumbnail lookup at the
 * image thumbnails table.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;

import java.util.HashMap;

public class CLDLMediaStoreImageHandler extends CLDLAbsMediaStoreMVPHandler {
	private static final String TAG = CLDLMediaStoreImageHandler.class.getSimpleName();

	private static final String DATE_COL = "datetaken";

	/**
	 * Aliases for upper-cased columns that the sort-order strings below refer to, so that names
	 * sort without regard to case.
	 */
	public static final String UPPER_BUCKET_NAME = "upper_bucket_name";
	public static final String UPPER_TITLE = "upper_title";

	private static final Uri QUERY_URI = QUERY_URI_IMAGE;

	/**
	 * Skips thumbnail rows whose _data path is empty.
	 */
	private static final String ALBUM_ART_QUERY_SELECTION = "length(_data)>0";
	/**
	 * The bucket (folder) projection carries both the raw and the upper-cased bucket name, so that
	 * browseRoot can sort by UPPER_BUCKET_NAME and still show the original name.
	 */
	private static final String[] sBucketProjection = { Images.Media._ID, Images.Media.DATA,
			Images.Media.DATE_ADDED, Images.Media.DATE_MODIFIED, Images.Media.DATE_TAKEN,
			Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.ORIENTATION,
			"upper(" + Images.Media.BUCKET_DISPLAY_NAME + ") as `" + UPPER_BUCKET_NAME + "`", 
			"upper(" + Images.Media.TITLE + ") as `" + UPPER_TITLE + "`" };

	/**
	 * Two derived columns are added: localtime is datetaken converted from milliseconds to seconds
	 * and shifted to local time, and fmDateTaken is the formatted local date and time. For
	 * example, 0 ms gives "1970-01-01 00:00:00" in a UTC zone, and a null or negative datetaken
	 * gives ''.
	 */
	public static String[] sItemProjection = { Images.Media._ID, Images.Media.TITLE,
			Images.Media.BUCKET_DISPLAY_NAME, Images.Media.DESCRIPTION, Images.Media.DATA,
			Images.Media.SIZE, Images.Media.MIME_TYPE, Images.Media.DATE_ADDED,
			Images.Media.DATE_MODIFIED, Images.Media.DATE_TAKEN, Images.Media.ORIENTATION,
			"CAST(strftime('%s', " + DATE_COL + "/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",
			"CASE WHEN " + DATE_COL + " IS NOT NULL AND " + DATE_COL + " >= 0 THEN datetime(`" + DATE_COL
					+ "`/1000, 'unixepoch', 'localtime') ELSE '' END AS `fmDateTaken`",
			"upper(" + Images.Media.TITLE + ") as `" + UPPER_TITLE + "`" };

	/**
	 * date_id is the local-time day number, that is local seconds divided by 86400 (datetaken
	 * 86400000 ms in a UTC zone gives 1), or -1 when datetaken is null or negative. date is the
	 * matching YYYY-MM-DD text, or ''. Both are the group key and label that browseDateRoot uses.
	 */
	private static final String[] sDateBucketProjection = {
			Images.Media._ID,
			Images.Media.DATE_ADDED,
			Images.Media.DATE_MODIFIED,
			Images.Media.DATE_TAKEN,
			Images.Media.ORIENTATION,
			"CASE WHEN " + DATE_COL + " IS NOT NULL AND " + DATE_COL + " >= 0 THEN (strftime('%s', "
					+ DATE_COL + "/1000, 'unixepoch', 'localtime') / 86400)" + "ELSE -1 END AS `" + "date_id"
					+ "`",
			"CASE WHEN " + DATE_COL + " IS NOT NULL AND " + DATE_COL
					+ " >= 0 THEN date(`" + DATE_COL + "`/1000, 'unixepoch', 'localtime') ELSE '' END AS `"
					+ "date" + "`", Images.Media.DATA, "upper(" + Images.Media.TITLE + ") as `" + UPPER_TITLE
					+ "`" };

	public CLDLMediaStoreImageHandler(Context context, String idPrfix, String imageRootContainerName,
			String imageAllContainerName, String imageFoldersContainerName) {
		this(context, idPrfix, imageRootContainerName, imageAllContainerName, imageFoldersContainerName, true);
	}

	/**
	 * With enableSubhandler false no children are registered. The five-argument constructor passes
	 * true.
	 */
	public CLDLMediaStoreImageHandler(Context context, String idPrfix, String imageRootContainerName,
			String imageAllContainerName, String imageFoldersContainerName, boolean enableSubhandler) {
		super(context, idPrfix, imageRootContainerName, imageAllContainerName, imageFoldersContainerName);

		if (enableSubhandler) {
			addSubHandler("all", new AllImageItems(imageAllContainerName));
			addSubHandler("localmedia", new LocalImageSubHandler(imageFoldersContainerName));
			addSubHandler("home", new HomeHandler("Home Icons"));
			addSubHandler("playlist", new PlaylistHandler(context, "playlist", "", this, 3));
		}
	}

	@Override
	protected Uri getQueryUri() {
		return QUERY_URI;
	}

	protected class AllImageItems extends LocalMediaSubHandler {
		public AllImageItems(String name) {
			super("all", name);
		}

		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			// Lists every image sorted by date taken, with no selection.
			CLDLMediaStoreImageHandler.this.resultQuery(null, null, Images.Media.DATE_TAKEN, arg, result);
		}
	}

	@Override
	protected void resultQuery(String whereClause, String[] whereClauseArgs, String sortOrder,
			CLDLBrowseArgument arg, CLDLBrowseResult result) {

		// If the query throws IllegalStateException, the cursor stays null and the result reports
		// zero matches.
		Cursor c = null;
		try {
			c = mContentResolver.query(getQueryUri(), sItemProjection, whereClause, whereClauseArgs, sortOrder);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		if (c == null)
			result.setTotalMatches(0);
		else if (c.getCount() == 0) {
			result.setTotalMatches(0);
			c.close();
		}

		else {
			int colId = c.getColumnIndexOrThrow(Images.Media._ID);
			int colData = c.getColumnIndexOrThrow(Images.Media.DATA);
			// The date columns use getColumnIndex, which returns -1 when a column is missing, and
			// the loop then stores "0" for them. _ID and DATA use the throwing lookup because each
			// item needs them.
			int colAddedDate = c.getColumnIndex(Images.Media.DATE_ADDED);
			int colModifiedDate = c.getColumnIndex(Images.Media.DATE_MODIFIED);
			int colTakenDate = c.getColumnIndex(Images.Media.DATE_TAKEN);

			MetadataConfigurer metaConfigurer = new MetadataConfigurer(c);

			int num = c.getCount();
			long start = arg.startIndex;
			// The page is [start, end). end is clamped to the row count when it runs past the
			// count or goes negative through overflow. For example, with 10 rows, start 8 and
			// count 5, end becomes 10 and rows 8 and 9 are returned.
			long end = arg.startIndex + arg.returnCount;
			if ((end > num) || (end < 0))
				end = num;
			Logger.debug(TAG, "start:" + start + ", end:" + end);
			// A start past the last row gives an empty page with zero matches. start equal to num
			// passes this check, so it adds no items but still reports num matches.
			if ((start < 0) || (start > num)) {
				c.close();
				result.setTotalMatches(0);
			} else {

				MediaThumbnailMapBuilder mapBuilder = new MediaThumbnailMapBuilder();
				mapBuilder.setColId(colId).setCursor(c).setEndPosition(end).setStartPosition(start)
						.setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
						.setColMediaIdStr(MediaStore.Images.Thumbnails.IMAGE_ID)
						.setColThumbnailDataStr(MediaStore.Images.Thumbnails.DATA)
						.setContentResolver(mContentResolver);

				// Thumbnail paths are looked up once for the whole page and keyed by image id, so
				// the loop does not query for each row.
				HashMap<Long, String> thumbnailPathMap = mapBuilder.build();

				for (int i = (int) start; i < end; i++) {
					String id_str, res_value, rDate = "", iCreatedDate = "", iModifiedDate = "";
					c.moveToPosition(i);
					long origId = c.getLong(colId);
					res_value = c.getString(colData);

					if (colAddedDate != -1) {
						iCreatedDate = c.getString(colAddedDate);
					} else {
						Logger.debug(TAG, "colAddedDate == -1");
						iCreatedDate = "0";
					}
					if (colModifiedDate != -1) {
						iModifiedDate = c.getString(colModifiedDate);
					} else {
						Logger.debug(TAG, "colModifiedDate == -1");
						iModifiedDate = "0";
					}
					if (colTakenDate != -1) {
						rDate = c.getString(colTakenDate);
					} else {
						Logger.debug(TAG, "colTakenDate == -1");
						rDate = "0";
					}
					CLDLMetadata md = metaConfigurer.configureMetadata(c);
					String thumbnailPath = null;
					if (thumbnailPathMap != null) {
						thumbnailPath = thumbnailPathMap.get(origId);
					}

					CLDLMetadata.Res res;
					// A stored thumbnail path is used only when that file exists. Otherwise a
					// micro-size thumbnail resource is obtained from the image id and data path.
					if (MiscUtils.isFileExist(thumbnailPath)) {
						res = getThumbnailResource(thumbnailPath);
					} else {
						res = getThumbnailResource(arg, result, origId, res_value, MediaStore.Images.Thumbnails.MICRO_KIND);
					}
					if (res != null) {
						md.addRes(res);
						// The album-art URI is the resource's filepath tag, so the item's art
						// points to the same thumbnail file.
						md.setAlbumArtURI(res.getTagValue("filepath"));
					}
					md.setModifiedDate(iModifiedDate);
					md.setAddedDate(iCreatedDate);
					md.setTakenDate(rDate);
					id_str = String.valueOf(origId);

					CLDLItem item = new CLDLItem(id_str, null, md);

					result.add(item);
				}
				// totalMatches is the full row count, not the page size, so clients can request
				// later pages.
				result.setTotalMatches(num);
				c.close();
			}
		}
	}

	@Override
	protected String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String albumArtData) {
		String tmpAlbumArtData = albumArtData;
		// When the given path is not an existing file, the image's data path is read by id and a
		// micro thumbnail is made from it instead.
		if (!MiscUtils.isFileExist(tmpAlbumArtData)) {
			Logger.debug(TAG, "getQueryUri()=" + getQueryUri().toString());
			String resource = getMediaData(origId);
			tmpAlbumArtData = getThumbnail(arg, result, origId, resource, MediaStore.Images.Thumbnails.MICRO_KIND);
		}
		return tmpAlbumArtData;
	}

	protected class LocalImageSubHandler extends LocalMediaSubHandler {

		public LocalImageSubHandler(String name) {
			super(name);
		}

		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			BucketThumbnailMapBuilder mapBuilder = new BucketThumbnailMapBuilder();
			mapBuilder.setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
					.setColMediaIdStr(MediaStore.Images.Thumbnails.IMAGE_ID)
					.setColThumbnailDataStr(MediaStore.Images.Thumbnails.DATA);
			// An empty or null id lists the bucket folders themselves, sorted by upper-cased
			// bucket name, then bucket name, bucket id and title.
			if (arg.id == null || arg.id.length() == 0) {
				BucketFactory factory = new BucketFactory(Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Thumbnails.MICRO_KIND);
				CLDLMediaStoreImageHandler.this.browseRoot(sBucketProjection, null, null, UPPER_BUCKET_NAME + ","
						+ Images.Media.BUCKET_DISPLAY_NAME + "," + Images.Media.BUCKET_ID + "," + UPPER_TITLE + ","
						+ Images.Media.TITLE, arg, result, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
						factory, mapBuilder);
			} else {
				// Ids are split on "_". "<bucket>_date" groups that bucket by day, "<bucket>_size"
				// lists the bucket ordered by size, and any other two-part id is treated as a
				// single item. Three parts pass the first and third parts to browseDateContainer,
				// and any other id is read as a plain bucket id.
				String ids[] = arg.id.split("_");
				if (ids.length == 2) {
					if (ids[1].equals("date"))
						CLDLMediaStoreImageHandler.this.browseDateRoot(ids[0], arg, result, MediaStore.Images.Thumbnails.MICRO_KIND, mapBuilder);
					else if (ids[1].equals("size")) {
						// arg.id is replaced by the bare bucket id before browseContainer uses it.
						arg.id = ids[0];
						CLDLMediaStoreImageHandler.this.browseContainer(Images.Media.BUCKET_ID, Images.Media.SIZE, arg, result);
					} else
						CLDLMediaStoreImageHandler.this.browseSingleItem(arg, result);
				} else if (ids.length == 3) {
					CLDLMediaStoreImageHandler.this.browseDateContainer(ids[0], ids[2], UPPER_TITLE + "," + Images.Media.TITLE, arg, result);
				} else {
					CLDLMediaStoreImageHandler.this.browseContainer(Images.Media.BUCKET_ID, UPPER_TITLE + "," + Images.Media.TITLE, arg, result);
				}
			}
		}
	}

	@Override
	protected String getMediaItemUPnPClass() {
		return "object.item.imageItem.photo";
	}

	@Override
	public String getUrlPrefix() {
		// Fixed prefix string for image URLs, returned to the base class.
		return "3$";
	}

	protected void browseDateRoot(String bucketId, CLDLBrowseArgument arg, CLDLBrowseResult result,
			int kind, BucketThumbnailMapBuilder mapBuilder) {
		// The day number date_id serves as the group id and the date text as its name, so each
		// group holds one local calendar day within the bucket.
		BucketFactory factory = new BucketFactory("date_id", "date", kind);
		String whereClause = Images.Media.BUCKET_ID + "=?";
		String whereArgs[] = new String[] { bucketId };
		String order = "date_id" + "," + UPPER_TITLE;
		browseRoot(sDateBucketProjection, whereClause, whereArgs, order, arg, result, "date_id", "date",
				factory, mapBuilder);
		// Adds "<bucketId>_date" as a prefix to the object ids in the result, the same form that
		// LocalImageSubHandler sends back to this method.
		result.appendObjectIdPrefix(bucketId + "_date");
	}

	@Override
	protected Uri getAlbumArtQueryUri() {
		return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected String[] getAlbumArtQueryProjection() {
		// The projection reads only the image id and the thumbnail file path, the pair needed to
		// map an image to its art.
		return new String[] { getAlbumArtQueryAlbumId(), getAlbumArtQueryData() };
	}

	@Override
	protected String getAlbumArtQuerySelection() {
		return ALBUM_ART_QUERY_SELECTION;
	}

	@Override
	protected String getAlbumArtQueryAlbumId() {
		return MediaStore.Images.Thumbnails.IMAGE_ID;
	}

	@Override
	protected String getAlbumArtQueryData() {
		return MediaStore.Images.Thumbnails.DATA;
	}
}
