package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.torletro.TestMedia;
import com.torletro.dmr.UPnPPeer;
import com.torletro.dms.DmsPeer;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.MiscUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 32, the photo loader's own branches (local loading, enhancing and saving: PhotoPageJoinsTest):
 * a photo that a control point sends to the renderer is downloaded (served here on 127.0.0.1) and
 * shown; a photo whose storage was ejected is told to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {
    private PageRun run;
    private HttpServer server;

    @Before
    public void setUp() {
        // Pictures decode from their real bytes: missing files give none, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        TestMedia.install();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        run.destroy();
    }

    @Test
    public void aPhotoSentToTheRendererIsDownloadedAndShown() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : new String[] {"r", "s"}) {
            byte[] png = Files.readAllBytes(TestMedia.writePng(new File(TestMedia.dir(), name + ".png"), name.equals("r") ? 64 : 32, 48, 0x3366cc).toPath());
            server.createContext("/" + name + ".png", exchange -> {
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(png);
                }
            });
        }
        server.start();
        run = new PageRun(null);
        DmsPeer.openSettings(run);
        int port = new URL(DmsPeer.click(run, R.id.checkBoxDMSSettingRendererEnable, DmsPeer.DMR_CALLBACK, "DMR Start")
                .getString("Location")).getPort();
        sendPhoto(port, "r.png");
        assertEquals(View.VISIBLE, run.page.findViewById(R.id.viewPhotoPlayer).getVisibility());
        PhotoPlayer player = (PhotoPlayer) run.js("HUFPHOTOPLAYER");
        assertTrue(player.isImageComplete("0"));
        assertEquals(1, new File(MiscUtils.getExternalCacheDir(run.page), "tempDownloadImage").list().length);
        assertTrue(player.getImageWidth("0") > player.getImageHeight("0"));
        // A second photo sent (upright, the first lies) shows instead of the first.
        sendPhoto(port, "s.png");
        assertTrue(player.getImageWidth("0") < player.getImageHeight("0"));
    }

    /** A control point sends the photo served here to the renderer and plays it; its picture loaded. */
    private void sendPhoto(int port, String name) throws Exception {
        String instance = "<InstanceID>0</InstanceID>";
        UPnPPeer.soap(port, "AVTransport", "SetAVTransportURI", instance + "<CurrentURI>http://127.0.0.1:"
                + server.getAddress().getPort() + "/" + name + "</CurrentURI><CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;item&gt;"
                + "&lt;upnp:class&gt;object.item.imageItem.photo&lt;/upnp:class&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>");
        UPnPPeer.soap(port, "AVTransport", "Play", instance + "<Speed>1</Speed>");
        run.take("huf.pal.PhotoPlayer.onImgLoadComplete", "0");
    }

    @Test
    public void aPhotoOnAnEjectedStorageIsToldNotFound() throws Exception {
        File photo = new File(TestMedia.addImage("a.png").path);
        run = new PageRun(null);
        run.page.findViewById(R.id.buttonPhoto).performClick();
        PageRun.settle(300);
        run.tapFirst(R.id.viewPhotoBrowser, "photo_folder", false);
        PageRun.settle(300);
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        photo.delete();
        run.page.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, storage));
        try {
            PageRun.idle();
            run.tapFirst(R.id.viewPhotoBrowser, "photo_file", false);
            run.take("huf.pal.PhotoPlayer.onFileNotFound", null);
            assertEquals(photo.getPath(), ShadowToast.getTextOfLatestToast());
        } finally {
            // The storages unmounted are kept for the whole run.
            run.page.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
            PageRun.idle();
        }
    }
}
