package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torletro.TestMedia;
import com.torletro.huf4android.NativeDialog;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 32: the photo page's enhancement popup (loading, enhancing and saving
 * the photo) and slide show, on a photo tapped in the photo browser that Home's photo button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPageJoinsTest {
    private PageRun run;
    private PhotoPlayer photos;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Pictures decode from their real bytes: a broken file gives none, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        TestMedia.install();
        TestMedia.addImage("a.png");
        TestMedia.addImage("b.png");
        File broken = new File(TestMedia.addImage("c.png").path);
        new FileOutputStream(broken).close();
        dir = broken.getParentFile();
        run = new PageRun(null);
        photos = (PhotoPlayer) run.js("HUFPHOTOPLAYER");
        run.page.findViewById(R.id.buttonPhoto).performClick();
        PageRun.settle(300);
        run.tapFirst(R.id.viewPhotoBrowser, "photo_folder", false);
        PageRun.settle(300);
        run.tapFirst(R.id.viewPhotoBrowser, "photo_file", false); // a.png
        run.take("huf.pal.PhotoPlayer.onImgLoadComplete", "0");
        PageRun.settle(500);
    }

    @After
    public void tearDown() {
        run.destroy();
    }

    private View view(int id) {
        return run.page.findViewById(R.id.viewPhotoPlayer).findViewById(id);
    }

    private View popup(int id) {
        PageRun.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private boolean isJpeg(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    private void saveAsNamed() {
        popup(R.id.btnSaveAs).performClick();
        NativeDialog ask = (NativeDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(qualifiers = "w320dp-mdpi")
    public void enhancementPopupFixesResetsSavesAndSavesAs() throws Exception {
        // The magic button is enabled once the full picture is in.
        assertTrue(view(R.id.btnMagic).isEnabled());
        view(R.id.btnMagic).performClick();
        assertFalse(popup(R.id.btnSave).isEnabled());
        // On a phone 320 px wide, the four enhancement buttons all show in the popup's row.
        for (int id : new int[] {R.id.btnAutoFix, R.id.btnAutoLighting, R.id.btnAutoContrast, R.id.btnAutoBalance})
            assertTrue(popup(id).getWidth() > 0 && popup(id).getRight() <= 320);
        popup(R.id.btnAutoFix).performClick();
        assertTrue(popup(R.id.btnSave).isEnabled());
        popup(R.id.btnReset).performClick();
        assertFalse(popup(R.id.btnSave).isEnabled());

        // Save: the photo is written over, taken in by the library, told; the popup closes.
        popup(R.id.btnAutoLighting).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup(R.id.btnSave).performClick();
        run.take("huf.pal.PhotoPlayer.onImgScanComplete", null);
        assertEquals("Saved a.png", ShadowToast.getTextOfLatestToast());
        assertFalse(window.isShowing());
        assertTrue(isJpeg("a.png"));
        // Auto lighting lifted the photo's shadows: its red was 0x33.
        assertTrue((ImageIO.read(new File(dir, "a.png")).getRGB(10, 10) >> 16 & 0xff) > 0x50);

        // Save as: the name asked (the photo's own, _1) gives a new JPEG beside it.
        view(R.id.btnMagic).performClick();
        popup(R.id.btnAutoContrast).performClick();
        saveAsNamed();
        run.take("huf.pal.PhotoPlayer.onImgSaveComplete", new File(dir, "a_1.jpg").getPath());
        assertTrue(isJpeg("a_1.jpg"));

        // The same name again: the user is asked before it is replaced.
        view(R.id.btnMagic).performClick();
        popup(R.id.btnAutoBalance).performClick();
        saveAsNamed();
        run.take("huf.pal.PhotoPlayer.onImgSaveFail", "NEW_JPEG");
        LinearLayout buttons = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.layoutButtons);
        buttons.getChildAt(0).performClick();
        run.take("huf.pal.PhotoPlayer.onImgSaveComplete", new File(dir, "a_1.jpg").getPath());
    }

    /** Moves the page timers' clock on by ms, then lets the loader, the fade and the drawing run. */
    private static void advance(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        PageRun.settle(600);
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Whether a picture is placed right of the photo shown, where a swipe brings the next one in. */
    private boolean nextPlaced() {
        ViewGroup display = (ViewGroup) view(R.id.photoDisplay);
        for (int i = 0; i < display.getChildCount(); i++)
            if (display.getChildAt(i).getX() > 0)
                return true;
        return false;
    }

    @Test
    public void slideShowStepsUntilTouchedOrPausedAndNeighboursArePreloaded() throws Exception {
        // Only the photo and its neighbour are loaded; the re-show loop would keep reloading.
        assertTrue(photos.isImageComplete("1"));
        assertFalse(photos.isImageComplete("2"));

        ImageButton playPause = (ImageButton) view(R.id.btnPlayPause);
        playPause.performClick();
        assertEquals(R.drawable.state_controller_pause, icon(playPause));
        advance(3000);
        // b.png is shown: c.png, which fails to decode, is loaded beside it and drawn there.
        run.take("huf.pal.PhotoPlayer.onImgLoadFailure", "2");
        assertTrue(nextPlaced());

        // A touch stops the show.
        View ui = view(R.id.photoPlayerUI);
        long now = SystemClock.uptimeMillis();
        ui.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ui.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(R.drawable.state_controller_play, icon(playPause));
        advance(3000);
        assertTrue(photos.isImageComplete("0"));

        // Started again it moves on to c.png (a.png is released); the app pausing stops it.
        playPause.performClick();
        advance(3000);
        assertFalse(photos.isImageComplete("0"));
        run.controller.pause();
        assertEquals(R.drawable.state_controller_play, icon(playPause));
    }
}
