/*
 * Serves M3U playlist files from a fixed directory on external storage. getItemInputStream strips
 * a fixed prefix from the requested id to get a file name, joins it to that directory and uses
 * isInsideDir to check that the canonical path stays under it. It then reads the file size through
 * a file descriptor and opens the file through the ContentResolver. A refused path gives a null
 * stream with length -1, and a file that is not found also leaves the stream null.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CLDLMediaStoreM3uHandler extends CLDLAbsBrowseHandler {
	private static final String TAG = "CLDLMediaStoreM3uHandler";
	protected ContentResolver mContentResolver = null;
	private String mIdPrefix = "";
	private String mName = "";

	public CLDLMediaStoreM3uHandler(ContentResolver contentResolver, String idPrfix, String name) {
		super(idPrfix, name);
		mContentResolver = contentResolver;
		mIdPrefix = idPrfix;
		mName = name;
	}

	public String getM3UDir() {
		File path = Environment.getExternalStorageDirectory();
		String sdcard = path.getAbsolutePath();
		// The trailing slash lets a file name be appended directly by string concatenation.
		String m3uPath = sdcard + "/clearfim3u/";
		return m3uPath;
	}

	public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {

		InputStream inputStream = null;
		long rLen = -1;
		try {
			Logger.debug(TAG, "[getItemInputStream] id: " + arg.id);

			// replaceFirst takes a regular expression, but this prefix has no special characters,
			// so it matches literally. An id without the prefix is used whole as the file name.
			String m3ufileName = arg.id.replaceFirst("id_medialibrary_m3u_", "");
			String m3uDir = getM3UDir();
			String filePath = m3uDir + m3ufileName;
			String sUri = "file://" + filePath;

			Logger.debug(TAG, "[getItemInputStream] uri: " + sUri);

			Uri uri = Uri.parse(sUri);
			// Uses the parsed path, not the raw string, so a name such as "../x" is judged by
			// where it resolves.
			if (!isInsideDir(m3uDir, uri.getPath())) {
				Logger.debug(TAG, "[getItemInputStream] path outside m3u dir: " + sUri);
				return new UPnPItemInputStream(null, rLen);
			}
			ParcelFileDescriptor assetFd = mContentResolver.openFileDescriptor(uri, "r");
			// The size is read from a descriptor that is closed at once, and a separate stream is
			// then opened for the data.
			rLen = assetFd.getStatSize();
			try {
				assetFd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = mContentResolver.openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return new UPnPItemInputStream(inputStream, rLen);
	}

	private static boolean isInsideDir(String dir, String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator rejects the directory itself and sibling names. With base
			// "/a/m3u", "/a/m3u/x.m3u" passes but "/a/m3u2/x.m3u" and "/a/m3u" fail. Any
			// IOException while resolving also returns false.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
