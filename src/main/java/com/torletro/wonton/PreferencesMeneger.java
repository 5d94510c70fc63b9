/*
 * Stores playback resume positions and the last-played folder, file and date as strings in one
 * private SharedPreferences file, and reads them back. Resume points are keyed by a file path with
 * its size appended. The played values use three fixed keys, exposed through getter methods so
 * callers can pass them back as pathType. A missing key reads as "-1", which getResumePoint and
 * isRecordExist turn into a negative number meaning no record. URI-to-path and file-size lookups
 * are forwarded to MiscUtils using the wrapped Activity.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.torletro.util.MiscUtils;

public class PreferencesMeneger extends Activity {
    private Activity mActivity;
    /**
     * All reads and writes go to this one file name under the Activity passed to the constructor,
     * not under this class's own Activity context.
     */
    private String mPreferencesName= "CLVideoPositionPreferences";
    private final static String PLAYED_FOLDER = "PLAYED_FOLDER";
    private final static String PLAYED_FILE = "PLAYED_FILE";
    private final static String PLAYED_DATE="PLAYED_DATE";

    private static final String TAG = PreferencesMeneger.class.getSimpleName();

    public PreferencesMeneger(Activity activity) {
        mActivity = activity;
    }

    //public save the played postion of file. the key is the file's path plus its size.
    public void saveResumePoint(String path, long size, long length, long position) {
        Log.i(TAG, "saveResumePoint(): " + path
                + ", duration: " + length
                + ", position: " + position
                + ", size: " + size);
        // Saves only when position is above 1000 and below length, deletes when it passes length
        // or is exactly 0, and otherwise leaves any stored point unchanged. With length 60000, a
        // position of 500 or 60000 keeps the old entry, 30000 saves "30000", and 70000 deletes it.
        // The key is path and size joined with no separator, so "/sdcard/a.mp4" and 1048576 give
        // "/sdcard/a.mp41048576".
        if (position > 1000 && position < length) {
            savePreferences(path + String.valueOf(size), String.valueOf(position));
        } else if (position > length || position == 0) {
            deleteResumePoint(path, size);
        }
    }

    //public this method for saving path of folder and file, and were played.
    public void savePlayedPath(String pathType, String path) {
        Log.i(TAG, "savePlayedPath(): " + path);
        // Any pathType other than the folder and file keys is stored under the date key.
        if (pathType.equals(PLAYED_FOLDER)) {
            savePreferences(PLAYED_FOLDER, path);
        } else if (pathType.equals (PLAYED_FILE)) {
            savePreferences(PLAYED_FILE, path);
        } else {
            savePreferences(PLAYED_DATE, path);
        }
    }

    //delete the resume point by key which filePath and totalSize
    public void deleteResumePoint(String filePath, long totalSize) {
        String key = filePath + String.valueOf(totalSize);
        Log.i(TAG,"deleteResumePoint(): "+key);
        removePreferences(key);
    }

    //public this method for deleting path of folder and file, and were played.
    public void deletePlayedPath(String pathType) {
        Log.i(TAG, "deletePlayedPath(): " + pathType);
        if (pathType.equals(PLAYED_FOLDER)) {
            removePreferences(PLAYED_FOLDER);
        } else if (pathType.equals(PLAYED_FILE)) {
            removePreferences(PLAYED_FILE);
        } else {
            removePreferences(PLAYED_DATE);
        }
    }

    //public get the play resume point,if return -1 it not exist resume point.
    public long getResumePoint(String key) {
        Log.i(TAG,"getResumePoint(): "+Long.valueOf(getPreferences(key)));
        // The key must be the full path-plus-size string. Long.valueOf throws
        // NumberFormatException if the stored value is not numeric, as with one of the played-path
        // entries.
        return Long.valueOf(getPreferences(key));
    }

    //public get this previously save the path of folder and file.
    public String getPlayedPath(String pathType) {
        Log.i(TAG, "getPlayedPath(): " + pathType);
        return pathType.equals(PLAYED_FOLDER) ? getPreferences(PLAYED_FOLDER) :
                pathType.equals(PLAYED_FILE) ? getPreferences(PLAYED_FILE) :
                        getPreferences(PLAYED_DATE);
    }

    private void savePreferences(String key, String value) {
        Log.i(TAG, "savePreferences(): " + key + "   , Position: " + value);
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously before returning.
        SharedPreferences settings = mActivity.getSharedPreferences(mPreferencesName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getPreferences(String key) {
        Log.i(TAG, "getPreferences(): " + key);
        SharedPreferences settings = mActivity.getSharedPreferences(mPreferencesName, 0);
        String position = settings.getString(key, "-1");
        return position;
    }


    private void removePreferences(String key) {
        Log.i(TAG,"removePreferences(): "+key);
        SharedPreferences settings = mActivity.getSharedPreferences(mPreferencesName, 0);
        // A stored value of "-1" cannot be told apart from a missing key here, so it is logged as
        // absent and left in place.
        if (!settings.getString(key, "-1").equals("-1")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.commit();
        } else {
            Log.i(TAG, "The following record not exist : " + key);
        }
    }

    public boolean isRecordExist(String key) {
        Log.i(TAG,"isRecordExist(): "+key);
        // A missing key yields -1 and so false; a stored position of 0 or more counts as existing.
        if (getResumePoint(key) < 0)
            return false;

        return true;

    }

    public String getPlayedFolderKey() {
        return PLAYED_FOLDER;

    }

    public String getPlayedFileKey() {
        return PLAYED_FILE;

    }

    public String getPlayedDateKey() {
        return PLAYED_DATE;
    }

    public  String getFilePathByUri(String contentUri) {
        Log.i(TAG,"getFilePathByUri: "+ contentUri);
        Uri uri = Uri.parse(contentUri);
        return MiscUtils.getFilePathByUri(mActivity,uri);
    }

	public long getFileSizeFromPath(String filepath) {
        Log.i(TAG,"getFileSizeFromPath: "+ filepath);
        return MiscUtils.getFileSizeFromPath(filepath);
	}
}
