/*
 * Launches MainPage with ACTION_VIEW intents for an image, a song and a video held in the test
 * media store, and for a video file the store lacks, and reads back the single parameter the
 * page's setup was called with. A stored item comes back as a BROWSE_OK result whose first entry
 * carries its id and metadata, and the page then shows the photo or music player or starts the
 * video player activity. The loose file comes back instead as a single-playback description of the
 * file itself. Each open destroys the previous run, so one test walks several launches in turn.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torletro.TestMedia;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.VideoPlayerController;
import com.torletro.player.AudioPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 2 (and the video player's result of job 3): MainPage launched by another app with a VIEW
 * intent for a media file; the page's setup gets the item as its parameter and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFromAnotherAppTest {
    /**
     * Stays null until the first open, so tearDown has nothing to destroy if a test fails before
     * launching.
     */
    private PageRun run;

    @Before
    public void setUp() {
        // Installed before any launch, so the page looks items up in the test media store.
        TestMedia.install();
    }

    @After
    public void tearDown() {
        if (run != null)
            run.destroy();
    }

    /** Launches MainPage for the file (the last one launched is closed) and returns setupPage's parameter. */
    private JSONObject open(String path, String mime) throws Exception {
        // Only one page runs at a time: the previous launch is destroyed before the next is built.
        if (run != null)
            run.destroy();
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MainPage.class)
                .setDataAndType(Uri.fromFile(new File(path)), mime);
        run = new PageRun(view);
        PageRun.settle(300);
        String call = RecordingWebView.calls("huf.setupPage(").get(0);
        // For huf.setupPage("{...}") the name and closing bracket are cut, the rest wrapped as a
        // JSON array so the JS string literal is unescaped, and its element 0 is parsed again as
        // the JSON object.
        return new JSONObject(new JSONArray("[" + call.substring("huf.setupPage(".length(), call.length() - 1) + "]").getString(0));
    }

    private static JSONObject item(JSONObject param) throws Exception {
        // A stored item is answered with BROWSE_OK and the item first in result.
        assertEquals("BROWSE_OK", param.getString("errCode"));
        return param.getJSONArray("result").getJSONObject(0);
    }

    private String shown() {
        return ((LayoutManager) run.js("HUFLAYOUTMANAGER")).getCurrentViewName();
    }

    /** The video player the page started, with the first file of its list. */
    private Intent videoPlayerStartedOn(String path) throws Exception {
        // The page must have started VideoPlayerController for a result.
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerController.class.getName(), started.getComponent().getClassName());
        // The player's file list is read from the static sVideoArg JSON; paths are compared in
        // canonical form so differently spelled paths to the same file match.
        String file = new JSONArray(HufHost.JSONArugmentObj.sVideoArg).getJSONObject(0).getString("mediaResource");
        assertEquals(new File(path).getCanonicalPath(), new File(file).getCanonicalPath());
        return started;
    }

    @Test
    public void viewIntentGivesThePageTheItemAndThePagePlaysIt() throws Exception {
        TestMedia.Item image = TestMedia.addImage("a.png");
        TestMedia.Item video = TestMedia.addVideo("v.mp4");
        TestMedia.Item song = TestMedia.addAudio("s.mp3", "Ann", "First");
        String folder = image.path.substring(0, image.path.lastIndexOf('/'));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(song.path)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        JSONObject photo = item(open(image.path, "image/png"));
        // The id is the prefix, a number that may be negative, then the store's id for the image.
        assertTrue(photo.getString("id").matches("id_medialibrary_image_localmedia_-?\\d+_" + image.id));
        assertEquals(image.path, photo.getJSONObject("metadata").getString("mediaAbsFilePath"));
        assertEquals("PhotoPlayer", shown());

        JSONObject track = item(open(song.path, "audio/mpeg"));
        // Music ids carry "one" where image and video ids carry a number.
        assertEquals("id_medialibrary_music_localmedia_one_" + song.id, track.getString("id"));
        assertEquals("Ann", track.getJSONObject("metadata").getString("artist"));
        assertEquals("MusicPlayer", shown());
        // Entry 0 of the audio player's list is the song's path.
        assertEquals(song.path, ((AudioPlayer) run.js("HUFPALAUDIOPLAYER")).getUri(0));

        JSONObject clip = item(open(video.path, "video/mp4"));
        assertTrue(clip.getString("id").matches("id_medialibrary_video_localmedia_-?\\d+_" + video.id));
        assertEquals("object.item.videoItem", clip.getJSONObject("metadata").getString("upnpclass"));
        Intent player = videoPlayerStartedOn(video.path);
        // The player ends because the storage went: the page says so.
        shadowOf(run.page).receiveResult(player, Activity.RESULT_CANCELED,
                new Intent().putExtra(HufHost.VIDEOPLAYBACK_EXTRA_IS_STORAGE_UNMOUNTED, true));
        assertTrue(RecordingWebView.calls().contains("HUFPALNATIVECALLBACK(\"_onVideoPlayerError\")"));
        PageRun.idle();
        assertEquals("Cannot play this video", ShadowToast.getTextOfLatestToast());

        // A file the media store does not hold is played on its own.
        File loose = new File(folder, "loose.mp4");
        // An empty file the media store does not hold.
        new FileOutputStream(loose).close();
        JSONObject single = open(loose.getPath(), "video/mp4");
        assertEquals(loose.getCanonicalPath(), new File(single.getString("mediaResource")).getCanonicalPath());
        // The description marks single playback and gives the mime and UPnP item type, then the
        // video player starts on the file.
        assertTrue(single.getBoolean("singlePlayback"));
        assertEquals("video/mp4", single.getString("mimeType"));
        assertEquals("object.item.videoItem", single.getString("itemType"));
        videoPlayerStartedOn(loose.getPath());
    }
}
