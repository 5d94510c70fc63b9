/*
 * Drives the object the page registers as HUFPALSYSUTIL under Robolectric. The network and file
 * checks call it directly. The camera and Miracast checks tap the page's own buttons, then look at
 * the activity that was started and at the script call its result produces. setUp gives each test
 * fresh media and a fresh page, and tearDown destroys the page.
 */
package com.torletro.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.torletro.TestMedia;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.powercinema.kernel.SysUtil;
import com.torletro.util.MiscUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 10: HUFPALSYSUTIL, through the page's buttons where the page calls it, else its registered object. */
@RunWith(RobolectricTestRunner.class)
public class SysUtilTest {
    private PageRun run;
    private SysUtil sys;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        run = new PageRun(null);
        // The object is fetched by its script name and cast, so the tests can call its methods
        // directly even where no page handler does.
        sys = (SysUtil) run.js("HUFPALSYSUTIL");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    // No page handler asks these: the address list (the loopback setting's), no network without an active one.
    @Test
    public void reportsAddressesAndNetworkState() {
        // The list comes back as a JSON array in a string, holding only the loopback address here.
        assertEquals("[\"127.0.0.1\"]", sys.getLocalIPList());
        assertTrue(sys.isNetworkConnected());
        ConnectivityManager cm = (ConnectivityManager) run.page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected network by default, as the check above shows, so
        // clearing the shadow's active network is what turns the answer to false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(sys.isNetworkConnected());
    }

    // The video browser's camera button starts nothing without a camera and, without a video
    // recorder, the photo camera, whose end reaches the page; About's Miracast settings too.
    @Test
    public void camerasAndSettingsFromThePagesButtonsAnswerThePage() throws Exception {
        ShadowActivity shadow = shadowOf(run.page);
        // The camera button sits inside the video browser, so the browser is opened first.
        run.tap(R.id.buttonVideo);
        View camera = run.page.findViewById(R.id.viewVideoBrowser).findViewById(R.id.imageButtonCamera);
        camera.performClick();
        // No activity resolves any camera intent yet, so the click starts nothing.
        assertNull(shadow.getNextStartedActivityForResult());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "Camera";
        // Registering an activity only for the still-image action makes the click fall back to the
        // photo camera, because nothing answers for video recording.
        shadowOf(run.page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), info);
        camera.performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.intent.getAction());
        assertEquals(100, started.requestCode);
        // Handing back the result for request 100 is what makes the page receive onCameraFinish.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(RecordingWebView.calls().contains("huf.pal.onCameraFinish()"));

        // Back leaves the video browser, and the pause gives the page time before About is tapped.
        run.page.onBackPressed();
        PageRun.settle(300);
        run.tap(R.id.imageButtonAbout);
        run.tap(R.id.AboutPageMiracastSettingButton);
        started = shadow.getNextStartedActivityForResult();
        // The Miracast settings screen is started with request 104, and its result reaches the
        // page as the last script call.
        assertEquals(104, started.requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("huf.pal.onSettingsResult()", run.lastCall());
    }

    // No page handler asks these: a media store URI's file, a file's presence, a path on storage
    // gone, an image's cached thumbnail deleted.
    @Test
    public void answersTheFileHelpers() throws Exception {
        TestMedia.Item img = TestMedia.addImage("a.png");
        assertEquals("file://" + img.path, sys.getFilePathByUri(img.uri.toString()));
        assertTrue(sys.isFileExist(img.path));
        assertFalse(sys.isFileExist(img.path + ".gone"));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertFalse(sys.isUnmountedExternalStoragePath(img.path));
        MiscUtils.externalStorageUnmounted("file://" + root);
        assertTrue(sys.isUnmountedExternalStoragePath(img.path));
        MiscUtils.externalStorageMounted("file://" + root);

        // Asking for the thumbnail writes it to the cache, so the delete below has a file to
        // remove.
        String thumb = ThumbnailCacheService.getThumbnailPath(run.page.getContentResolver(), img.id, img.path, 3);
        assertTrue(new File(thumb).isFile());
        // The delete takes the page's id string, which is the prefix followed by the media store
        // id, not a file path.
        sys.deleteImageThumbnail("id_medialibrary_image_localmedia_1_" + img.id);
        assertFalse(new File(thumb).exists());
    }
}
