package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.DecorFlow;
import com.torletro.wonton.ProductActivation;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 24-29: the native pages as the page shows them from Home's buttons, taps and keys. The
 * play-to page as a renderer drives it: PlayToPageJoinsTest; the photo page's enhancement and
 * slide show: PhotoPageJoinsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private PageRun run;
    private LayoutManager layout;

    @Before
    public void setUp() {
        TestMedia.install();
        run = new PageRun(null);
        layout = (LayoutManager) js("HUFLAYOUTMANAGER");
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private Object js(String name) {
        return run.js(name);
    }

    /** What MainPage does when the device turns: a configuration change with the other orientation. */
    private void rotate() {
        Configuration rotated = new Configuration(run.page.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        run.controller.configurationChange(rotated);
    }

    /** The calls made on the page so far whose text starts with the prefix. */
    private static List<String> named(String prefix) {
        return RecordingWebView.calls(prefix);
    }

    private View view(int id) {
        return run.page.findViewById(id);
    }

    /** A view of one page: some ids (the music buttons, the times, the back button) are on several pages. */
    private View view(int page, int id) {
        return run.page.findViewById(page).findViewById(id);
    }

    private String text(int id) {
        return text(R.id.pagesLayer, id);
    }

    private String text(int page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    /** A native click, then the cross-fade of the page it opens run to its end. */
    private void click(int page, int id) throws InterruptedException {
        view(page, id).performClick();
        PageRun.settle(300);
    }

    /** The image view shows a bitmap (setImageBitmap(null) leaves an empty drawable). */
    private static boolean showsBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                && !((BitmapDrawable) drawable).getBitmap().isRecycled();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            PageRun.settle(10);
        }
        assertTrue(condition.call());
    }

    // Job 24: a page opens with the cross-fade, the last one is hidden, rotation keeps it, Back returns.
    @Test
    public void aboutOpensWithAFadeStaysOnRotationAndBackReturnsHome() throws Exception {
        assertEquals("Home", layout.getCurrentViewName());
        RecordingWebView.urls.clear();
        click(R.id.viewHome, R.id.imageButtonAbout);
        assertEquals("About", layout.getCurrentViewName());
        assertEquals(View.VISIBLE, view(R.id.viewAbout).getVisibility());
        assertEquals(View.GONE, view(R.id.viewHome).getVisibility());
        // Leaving Home and entering About each report their fade's begin and end.
        assertEquals(2, named("huf.LayoutManager.animBeginCallback").size());
        assertEquals(2, named("huf.LayoutManager.animEndCallback").size());

        rotate();
        assertEquals(View.VISIBLE, view(R.id.viewAbout).getVisibility());
        assertEquals(View.GONE, view(R.id.viewHome).getVisibility());

        run.page.onBackPressed();
        PageRun.settle(300);
        assertEquals("Home", layout.getCurrentViewName());
        assertEquals(View.VISIBLE, view(R.id.viewHome).getVisibility());
        assertEquals(View.GONE, view(R.id.viewAbout).getVisibility());
    }

    // Job 25: Home's buttons, bound again after a rotation, open the browsers and the play-to page.
    @Test
    public void homeButtonsOpenTheirPages() throws Exception {
        rotate();
        int[][] buttons = { { R.id.buttonPhoto, R.id.viewPhotoBrowser }, { R.id.buttonVideo, R.id.viewVideoBrowser },
                { R.id.buttonMusic, R.id.viewMusicBrowser }, { R.id.buttonWebcam, R.id.viewVideoPlayerDMR } };
        for (int[] b : buttons) {
            click(R.id.viewHome, b[0]);
            assertEquals(View.VISIBLE, view(b[1]).getVisibility());
            assertEquals(View.GONE, view(R.id.viewHome).getVisibility());
            run.page.onBackPressed();
            PageRun.settle(300);
            assertEquals("Home", layout.getCurrentViewName());
        }
    }

    /** Pixels of about the colour in the image view's bitmap. */
    private static int pixels(ImageView view, int rgb) {
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int n = 0;
        for (int x = 0; x < bmp.getWidth(); x++)
            for (int y = 0; y < bmp.getHeight(); y++)
                if (Math.abs(Color.red(bmp.getPixel(x, y)) - Color.red(rgb)) + Math.abs(Color.green(bmp.getPixel(x, y)) - Color.green(rgb))
                        + Math.abs(Color.blue(bmp.getPixel(x, y)) - Color.blue(rgb)) < 12) n++;
        return n;
    }

    // Job 25: Home's tiles show the library's pictures when Home shows (here, back from About, and
    // when the app is shown again).
    @Test
    public void homeTilesShowTheLibrarysPictures() throws Exception {
        TestMedia.addImage("a.png");
        TestMedia.addAudio("s.mp3", "Ann", "First");
        click(R.id.viewHome, R.id.imageButtonAbout);
        run.page.onBackPressed();
        PageRun.settle(300);
        assertTrue(pixels((ImageView) view(R.id.ImageViewPhoto1), 0x3366cc) > 100);
        assertTrue(pixels((ImageView) view(R.id.ImageViewMusic1), 0xcc6633) > 100);
        // And again after the user has left the app and come back.
        run.controller.pause().stop().restart().start().resume();
        PageRun.settle(300);
        assertTrue(pixels((ImageView) view(R.id.ImageViewPhoto1), 0x3366cc) > 100);
    }

    // Job 27: About shows the trial; its settings page starts the media server and sets what it shares and its name.
    @Test
    public void aboutShowsTheTrialAndSettingsDriveTheMediaServer() throws Exception {
        UPnPDMSWrapper dms = (UPnPDMSWrapper) js("HufUPnPDMSPlugin");
        click(R.id.viewHome, R.id.imageButtonAbout);
        int days = ((ProductActivation) js("HUFPRODUCTACTIVATION")).checkRemainingDays();
        assertEquals(String.valueOf(days), text(R.id.AboutPageActivationDays));
        assertEquals(View.VISIBLE, view(R.id.AboutPageActivationButton).getVisibility());

        click(R.id.viewAbout, R.id.AboutPageDMSSettingButton);
        assertEquals("DMSSetting", layout.getCurrentViewName());
        view(R.id.checkBoxDMSSettingEnable).performClick();
        run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "DMS Start");
        assertTrue(((CheckBox) view(R.id.checkBoxDMSSettingEnable)).isChecked());
        assertTrue(text(R.id.textViewDMSSettingPageEnableResult).startsWith("http://127.0.0.1:"));
        assertEquals(View.VISIBLE, view(R.id.layoutDMSSettingDetails).getVisibility());
        assertEquals("Home Media", text(R.id.textViewDMSSettingPageFriendlyName));

        // The box shows the music shared; a click stops sharing it.
        assertTrue(((CheckBox) view(R.id.checkBoxDMSSettingMusicEnable)).isChecked());
        view(R.id.checkBoxDMSSettingMusicEnable).performClick();
        PageRun.idle();
        assertEquals("false", dms.callNativeUPnPMethod("getShareAudio", "[true]"));

        view(R.id.checkBoxDMSSettingEnable).performClick();
        run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "DMS Stop");
        PageRun.idle();
        assertEquals(View.GONE, view(R.id.layoutDMSSettingDetails).getVisibility());
    }

    // Job 28: a song tap opens the music player with the song's details; its buttons drive HUFPALAUDIOPLAYER.
    @Test
    public void aSongTapOpensTheMusicPlayerWhoseButtonsDriveThePlayer() throws Exception {
        final int P = R.id.viewMusicPlayer;
        for (String name : new String[] { "s1.mp3", "s2.mp3" }) {
            String path = TestMedia.addAudio(name, "Ann", "First").path;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.page, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        AudioPlayer audio = (AudioPlayer) js("HUFPALAUDIOPLAYER");
        click(R.id.viewHome, R.id.buttonMusic);
        run.songs();
        PageRun.settle(200);
        run.songRow("s2").performClick();
        PageRun.settle(300);
        assertEquals("MusicPlayer", layout.getCurrentViewName());
        assertEquals("s2", text(P, R.id.textViewTitle));
        assertEquals("Ann", text(P, R.id.textViewArtist));
        assertEquals(2, ((DecorFlow) ((ViewGroup) view(R.id.decorFlowWrap)).getChildAt(0)).getCount());
        assertTrue(audio.isPlaying());
        assertTrue(audio.getPlayingUri().endsWith("s2.mp3"));

        view(P, R.id.btnMusicPlayPause).performClick();
        assertTrue(audio.isPaused());
        view(P, R.id.btnMusicPlayPause).performClick();
        assertTrue(audio.isPlaying());
        view(P, R.id.btnMusicStop).performClick();
        assertTrue(audio.isStopped());
        click(P, R.id.TopBackButton);
        assertEquals("MusicBrowser", layout.getCurrentViewName());
    }

    private void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Job 29: a photo tapped in the photo browser shows; a pinch zooms it to twice its size, a drag pans it.
    @Test
    public void aTappedPhotoShowsAndZoomsAndPans() throws Exception {
        TestMedia.addImage("a.png");
        click(R.id.viewHome, R.id.buttonPhoto);
        run.tapFirst(R.id.viewPhotoBrowser, "photo_folder", false);
        PageRun.settle(300);
        run.tapFirst(R.id.viewPhotoBrowser, "photo_file", false);
        run.take("huf.pal.PhotoPlayer.onImgLoadComplete", "0");
        PageRun.settle(500);
        assertEquals("PhotoPlayer", layout.getCurrentViewName());
        final ImageView image = (ImageView) ((ViewGroup) view(R.id.photoDisplay)).getChildAt(0);
        assertEquals(1f, image.getAlpha(), 0f);
        assertTrue(showsBitmap(image));

        // Pinch out around the middle of the display to twice the size, then pan to the right.
        View ui = view(R.id.photoPlayerUI);
        float cx = run.page.getWindowManager().getDefaultDisplay().getWidth() / 2f;
        float cy = run.page.getWindowManager().getDefaultDisplay().getHeight() / 2f;
        touch(ui, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(ui, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        touch(ui, MotionEvent.ACTION_MOVE, cx - 40, cy, cx + 40, cy);
        touch(ui, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        touch(ui, MotionEvent.ACTION_UP, cx - 40, cy);
        waitFor(() -> Math.abs(image.getScaleX() - 2f) < 0.01f);
        Thread.sleep(100);
        PageRun.idle();
        touch(ui, MotionEvent.ACTION_DOWN, cx, cy);
        touch(ui, MotionEvent.ACTION_MOVE, cx + 30, cy);
        touch(ui, MotionEvent.ACTION_UP, cx + 30, cy);
        waitFor(() -> Math.abs(image.getX() - 30f) < 0.01f);
    }
}
