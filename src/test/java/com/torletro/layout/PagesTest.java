package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.dms.kernel.UPnPDMSWrapper;
import com.torletro.huf4android.NativeDialog;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.PhotoPlayer;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 24-29: the native pages as the page shows them from Home's buttons, taps and keys; the
 * play-to page and the photo player's gestures are driven as the page should drive them (waiting
 * for the page, issues 13/14).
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
    private boolean showsBitmap(int id) {
        Drawable drawable = ((ImageView) view(id)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                && !((BitmapDrawable) drawable).getBitmap().isRecycled();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

        // The box starts unchecked: two clicks share, then stop sharing, the music.
        view(R.id.checkBoxDMSSettingMusicEnable).performClick();
        view(R.id.checkBoxDMSSettingMusicEnable).performClick();
        idle();
        assertEquals("false", dms.callNativeUPnPMethod("getShareAudio", "[true]"));
        assertFalse(((CheckBox) view(R.id.checkBoxDMSSettingMusicEnable)).isChecked());

        view(R.id.DMSSettingPageFriendlyNameButton).performClick();
        NativeDialog name = (NativeDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((LinearLayout) name.findViewById(R.id.linearLayoutEditText)).getChildAt(0)).setText("Living room");
        name.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Living room", text(R.id.textViewDMSSettingPageFriendlyName));

        view(R.id.checkBoxDMSSettingEnable).performClick();
        run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "DMS Stop");
        idle();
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

    /** The photo shown as the page's showPhoto shows it, faded in. */
    private ImageView showPhoto(PhotoPlayerController photo, String path) throws Exception {
        ((PhotoPlayer) js("HUFPHOTOPLAYER")).loadThumbImage(path, "0", "0");
        idle();
        int key = photo.createImageEffect(0);
        photo.setCurrImageEffect(key, -1, -1, -1);
        photo.procImageEffectCommand(key, "alpha", "Reset", 100, "1");
        photo.startDrawPhotoCanvas(true);
        final ImageView image = (ImageView) ((ViewGroup) view(R.id.photoDisplay)).getChildAt(0);
        waitFor(() -> image.getAlpha() == 1f);
        return image;
    }

    // Job 29, waiting for the page: a photo tap shows no photo yet (the page shows it at the first fade
    // end, the last page's, before the photo page has its surface), onReloadImageCache shows the photo
    // again after each effect, and the slide show and enhance handlers are empty. The page is shown
    // and the photo drawn here as the page's showPhoto does.
    @Test
    public void photoPlayerDrawsEffectsZoomsPansAndReportsEnhanceButtons() throws Exception {
        PhotoPlayerController photo = (PhotoPlayerController) js("HUFPHOTOPLAYERCONTROLLER");
        run.show("PhotoPlayer");
        String path = run.png("photo.png", Color.RED);
        showPhoto(photo, path);
        // The page, which did not show this page itself, shows it again at the end of that fade-in.
        assertTrue(run.await("huf.PhotoPlayerController.onReloadImageCache()", 5000));
        PageRun.settle(300);
        final ImageView image = showPhoto(photo, path);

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
        idle();
        touch(ui, MotionEvent.ACTION_DOWN, cx, cy);
        touch(ui, MotionEvent.ACTION_MOVE, cx + 30, cy);
        touch(ui, MotionEvent.ACTION_UP, cx + 30, cy);
        waitFor(() -> Math.abs(image.getX() - 30f) < 0.01f);

        photo.showHidePhotoEnhancePopup(true);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecordingWebView.urls.clear();
        popup.getContentView().findViewById(R.id.btnAutoFix).performClick();
        popup.getContentView().findViewById(R.id.btnSave).performClick();
        assertEquals(1, named("huf.PhotoPlayerController.onAutoFixButtonClick").size());
        assertEquals(1, named("huf.PhotoPlayerController.onSaveButtonClick").size());
    }

    // Job 20, waiting for the page: it shows the play-to page without its module, devices, list or position.
    @Test
    public void playToPageShowsDevicesPositionVolumeArrowAndReportsButtons() throws Exception {
        final int P = R.id.viewVideoPlayerDMR;
        VideoPlayerDMRController playTo = (VideoPlayerDMRController) js("HUFVIDEOPLAYERDMRCONTROLLER");
        // Volume reports are taken 3 s after the controller was made; one may come before the page was shown.
        Thread.sleep(3100);
        playTo.setVolume("40");
        playTo.setCurrentModule("video");
        playTo.setPlayList(3);
        click(R.id.viewHome, R.id.buttonWebcam);
        playTo.setPlayFromTitle("Phone");
        playTo.setPlayToTitle("TV");
        playTo.refreshUI(run.png("movie.png", Color.RED));
        playTo.setDuration("1:00");
        playTo.setCurrent("0:10");
        playTo.setPosition(0.456f);
        playTo.setVolume("0");
        idle();
        assertEquals("Phone", text(R.id.textViewPlayFromDevice));
        assertEquals("TV", text(R.id.textViewPlayToDevice));
        assertTrue(showsBitmap(R.id.playFromImageView));
        assertTrue(showsBitmap(R.id.playToImageView));
        assertEquals("1:00", text(P, R.id.textViewDuration));
        assertEquals("0:10", text(P, R.id.textViewCurrent));
        assertEquals(45, ((SeekBar) view(R.id.seekBarTime)).getProgress());
        assertEquals(R.drawable.state_controller_volume_mute,
                shadowOf(((ImageView) view(R.id.ImageButtonVolume)).getDrawable()).getCreatedFromResId());

        playTo.showArrowAnimation();
        playTo.drawArrow();
        ImageView arrow = (ImageView) view(R.id.ArrowVImageView);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(2000, ((ClipDrawable) arrow.getDrawable()).getLevel());

        view(R.id.ImageButtonRepeat).performClick();
        assertTrue(view(R.id.ImageButtonRepeat).isSelected());
        RecordingWebView.urls.clear();
        SeekBar seekBarTime = (SeekBar) view(R.id.seekBarTime);
        shadowOf(seekBarTime).getOnSeekBarChangeListener().onProgressChanged(seekBarTime, 37, true);
        assertTrue(RecordingWebView.calls().contains("huf.VideoPlayerDMRController.updateSeek(\"0.37\")"));
    }
}
