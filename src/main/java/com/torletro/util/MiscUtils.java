package com.torletro.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class MiscUtils
{
    private static final String TAG = "MiscUtils";

    private static final Set<String> sImageTypes = new HashSet<String>(Arrays.asList(
            "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/x-ms-bmp",
            "image/webp"));
    private static final Set<String> sVideoTypes = new HashSet<String>(Arrays.asList(
            "video/mp4", "video/m4v", "video/x-m4v", "video/3gpp", "video/3gpp2", "video/webm",
            "video/x-matroska"));
    private static final Set<String> sAudioTypes = new HashSet<String>(Arrays.asList(
            "audio/mpeg", "audio/mp3", "audio/mp4", "audio/m4a", "audio/x-m4a", "audio/aac",
            "audio/wav", "audio/x-wav", "audio/ogg", "audio/flac", "audio/amr", "audio/3gpp",
            "audio/midi"));

    /** Paths of the external storages that are unmounted now (from the media broadcasts). */
    private static final Set<String> sUnmountedPaths = new HashSet<String>();

    private MiscUtils() {}

    /** True when the MIME type is one of the supported types of its kind ("image", "video", "audio"). */
    public static boolean isSupportedMedia(String mimeType, String kind)
    {
        if (mimeType == null || kind == null)
            return false;
        String mime = mimeType.toLowerCase(Locale.US);
        if ("image".equals(kind))
            return sImageTypes.contains(mime);
        if ("video".equals(kind))
            return sVideoTypes.contains(mime);
        if ("audio".equals(kind))
            return sAudioTypes.contains(mime);
        return false;
    }

    /** The builder emptied and sized for the capacity; a new one when it is null. */
    public static StringBuilder initStringBuilder(StringBuilder sb, int capacity)
    {
        if (sb == null)
            return new StringBuilder(Math.max(capacity, 16));
        sb.setLength(0);
        sb.ensureCapacity(capacity);
        return sb;
    }

    /** Appends the string as a JSON string literal (null as ""). */
    public static void quote(String string, StringBuilder sb)
    {
        if (string == null || string.length() == 0) {
            sb.append("\"\"");
            return;
        }
        char prev = 0;
        sb.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (prev == '<')
                        sb.append('\\');
                    sb.append(c);
                    break;
                case '\b': sb.append("\\b"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++)
                            sb.append('0');
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
            prev = c;
        }
        sb.append('"');
    }

    /**
     * A content:// uri resolved through its _data column to a file:// uri string; other uris
     * (and content uris without a file) as they are.
     */
    public static String getFilePathByUri(Context context, Uri uri)
    {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String data = c.getString(0);
                    if (data != null && data.length() > 0)
                        return Uri.fromFile(new File(data)).toString();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return uri.toString();
    }

    /** The size of the file (a path or a file:// uri); 0 when it does not exist. */
    public static long getFileSizeFromPath(String path)
    {
        if (path == null)
            return 0;
        if (path.startsWith("file:"))
            path = Uri.parse(path).getPath();
        return new File(path).length();
    }

    private static String storagePath(String data)
    {
        if (data == null)
            return null;
        String path = Uri.parse(data).getPath();
        return path != null ? path : data;
    }

    public static void externalStorageMounted(String data)
    {
        String path = storagePath(data);
        if (path != null) {
            synchronized (sUnmountedPaths) {
                sUnmountedPaths.remove(path);
            }
        }
    }

    public static void externalStorageUnmounted(String data)
    {
        String path = storagePath(data);
        if (path != null) {
            synchronized (sUnmountedPaths) {
                sUnmountedPaths.add(path);
            }
        }
    }

    /** True when the path lies on an external storage that is unmounted now. */
    public static boolean isUnmountedExternalStoragePath(String path)
    {
        if (path == null)
            return false;
        synchronized (sUnmountedPaths) {
            for (String root : sUnmountedPaths) {
                if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))
                    return true;
            }
        }
        return false;
    }

    /** The decimal value of the string, 0 when it is none. */
    public static int castStringToInt(String value)
    {
        if (value == null)
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The app's external cache folder, null when there is no external storage. */
    public static String getExternalCacheDir(Context context)
    {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /** The bytes as lower-case hexadecimal digits, two for each byte. */
    public static String toHexDecimal(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    public static boolean isMediaScannerScanning(ContentResolver cr)
    {
        boolean result = false;
        Cursor c = null;
        try {
            c = cr.query(MediaStore.getMediaScannerUri(),
                    new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
            if (c != null && c.getCount() == 1 && c.moveToFirst())
                result = "external".equals(c.getString(0));
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /** True when some activity answers the intent. */
    public static boolean checkIsActionSupported(Context context, Intent intent)
    {
        return context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isFileExist(String path)
    {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /** The path or url with the characters a uri cannot hold percent-encoded. */
    public static String uriEncode(String path)
    {
        return Uri.encode(path, "/:?&=%@");
    }
}
