package com.torletro.spark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PageRun;
import com.torletro.layout.VideoPlayerController;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreM3uHandler;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Jobs 21-23, the local media library: through Home's buttons and the browsers the page feeds;
 * the view-by lists, playlists and later thumbnails (no page handler reaches them yet: issue
 * 13/14) through HUFPALLOCALDEVICEBROWSE itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowsePluginTest {
    private static final String IMAGE = "id_medialibrary_image_";
    private static final String VIDEO = "id_medialibrary_video_";
    private static final String MUSIC = "id_medialibrary_music_";
    private PageRun run;
    private DeviceBrowsePlugin plugin;
    private TestMedia.Item a, b, v, s1;

    /** The media store holds two images, a video and two songs; then MainPage starts. */
    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        a = TestMedia.addImage("a.png");
        b = TestMedia.addImage("b.png");
        v = TestMedia.addVideo("v.mp4");
        s1 = TestMedia.addAudio("s1.mp3", "Ann", "First");
        TestMedia.addAudio("s2.mp3", "Ann", "Second");
        run = new PageRun(null);
        plugin = (DeviceBrowsePlugin) run.js("HUFPALLOCALDEVICEBROWSE");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private JSONObject browse(String id, int start, int count) throws Exception {
        return new JSONObject(plugin.browse(id, start, count, "t1", "/p", "image", true));
    }

    private static JSONObject md(JSONObject result, int i) throws Exception {
        return result.getJSONArray("result").getJSONObject(i).getJSONObject("metadata");
    }

    private static String id(JSONObject result, int i) throws Exception {
        return result.getJSONArray("result").getJSONObject(i).getString("id");
    }

    /** What the browser's tap listener sends the page for the item at index. */
    private void tapItem(String controller, int index) throws Exception {
        run.page.CallJSFunction("huf." + controller + ".onClickedItemByIndex", new String[] { String.valueOf(index), "false" });
        PageRun.settle(300);
    }

    @Test
    public void homeButtonsOpenTheLibraryInTheBrowsers() throws Exception {
        // Music: the songs in rows by album.
        run.tap(R.id.buttonMusic);
        PageRun.settle(500);
        ListView list = (ListView) run.page.findViewById(R.id.music_listView);
        for (int i = 0; i < 2; i++) {
            ViewGroup songs = (ViewGroup) list.getChildAt(i).findViewById(R.id.musicListViewRowLists);
            assertEquals(1, songs.getChildCount());
            assertEquals("s" + (i + 1), ((TextView) songs.getChildAt(0).findViewById(R.id.musicListViewTitle)).getText().toString());
        }

        // Video: its folder, the clip in it, and the clip tapped plays in the video player.
        run.page.onBackPressed();
        PageRun.settle(300);
        run.tap(R.id.buttonVideo);
        tapItem("VideoBrowserController", 0);
        tapItem("VideoBrowserController", 0);
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerController.class.getName(), started.getComponent().getClassName());
        assertEquals(v.path, new JSONArray(HufHost.JSONArugmentObj.sVideoArg).getJSONObject(0).getString("mediaResource"));
    }

    @Test
    public void browsesImagesAndVideosByFolderDateSizeDurationAndAll() throws Exception {
        JSONObject folders = browse(IMAGE + "localmedia", 0, 10);
        assertEquals("BROWSE_OK", folders.getString("errCode"));
        assertEquals("t1", folders.getString("ticket"));
        JSONObject folder = folders.getJSONArray("result").getJSONObject(0);
        assertEquals("container", folder.getString("type"));
        assertEquals("2", folder.getString("childCount"));
        assertEquals("TestMedia", folder.getJSONObject("metadata").getString("title"));
        String fid = folder.getString("id");

        JSONObject page = browse(fid, 1, 1);
        assertEquals("1", page.getString("numberReturned"));
        assertEquals("2", page.getString("totalMatches"));
        assertEquals(fid + "_" + b.id, id(page, 0));
        assertEquals(b.path, md(page, 0).getString("mediaAbsFilePath"));
        assertTrue(new File(md(page, 0).getString("albumArtURI")).isFile());

        JSONObject days = browse(fid + "_date", 0, 10);
        assertEquals(1, days.getJSONArray("result").length());
        assertEquals("2", browse(id(days, 0), 0, 10).getString("totalMatches"));
        assertEquals("2", browse(fid + "_size", 0, 10).getString("totalMatches"));
        assertEquals("2", browse(IMAGE + "all", 0, 10).getString("totalMatches"));
        JSONObject one = browse(fid + "_" + a.id, 0, 10);
        assertEquals(fid + "_" + a.id, id(one, 0));
        assertEquals("object.item.imageItem.photo", md(one, 0).getString("upnpclass"));

        String vfid = id(browse(VIDEO + "localmedia", 0, 10), 0);
        JSONObject byDuration = browse(vfid + "_duration", 0, 10);
        assertEquals(vfid + "_" + v.id, id(byDuration, 0));
        assertEquals("10000", md(byDuration, 0).getJSONArray("res").getJSONObject(0).getString("duration"));

        JSONObject image = browse("id_medialibrary_image", 0, 10);
        assertEquals("4", image.getString("totalMatches"));
        assertEquals(IMAGE + "localmedia", id(image, 1));
        JSONObject home = browse(IMAGE + "home", 0, 1);
        assertEquals("1", home.getString("numberReturned"));
        assertEquals("2", home.getString("totalMatches"));
        assertEquals("NO_SUCH_OBJECT", browse(IMAGE + "nothing", 0, 10).getString("errCode"));
        assertEquals("INVALID_ARGUMENT", browse("", 0, 10).getString("errCode"));
    }

    @Test
    public void browsesAlbumsAndArtistsWithAlbumArt() throws Exception {
        JSONObject albums = browse(MUSIC + "localmedia_album", 0, 10);
        assertEquals(2, albums.getJSONArray("result").length());
        assertEquals("First", md(albums, 0).getString("title"));
        assertTrue(new File(md(albums, 0).getString("albumArtURI")).isFile());
        assertEquals(s1.path, md(browse(id(albums, 0), 0, 10), 0).getString("mediaAbsFilePath"));

        JSONObject artists = browse(MUSIC + "localmedia_artist", 0, 10);
        assertEquals(1, artists.getJSONArray("result").length());
        assertEquals("2", artists.getJSONArray("result").getJSONObject(0).getString("childCount"));
        assertEquals("2", browse(id(artists, 0), 0, 10).getString("totalMatches"));
    }

    @Test
    public void keepsPlaylistsPerMediaType() throws Exception {
        String list = IMAGE + "playlist";

        String pl = id(new JSONObject(plugin.createObject(list, "[\"Trip\"]", "t")), 0);
        assertEquals(list + "_1", pl);
        String fid = id(browse(IMAGE + "localmedia", 0, 10), 0);
        plugin.createObject(pl, "[\"" + fid + "_" + a.id + "\",\"" + fid + "_" + b.id + "\"]", "t");
        JSONObject lists = browse(list, 0, 10);
        assertEquals("Trip", md(lists, 0).getString("title"));
        assertEquals("2", lists.getJSONArray("result").getJSONObject(0).getString("childCount"));
        assertEquals("0", browse(VIDEO + "playlist", 0, 10).getString("totalMatches"));

        plugin.updateObject(pl, "Holiday", "t");
        JSONObject found = new JSONObject(plugin.search(list, "name=Holiday", "0", "10", "t"));
        assertEquals(pl, id(found, 0));

        RuntimeEnvironment.getApplication().getContentResolver().delete(a.uri, null, null);
        JSONObject entries = browse(pl, 0, 10);
        assertEquals(1, entries.getJSONArray("result").length());
        assertEquals(b.path, md(entries, 0).getString("mediaAbsFilePath"));

        plugin.destroyObject(pl, "[\"" + id(entries, 0) + "\"]", "t");
        assertEquals(0, browse(pl, 0, 10).getJSONArray("result").length());
        plugin.destroyObject(list, "[\"" + pl + "\"]", "t");
        assertEquals(0, browse(list, 0, 10).getJSONArray("result").length());
    }

    @Test
    public void makesThumbnailsNowOrLaterForTheTicket() throws Exception {
        ShadowMediaMetadataRetriever.addFrame(v.path, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        String fid = id(browse(IMAGE + "localmedia", 0, 10), 0);
        JSONObject first = new JSONObject(plugin.browse(fid, 0, 10, "tk", "/p", "image", false));
        assertEquals("1", first.getString("remainingCallbackCount"));
        assertTrue(md(first, 1).isNull("albumArtURI"));

        JSONObject update = new JSONObject(run.take("huf.pal._browseCallback", null)[1]);
        assertEquals("tk", update.getString("ticket"));
        assertTrue(update.getBoolean("bThumbnailUpdate"));
        assertEquals("0", update.getString("remainingCallbackCount"));
        assertEquals(fid + "_" + b.id, id(update, 0));
        String cached = md(update, 0).getString("albumArtURI");
        assertTrue(new File(cached).isFile());
        assertEquals(cached, md(browse(fid, 0, 10), 1).getString("albumArtURI"));

        String vfid = id(browse(VIDEO + "localmedia", 0, 10), 0);
        assertTrue(new File(md(browse(vfid, 0, 10), 0).getString("albumArtURI")).isFile());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void streamsItemsAndM3uFiles() throws Exception {
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = "id_medialibrary_3$" + a.id;
        UPnPItemInputStream in = CLDirectoryLibrary.getGlobalCLDirectoryLibrary().getItemInputStream(arg);
        byte[] expected = Files.readAllBytes(new File(a.path).toPath());
        assertEquals(expected.length, in.getLength());
        assertEquals("image/png", in.getMimeType());
        assertArrayEquals(expected, readAll(in));
        arg.id = "id_medialibrary_9$" + a.id;
        assertNull(CLDirectoryLibrary.getGlobalCLDirectoryLibrary().getItemInputStream(arg));

        File m3u = new File(Environment.getExternalStorageDirectory(), "clearfim3u/list.m3u");
        m3u.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(m3u)) {
            out.write(("#EXTM3U\n" + a.path + "\n").getBytes("UTF-8"));
        }
        CLDLMediaStoreM3uHandler handler = new CLDLMediaStoreM3uHandler(
                RuntimeEnvironment.getApplication().getContentResolver(), "id_medialibrary_m3u", "m3u");
        arg.id = "id_medialibrary_m3u_list.m3u";
        UPnPItemInputStream list = handler.getItemInputStream(arg);
        assertEquals(m3u.length(), list.getLength());
        assertEquals("#EXTM3U\n" + a.path + "\n", new String(readAll(list), "UTF-8"));
        arg.id = "id_medialibrary_m3u_../TestMedia/a.png";
        assertEquals(-1, handler.getItemInputStream(arg).getLength());
    }

    @Test
    public void packsAResultAgainWithoutRepeatsAndQuotesItsFields() throws Exception {
        CLDLMetadata md = new CLDLMetadata();
        md.setTitle("say \"hi\"");
        CLDLBrowseResult r = new CLDLBrowseResult();
        r.add(new CLDLItem("1", null, md));
        r.ticket = "t\"1";
        r.mediaPath = "/sdcard/a \"b\"\\c";
        String first = r.toJSON("BROWSE_OK");
        String second = r.toJSON("BROWSE_OK");
        assertEquals(2, second.split("\"title\"").length);
        JSONObject parsed = new JSONObject(second);
        assertEquals(new JSONObject(first).getJSONArray("result").toString(), parsed.getJSONArray("result").toString());
        assertEquals("t\"1", parsed.getString("ticket"));
        assertEquals("/sdcard/a \"b\"\\c", parsed.getString("mediaPath"));
        assertEquals("say \"hi\"", md(parsed, 0).getString("title"));
    }
}
