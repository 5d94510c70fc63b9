package com.torletro;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.torletro.stubs.MediaStoreProvider;

/**
 * Test helper: registers the MediaStore stand-in under Robolectric and adds media files that it
 * writes under the external storage (folder TestMedia), with their MediaStore rows.
 */
public final class TestMedia
{
    /** A media file written by the helper and its MediaStore row. */
    public static final class Item
    {
        public final long id;
        public final String path;
        public final Uri uri;

        Item(long id, String path, Uri uri)
        {
            this.id = id;
            this.path = path;
            this.uri = uri;
        }
    }

    private TestMedia() {}

    /** Registers the provider for authority "media" (once per test). */
    public static MediaStoreProvider install()
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreProvider.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    public static File dir()
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "TestMedia");
        dir.mkdirs();
        return dir;
    }

    /** Writes a real PNG (w x h, one colour) to the file. */
    public static File writePng(File file, int w, int h, int rgb) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        file.getParentFile().mkdirs();
        ImageIO.write(img, "png", file);
        return file;
    }

    private static File writeBytes(File file, byte[] head, int size) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(new byte[Math.max(0, size - head.length)]);
        }
        return file;
    }

    private static Item insert(Uri table, ContentValues v)
    {
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
        return new Item(Long.parseLong(uri.getLastPathSegment()), v.getAsString("_data"), uri);
    }

    /** A 64x48 PNG image. */
    public static Item addImage(String name) throws IOException
    {
        File f = writePng(new File(dir(), name), 64, 48, 0x3366cc);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", "image/png");
        v.put("width", 64);
        v.put("height", 48);
        v.put("orientation", 0);
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** A small MP4 placeholder (an ftyp box and zeros), 10 s long in its row. */
    public static Item addVideo(String name) throws IOException
    {
        byte[] ftyp = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                'm', 'p', '4', '2', 'i', 's', 'o', 'm' };
        File f = writeBytes(new File(dir(), name), ftyp, 4096);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", "video/mp4");
        v.put("duration", 10000);
        v.put("resolution", "320x240");
        v.put("width", 320);
        v.put("height", 240);
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** An MP3 placeholder (an ID3 header and zeros), 3 min long in its row, with a PNG album art. */
    public static Item addAudio(String name, String artist, String album) throws IOException
    {
        byte[] id3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 };
        File f = writeBytes(new File(dir(), name), id3, 4096);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", "audio/mpeg");
        v.put("artist", artist);
        v.put("album", album);
        v.put("duration", 180000);
        v.put("is_music", 1);
        Item item = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(item.uri, new String[] { "album_id" }, null, null, null);
        c.moveToFirst();
        long albumId = c.getLong(0);
        c.close();
        File art = writePng(new File(dir(), ".art/" + albumId + ".png"), 32, 32, 0xcc6633);
        ContentValues a = new ContentValues();
        a.put("album_id", albumId);
        a.put("_data", art.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://media/external/audio/albumart"), a);
        return item;
    }
}
