package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.torletro.TestMedia;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 9, job 2: MainPage launched by another app with a VIEW intent for a media file; the page's
 * setup gets the item as its parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFromAnotherAppTest {

    @Before
    public void setUp() {
        TestMedia.install();
    }

    /** Launches MainPage for the file, lets the page load and returns setupPage's parameter. */
    private static JSONObject open(String path, String mime) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MainPage.class)
                .setDataAndType(Uri.fromFile(new File(path)), mime);
        PageRun run = new PageRun(view);
        try {
            String call = RecordingWebView.calls("huf.setupPage(").get(0);
            assertTrue(call, call.startsWith("huf.setupPage("));
            String param = new JSONArray("[" + call.substring("huf.setupPage(".length(), call.length() - 1) + "]").getString(0);
            return new JSONObject(param);
        } finally {
            run.destroy();
        }
    }

    private static JSONObject item(JSONObject param) throws Exception {
        assertEquals("BROWSE_OK", param.getString("errCode"));
        return param.getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void viewIntentGivesThePageTheItem() throws Exception {
        TestMedia.Item image = TestMedia.addImage("a.png");
        TestMedia.Item video = TestMedia.addVideo("v.mp4");
        TestMedia.Item song = TestMedia.addAudio("s.mp3", "Ann", "First");
        String folder = image.path.substring(0, image.path.lastIndexOf('/'));

        JSONObject photo = item(open(image.path, "image/png"));
        assertTrue(photo.getString("id").matches("id_medialibrary_image_localmedia_-?\\d+_" + image.id));
        assertEquals(image.path, photo.getJSONObject("metadata").getString("mediaAbsFilePath"));

        JSONObject clip = item(open(video.path, "video/mp4"));
        assertTrue(clip.getString("id").matches("id_medialibrary_video_localmedia_-?\\d+_" + video.id));
        assertEquals("object.item.videoItem", clip.getJSONObject("metadata").getString("upnpclass"));

        JSONObject track = item(open(song.path, "audio/mpeg"));
        assertEquals("id_medialibrary_music_localmedia_one_" + song.id, track.getString("id"));
        assertEquals("Ann", track.getJSONObject("metadata").getString("artist"));

        // A file the media store does not hold is played on its own.
        File loose = new File(folder, "loose.mp4");
        new FileOutputStream(loose).close();
        JSONObject single = open(loose.getPath(), "video/mp4");
        assertEquals(loose.getCanonicalPath(), new File(single.getString("mediaResource")).getCanonicalPath());
        assertTrue(single.getBoolean("singlePlayback"));
        assertEquals("video/mp4", single.getString("mimeType"));
        assertEquals("object.item.videoItem", single.getString("itemType"));
    }
}
