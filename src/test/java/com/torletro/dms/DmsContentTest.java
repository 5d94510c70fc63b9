/*
 * Tests the media server's ContentDirectory Browse and its media streaming against rows put into
 * the media store before each test. setUp writes a 200x150 PNG and inserts it as an image row
 * whose title holds an ampersand. It also adds one audio item and one video item through
 * TestMedia, and keeps the PNG's bytes so that streamed bodies can be compared byte for byte. Each
 * test starts the server through its settings page with DmsPeer.startServer and talks to it over
 * raw HTTP on 127.0.0.1. tearDown destroys the PageRun that setUp created.
 */
package com.torletro.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DmsContentTest {
    private PageRun run;
    /**
     * The image file's exact bytes; both whole and ranged responses are compared against them.
     */
    private byte[] png;
    /**
     * Media store ids, used to build object IDs such as "P" + imageId and "V" + videoId and the
     * resource URLs under /Pictures and /Video.
     */
    private long imageId, videoId;
    private TestMedia.Item audio;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        File image = TestMedia.writePng(new File(TestMedia.dir(), "photo.png"), 200, 150, 0x336699);
        png = Files.readAllBytes(image.toPath());
        ContentValues v = new ContentValues();
        v.put("_data", image.getPath());
        v.put("mime_type", "image/png");
        v.put("title", "Tom & Jerry");
        // The insert returns the new row's URI, whose last path segment is its numeric id, so the
        // id is parsed from that segment.
        imageId = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
        audio = TestMedia.addAudio("song.mp3", "Artist", "Album");
        videoId = TestMedia.addVideo("clip.mp4").id;
        run = new PageRun(null);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    /**
     * Every Browse carries the MacAddress of the device the test lets in. The reply text is the
     * assertion message, so a fault's body shows when the status is not 200.
     */
    private String browse(int port, String id, String flag) throws Exception {
        DmsPeer.Reply r = DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs(id, flag), "MacAddress: 01:02:03:04:05:06");
        assertEquals(r.text(), 200, r.status);
        return r.text();
    }

    // Job 13: Browse of the root, the three containers and an item, from the media store's rows.
    @Test
    public void browseFromMediaStore() throws Exception {
        int port = DmsPeer.startServer(run);
        // Presses Allow (button 1) on the page's question for this MAC, so the Browses below are
        // answered with content.
        DmsPeer.asked(port, "01:02:03:04:05:06", 1);
        String root = browse(port, "0", "BrowseDirectChildren");
        // The DIDL is escaped once inside the SOAP body, hence &lt; and &quot;. The Music
        // container, id 2, counts the one audio item as its child.
        assertTrue(root.contains("&lt;container id=&quot;2&quot; parentID=&quot;0&quot; childCount=&quot;1&quot; restricted=&quot;1&quot;&gt;&lt;dc:title&gt;Music"));
        // Three containers under the root, all returned in one reply because browseArgs asks for
        // count 0.
        assertTrue(root.contains("<NumberReturned>3</NumberReturned><TotalMatches>3</TotalMatches><UpdateID>0</UpdateID>"));

        String pictures = browse(port, "1", "BrowseDirectChildren");
        String base = "http://127.0.0.1:" + port + "/";
        // DIDL-Lite escaped once for SOAP: the title's "&" is "&amp;" inside the DIDL.
        assertTrue(pictures.contains("&lt;item id=&quot;P" + imageId + "&quot; parentID=&quot;1&quot; restricted=&quot;1&quot;&gt;"));
        assertTrue(pictures.contains("&lt;dc:title&gt;Tom &amp;amp; Jerry&lt;/dc:title&gt;"));
        assertTrue(pictures.contains("protocolInfo=&quot;http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;"));
        // The full-size resource is served under /Pictures/<id>.png, and a second res gives a JPEG
        // thumbnail under /Pictures/TN.
        assertTrue(pictures.contains("&gt;" + base + "Pictures/" + imageId + ".png&lt;/res&gt;"));
        assertTrue(pictures.contains("&gt;" + base + "Pictures/TN/" + imageId + ".jpg&lt;/res&gt;"));

        String music = browse(port, "2", "BrowseDirectChildren");
        assertTrue(music.contains("&lt;item id=&quot;M" + audio.id + "&quot; parentID=&quot;2&quot;"));
        // The audio item's duration is expected in H:MM:SS form, here three minutes.
        assertTrue(music.contains("duration=&quot;0:03:00&quot;"));
        assertTrue(music.contains(base + "Music/" + audio.id + ".mp3&lt;/res&gt;"));
        String video = browse(port, "3", "BrowseDirectChildren");
        assertTrue(video.contains("&lt;upnp:class&gt;object.item.videoItem&lt;/upnp:class&gt;"));
        // The video's resource path takes the MP4REINDEX segment before its id.
        assertTrue(video.contains(base + "Video/MP4REINDEX/" + videoId + ".mp4&lt;/res&gt;"));

        // BrowseMetadata on a single item returns just that item; its expected title is the file
        // name "clip.mp4" without its extension.
        String item = browse(port, "V" + videoId, "BrowseMetadata");
        assertTrue(item.contains("&lt;dc:title&gt;clip&lt;/dc:title&gt;"));
        assertTrue(item.contains("<NumberReturned>1</NumberReturned><TotalMatches>1</TotalMatches>"));
        // No video has id 999, so the Browse fails with UPnP error 701 (no such object).
        DmsPeer.Reply missing = DmsPeer.soap(port, "ContentDirectory", "Browse", DmsPeer.browseArgs("V999", "BrowseMetadata"), "MacAddress: 01:02:03:04:05:06");
        assertTrue(missing.text().contains("<errorCode>701</errorCode>"));
        // The empty SortCriteria is swapped for a property the server does not sort on, which
        // gives error 709.
        DmsPeer.Reply badSort = DmsPeer.soap(port, "ContentDirectory", "Browse",
                DmsPeer.browseArgs("1", "BrowseDirectChildren").replace("<SortCriteria></SortCriteria>", "<SortCriteria>+dc:nothing</SortCriteria>"),
                "MacAddress: 01:02:03:04:05:06");
        assertTrue(badSort.text().contains("<errorCode>709</errorCode>"));
    }

    // Job 14: a media file whole, in part (Range), its DLNA headers, and a thumbnail.
    @Test
    public void streamingWithRangeAndDlnaHeaders() throws Exception {
        int port = DmsPeer.startServer(run);
        // This request head has no ending blank line; DmsPeer.http adds Connection: close and the
        // blank line.
        String get = "GET /Pictures/" + imageId + ".png HTTP/1.1\r\nHOST: 127.0.0.1";
        // getcontentFeatures.dlna.org asks the server for a contentFeatures.dlna.org header, and
        // the Interactive transfer mode is echoed back.
        DmsPeer.Reply whole = DmsPeer.http(port, get + "\r\ngetcontentFeatures.dlna.org: 1\r\ntransferMode.dlna.org: Interactive", null);
        assertEquals(200, whole.status);
        assertEquals("image/png", whole.header("Content-Type"));
        assertArrayEquals(png, whole.body);
        assertTrue(whole.header("contentFeatures.dlna.org").startsWith("DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01"));
        assertEquals("Interactive", whole.header("transferMode.dlna.org"));

        // Range end is inclusive, so bytes 8-15 is 8 bytes, which equals copyOfRange(png, 8, 16)
        // since that end is exclusive.
        DmsPeer.Reply part = DmsPeer.http(port, get + "\r\nRange: bytes=8-15", null);
        assertEquals(206, part.status);
        assertEquals("bytes 8-15/" + png.length, part.header("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(png, 8, 16), part.body);
        // The last byte's index is png.length - 1, so a range starting at png.length cannot be
        // satisfied and gets 416.
        assertEquals(416, DmsPeer.http(port, get + "\r\nRange: bytes=" + png.length + "-", null).status);
        // HEAD reports the full length in Content-Length but sends no body.
        DmsPeer.Reply head = DmsPeer.http(port, "HEAD /Pictures/" + imageId + ".png HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals(Integer.toString(png.length), head.header("Content-Length"));
        assertEquals(0, head.body.length);

        // An image asked for in Streaming transfer mode, or with a time seek, is refused with 406.
        assertEquals(406, DmsPeer.http(port, get + "\r\ntransferMode.dlna.org: Streaming", null).status);
        assertEquals(406, DmsPeer.http(port, get + "\r\nTimeSeekRange.dlna.org: npt=0-", null).status);
        assertEquals(404, DmsPeer.http(port, "GET /Pictures/999.png HTTP/1.1\r\nHOST: 127.0.0.1", null).status);

        DmsPeer.Reply thumb = DmsPeer.http(port, "GET /Pictures/TN/" + imageId + ".jpg HTTP/1.1\r\nHOST: 127.0.0.1", null);
        assertEquals(200, thumb.status);
        assertEquals("image/jpeg", thumb.header("Content-Type"));
        assertTrue(thumb.body.length > 0);
        // An open range "bytes=2-" runs from byte 2 to the end of the file.
        DmsPeer.Reply song = DmsPeer.http(port, "GET /Music/" + audio.id + ".mp3 HTTP/1.1\r\nHOST: 127.0.0.1\r\nRange: bytes=2-", null);
        byte[] mp3 = Files.readAllBytes(new File(audio.path).toPath());
        assertEquals(206, song.status);
        assertArrayEquals(java.util.Arrays.copyOfRange(mp3, 2, mp3.length), song.body);
    }
}
