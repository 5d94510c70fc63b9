/*
 * Tests HUFPALLOCALDEVICEBROWSE directly: browse paging, the size, day, album and artist views,
 * error codes, playlists per media type, thumbnails made now or later, and CLDLBrowseResult's
 * JSON. setUp fills the media store with two images, one video and two songs by the same artist,
 * and only then starts the page and takes the plugin it registered. Folder ids come from browsing
 * a type prefix plus "localmedia", item ids are the folder id, "_" and the store id, and views are
 * made by adding a suffix. The helpers parse each reply as JSON and read the "result" array.
 */
package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Jobs 21-23, the local media library: what the page's browsers (BrowserPageJoinsTest,
 * GridBrowserTest, ListBrowserTest) leave out, through HUFPALLOCALDEVICEBROWSE itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBrowsePluginTest {
    /**
     * The prefixes choose the media type; a suffix such as localmedia or playlist chooses the
     * view.
     */
    private static final String IMAGE = "id_medialibrary_image_";
    private static final String VIDEO = "id_medialibrary_video_";
    private static final String MUSIC = "id_medialibrary_music_";
    private PageRun run;
    private DeviceBrowsePlugin plugin;
    /**
     * The items that are kept give the store ids and file paths the asserts expect.
     */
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
        // Ticket t1 and path /p are fixed; with true the thumbnails come back in the reply, while
        // the thumbnail test passes false to have them come later.
        return new JSONObject(plugin.browse(id, start, count, "t1", "/p", "image", true));
    }

    private static JSONObject md(JSONObject result, int i) throws Exception {
        return result.getJSONArray("result").getJSONObject(i).getJSONObject("metadata");
    }

    private static String id(JSONObject result, int i) throws Exception {
        return result.getJSONArray("result").getJSONObject(i).getString("id");
    }

    // Job 21 beyond the view-by that BrowserPageJoinsTest drives: a page of a folder, its photos
    // by size and on a day, songs by album (with art) and by artist, and the errors.
    @Test
    public void browsesPagesSizesDaysAlbumsArtistsAndErrors() throws Exception {
        String fid = id(browse(IMAGE + "localmedia", 0, 10), 0);
        // Start 1, count 1 returns only the second image, but totalMatches still counts both
        // images in the folder.
        JSONObject page = browse(fid, 1, 1);
        assertEquals("1", page.getString("numberReturned"));
        assertEquals("2", page.getString("totalMatches"));
        assertEquals(fid + "_" + b.id, id(page, 0));
        assertEquals(b.path, md(page, 0).getString("mediaAbsFilePath"));
        assertTrue(new File(md(page, 0).getString("albumArtURI")).isFile());
        assertEquals("2", browse(fid + "_size", 0, 10).getString("totalMatches"));
        // The first entry of the day view is a day that holds both images.
        JSONObject days = browse(fid + "_date", 0, 10);
        assertEquals("2", browse(id(days, 0), 0, 10).getString("totalMatches"));

        // The two songs are on albums First and Second, and albums are listed with First first.
        JSONObject albums = browse(MUSIC + "localmedia_album", 0, 10);
        assertEquals(2, albums.getJSONArray("result").length());
        assertEquals("First", md(albums, 0).getString("title"));
        assertTrue(new File(md(albums, 0).getString("albumArtURI")).isFile());
        assertEquals(s1.path, md(browse(id(albums, 0), 0, 10), 0).getString("mediaAbsFilePath"));
        JSONObject artists = browse(MUSIC + "localmedia_artist", 0, 10);
        // Both songs share the artist Ann, so there is one artist holding two songs.
        assertEquals(1, artists.getJSONArray("result").length());
        assertEquals("2", browse(id(artists, 0), 0, 10).getString("totalMatches"));

        assertEquals("NO_SUCH_OBJECT", browse(IMAGE + "nothing", 0, 10).getString("errCode"));
        // An unknown id gives NO_SUCH_OBJECT, while an empty id gives INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", browse("", 0, 10).getString("errCode"));
    }

    // Job 22 beyond the bottom bar's (BrowserPageJoinsTest): each media type has its own lists, a
    // list is found by name (no page handler searches), an item gone from the library leaves it,
    // an entry is removed.
    @Test
    public void playlistsPerTypeSearchAndEntries() throws Exception {
        String list = IMAGE + "playlist";
        // Creating under the image playlist container takes a JSON array of names and returns the
        // new list's id as the first result.
        String pl = id(new JSONObject(plugin.createObject(list, "[\"Trip\"]", "t")), 0);
        String fid = id(browse(IMAGE + "localmedia", 0, 10), 0);
        plugin.createObject(pl, "[\"" + fid + "_" + a.id + "\",\"" + fid + "_" + b.id + "\"]", "t");
        assertEquals("0", browse(VIDEO + "playlist", 0, 10).getString("totalMatches"));
        // The list is found through search with name=Trip, start 0 and count 10.
        assertEquals(pl, id(new JSONObject(plugin.search(list, "name=Trip", "0", "10", "t")), 0));

        // Once image a is deleted from the store, browsing the list drops its entry and keeps only
        // b.
        RuntimeEnvironment.getApplication().getContentResolver().delete(a.uri, null, null);
        JSONObject entries = browse(pl, 0, 10);
        assertEquals(1, entries.getJSONArray("result").length());
        assertEquals(b.path, md(entries, 0).getString("mediaAbsFilePath"));
        // The entry is removed by the id the list's browse gave it, not by the image's own id.
        plugin.destroyObject(pl, "[\"" + id(entries, 0) + "\"]", "t");
        assertEquals(0, browse(pl, 0, 10).getJSONArray("result").length());
    }

    // Job 23: the page's browsers take thumbnails at once; made later, they reach the page's
    // _browseCallback under the browse's ticket.
    @Test
    public void makesThumbnailsNowOrLaterForTheTicket() throws Exception {
        // The video gets a 320x240 frame at time 1 so that a thumbnail can be made for it.
        ShadowMediaMetadataRetriever.addFrame(v.path, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        String fid = id(browse(IMAGE + "localmedia", 0, 10), 0);
        JSONObject first = new JSONObject(plugin.browse(fid, 0, 10, "tk", "/p", "image", false));
        // With false, one callback is still owed and the second item's thumbnail is still missing.
        assertEquals("1", first.getString("remainingCallbackCount"));
        assertTrue(md(first, 1).isNull("albumArtURI"));

        // The second argument of the page callback is the update's JSON.
        JSONObject update = new JSONObject(run.take("huf.pal._browseCallback", null)[1]);
        assertEquals("tk", update.getString("ticket"));
        assertTrue(update.getBoolean("bThumbnailUpdate"));
        assertEquals("0", update.getString("remainingCallbackCount"));
        assertEquals(fid + "_" + b.id, id(update, 0));
        String cached = md(update, 0).getString("albumArtURI");
        assertTrue(new File(cached).isFile());
        // A later browse returns the same cached file as the update did.
        assertEquals(cached, md(browse(fid, 0, 10), 1).getString("albumArtURI"));

        String vfid = id(browse(VIDEO + "localmedia", 0, 10), 0);
        assertTrue(new File(md(browse(vfid, 0, 10), 0).getString("albumArtURI")).isFile());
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
        // Splitting on "title" gives two parts, so the second toJSON does not add the items again.
        assertEquals(2, second.split("\"title\"").length);
        JSONObject parsed = new JSONObject(second);
        assertEquals(new JSONObject(first).getJSONArray("result").toString(), parsed.getJSONArray("result").toString());
        assertEquals("t\"1", parsed.getString("ticket"));
        // Quotes and backslashes in the ticket, path and title are escaped, so the JSON parses
        // back to the same text.
        assertEquals("/sdcard/a \"b\"\\c", parsed.getString("mediaPath"));
        assertEquals("say \"hi\"", md(parsed, 0).getString("title"));
    }
}
