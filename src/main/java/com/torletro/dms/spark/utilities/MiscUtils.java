package com.torletro.dms.spark.utilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import android.content.Context;

import com.torletro.util.Logger;

public final class MiscUtils
{
    private static final String TAG = "MiscUtils";
    private static final Random sRandom = new Random();

    private MiscUtils() {}

    public static boolean existedInternalFile(Context context, String name)
    {
        return context.getFileStreamPath(name).exists();
    }

    public static boolean saveAsInternalFile(Context context, String name, byte[] data)
    {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data);
            return true;
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {}
        }
    }

    /** The app's internal file, or null when it cannot be opened. */
    public static FileInputStream loadInternalFile(Context context, String name)
    {
        try {
            return context.openFileInput(name);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return null;
        }
    }

    public static boolean isOSAndroid()
    {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** An asset's stream, or null when the asset is missing. */
    public static InputStream getAssetFileStream(Context context, String name)
    {
        try {
            return context.getAssets().open(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** The file name's extension without the dot ("" when none); a query part is ignored. */
    public static String getExtension(String path)
    {
        if (path == null)
            return "";
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return "";
        return path.substring(dot + 1);
    }

    /** A random number in [min, max]. */
    public static int getRandomNumber(int min, int max)
    {
        if (max <= min)
            return min;
        return min + sRandom.nextInt(max - min + 1);
    }

    /** Seconds as "H:MM:SS". */
    public static String getTimeString(int sec)
    {
        return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
    }

    /** Milliseconds since the epoch as an ISO 8601 local date and time (dc:date). */
    public static String getDateTimeString(long ms)
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
