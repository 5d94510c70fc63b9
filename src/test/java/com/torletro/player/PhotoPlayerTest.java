package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Job 32: MainPage's HUFPHOTOPLAYER, on the photo player page, loads a file and an http URL (served
 * here on 127.0.0.1), enhances and saves a photo, and tells the page about missing files. Called as
 * the page should call it: waiting for the page (a photo tap shows no photo yet; enhance and save
 * handlers are empty).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {
    private PageRun run;
    private MainPage host;
    private PhotoPlayer photos;
    private HttpServer server;
    private byte[] png;

    @Before
    public void setUp() {
        // Pictures decode from their real bytes: missing or broken files give null, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        run = new PageRun(null);
        host = run.page;
        photos = (PhotoPlayer) run.js("HUFPHOTOPLAYER");
        photos.setupThreadPool();
        // Shown as the page shows it, loading once the fade-in has ended (the surface is attached then).
        run.show("PhotoPlayer");

        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(90, 110, 70));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        run.destroy();
    }

    private String writePicture(String name) throws Exception {
        File f = new File(host.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(png);
        out.close();
        return f.getPath();
    }

    private void awaitPage(String prefix) throws InterruptedException {
        for (int i = 0; i < 200 && RecordingWebView.calls(prefix).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(prefix + " in " + RecordingWebView.calls(), !RecordingWebView.calls(prefix).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsEnhancesAndSavesAPhoto() throws Exception {
        String path = writePicture("photo.png");
        photos.loadThumbImage(path, "0", "0");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView shown = (ImageView) ((ViewGroup) host.findViewById(R.id.photoDisplay)).getChildAt(0);
        Object thumb = shown.getDrawable();
        photos.loadImage(path, "0", false);
        awaitPage("huf.pal.PhotoPlayer.onImgLoadComplete(\"0\",\"0\",\"false\")");
        assertTrue(photos.isImageComplete("0"));
        // The loader tells the page before it hands the full-size bitmap to the view: wait for it.
        for (int i = 0; i < 200 && shown.getDrawable() == thumb; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap before = shown.getDrawable() == null ? null
                : ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        assertNotNull(before);
        // Robolectric's decoder gives no picture content: paint the loaded bitmap as the photo.
        before.eraseColor(Color.rgb(90, 110, 70));
        int w = photos.getImageWidth("0");
        int original = before.getPixel(w / 2, photos.getImageHeight("0") / 2);

        photos.enhanceImage("0", "Brightness");
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap enhanced = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        int brighter = enhanced.getPixel(w / 2, photos.getImageHeight("0") / 2);
        assertTrue(Integer.toHexString(original) + " -> " + Integer.toHexString(brighter), Color.red(brighter) > Color.red(original));

        photos.saveImage("0", "NEW_JPEG", "photo_2.jpg", true);
        awaitPage("huf.pal.PhotoPlayer.onImgSaveComplete");
        File saved = new File(host.getFilesDir(), "photo_2.jpg");
        assertEquals("huf.pal.PhotoPlayer.onImgSaveComplete(\"" + saved.getPath() + "\")",
                RecordingWebView.calls("huf.pal.PhotoPlayer.onImgSaveComplete").get(0));
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        // Saving again under a name that exists is refused.
        photos.enhanceImage("0", "Contrast");
        photos.saveImage("0", "NEW_JPEG", "photo_2.jpg", true);
        awaitPage("huf.pal.PhotoPlayer.onImgSaveFail(\"NEW_JPEG\",\"fileExist\",\"photo_2.jpg\")");
    }

    @Test
    public void loadsAPhotoFromAnHttpUrlThroughTheDownloader() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            OutputStream body = exchange.getResponseBody();
            body.write(png);
            body.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";

        photos.loadImage(url, "3", true);
        awaitPage("huf.pal.PhotoPlayer.onImgLoadComplete(\"3\",\"0\",\"true\")");
        assertTrue(photos.isImageComplete("3"));
        File cache = new File(MiscUtils.getExternalCacheDir(host) + "/tempDownloadImage");
        assertEquals(1, cache.listFiles().length);
    }

    @Test
    public void missingFilesReportNotFoundOrTheFallbackPicture() throws Exception {
        photos.loadImage(new File(host.getFilesDir(), "gone.jpg").getPath(), "1", true);
        awaitPage("huf.pal.PhotoPlayer.onImgLoadFailure(\"1\",\"true\")");
        assertTrue(photos.isImageComplete("1"));

        String storage = host.getExternalFilesDir(null).getPath();
        MiscUtils.externalStorageUnmounted(storage);
        photos.loadImage(storage + "/gone.jpg", "2", true);
        awaitPage("huf.pal.PhotoPlayer.onFileNotFound");
    }
}
