package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.DecorFlow;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 8: the native pages, switched and driven through HUFLAYOUTMANAGER and the registered page
 * controllers as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private PageRun run;
    private LayoutManager layout;

    @Before
    public void setUp() {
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

    private static void clearCalls() {
        RecordingWebView.urls.clear();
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
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void click(String prefix, int... ids) {
        click(R.id.pagesLayer, prefix, ids);
    }

    private void click(int page, String prefix, int... ids) {
        clearCalls();
        for (int id : ids)
            view(page, id).performClick();
        assertEquals(ids.length, named(prefix).size());
    }

    private static final String[] PAGES = { "Home", "PhotoBrowser", "VideoBrowser", "MusicBrowser", "VideoPlayerDMR",
            "About", "DMSSetting", "PhotoPlayer", "MusicPlayer" };
    private static final int[] VIEWS = { R.id.viewHome, R.id.viewPhotoBrowser, R.id.viewVideoBrowser, R.id.viewMusicBrowser,
            R.id.viewVideoPlayerDMR, R.id.viewAbout, R.id.viewDMSSetting, R.id.viewPhotoPlayer, R.id.viewMusicPlayer };

    @Test
    public void switchesEachPageKeepsItOnRotationAndPassesMediaKeys() {
        // What the page hands the music player before showing it: the play list's album art and the volume.
        MusicPlayerController music = (MusicPlayerController) js("HUFMUSICPLAYERCONTROLLER");
        music.setAlbumArtURI("");
        music.setVolume("0.5");
        for (int i = 0; i < PAGES.length; i++) {
            clearCalls();
            run.show(PAGES[i]);
            assertEquals(PAGES[i], layout.getCurrentViewName());
            assertEquals(View.VISIBLE, view(VIEWS[i]).getVisibility());
            if (i > 0) {
                // The last page is hidden after the fade; leave and start each report begin and end once.
                assertEquals(View.GONE, view(VIEWS[i - 1]).getVisibility());
                assertEquals(2, named("huf.LayoutManager.animBeginCallback").size());
                assertEquals(2, named("huf.LayoutManager.animEndCallback").size());
            }
        }
        run.show("VideoPlayerDMR");
        rotate();
        assertEquals(View.VISIBLE, view(R.id.viewVideoPlayerDMR).getVisibility());
        assertEquals(View.GONE, view(R.id.viewMusicPlayer).getVisibility());
        assertEquals("VideoPlayerDMR", layout.getCurrentViewName());

        clearCalls();
        run.page.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        run.show("About");
        run.page.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(1, named("huf.VideoPlayerDMRController.nextPressed").size());
        assertEquals(1, named("huf.MusicPlayerController.onPreviousButtonClick").size());
    }

    @Test
    public void homeShowsIconsAndReportsItsButtons() throws Exception {
        HomeController home = (HomeController) js("HUFHOMECONTROLLER");
        run.show("Home");
        home.setIcon("Photo", run.png("cover.png", Color.RED));
        idle();
        assertTrue(showsBitmap(R.id.ImageViewPhoto1));
        assertTrue(showsBitmap(R.id.ImageViewPhoto2));

        rotate();
        assertTrue(showsBitmap(R.id.ImageViewPhoto1));
        click("huf.HomeController.", R.id.buttonMusic, R.id.buttonPhoto, R.id.buttonVideo, R.id.buttonWebcam, R.id.imageButtonAbout);
        for (String button : new String[] { "music", "photo", "video", "webcam", "about" })
            assertEquals(1, named("huf.HomeController." + button + "BtnClicked").size());

        // Leaving Home puts every thumbnail back on its default art.
        run.show("About");
        for (int id : new int[] { R.id.ImageViewPhoto1, R.id.ImageViewMusic1, R.id.ImageViewVideo1, R.id.ImageViewWebcam })
            assertTrue(showsBitmap(id));
    }

    @Test
    public void aboutAndSettingsReportTheirButtonsAndShowWhatThePageSets() {
        AboutController about = (AboutController) js("HUFABOUTCONTROLLER");
        about.setVersion("2.0.1");
        about.setTrialDays("12");
        run.show("About");
        assertEquals("2.0.1", text(R.id.AboutPageVersionNum));
        assertEquals("12", text(R.id.AboutPageActivationDays));
        click("huf.AboutController.", R.id.AboutPageActivationButton, R.id.AboutPageDMSSettingButton,
                R.id.AboutPageMiracastSettingButton, R.id.AboutPageUserGuideButton);
        assertEquals(1, named("huf.AboutController.userGuideBtnClicked").size());
        about.setActivationVisible(false);
        assertEquals(View.GONE, view(R.id.AboutPageActivationButton).getVisibility());

        DMSSettingController settings = (DMSSettingController) js("HUFDMSSETTINGCONTROLLER");
        settings.setServerState(true, "Running");
        settings.setSharedType("Music", true, "Shared");
        settings.setRendererState(false, "Stopped");
        settings.setFriendlyName("Living room");
        settings.setSSID("homenet");
        run.show("DMSSetting");
        rotate();
        assertTrue(((CheckBox) view(R.id.checkBoxDMSSettingEnable)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkBoxDMSSettingMusicEnable)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkBoxDMSSettingRendererEnable)).isChecked());
        assertEquals("Running", text(R.id.textViewDMSSettingPageEnableResult));
        assertEquals("Stopped", text(R.id.textViewDMSSettingPageMediaRendererResult));
        assertEquals("Living room", text(R.id.textViewDMSSettingPageFriendlyName));
        assertEquals("homenet", text(R.id.textViewNetworkInformationSSID));
        assertEquals(View.VISIBLE, view(R.id.layoutDMSSettingDetails).getVisibility());

        click("huf.DMSSettingController.", R.id.DMSSettingPageEnableButton, R.id.DMSSettingPageMusicButton,
                R.id.DMSSettingPageVideoButton, R.id.DMSSettingPagePhotoButton, R.id.DMSSettingPageFriendlyNameButton,
                R.id.DMSSettingPageRendererButton, R.id.DMSSettingPageClearListButton, R.id.NetworkInformationButton);
        click("huf.DMSSettingController.", R.id.checkBoxDMSSettingEnable, R.id.checkBoxDMSSettingMusicEnable,
                R.id.checkBoxDMSSettingVideoEnable, R.id.checkBoxDMSSettingPhotoEnable, R.id.checkBoxDMSSettingRendererEnable);
        assertTrue(RecordingWebView.calls().contains("huf.DMSSettingController.enableCheckBoxClicked(\"false\")"));
        assertTrue(RecordingWebView.calls().contains("huf.DMSSettingController.videoCheckBoxClicked(\"true\")"));

        settings.setServerState(false, "Stopped");
        assertEquals(View.GONE, view(R.id.layoutDMSSettingDetails).getVisibility());
    }

    @Test
    public void musicPlayerShowsTheItemAndReportsItsButtons() {
        final int P = R.id.viewMusicPlayer;
        MusicPlayerController music = (MusicPlayerController) js("HUFMUSICPLAYERCONTROLLER");
        music.setAlbumArtURI("");
        music.setAlbumArtURI("");
        music.setPlayitemInfo("Song", "Album", "Artist", "", "200000", "/sdcard/song.mp3");
        music.setDuration("200000");
        music.setVolume("0.5");
        run.show("MusicPlayer");
        assertEquals("Song", text(R.id.textViewTitle));
        assertEquals("Artist", text(R.id.textViewArtist));

        music.setPlayingProgress("0.25");
        music.setCurrentPositionText("0:50");
        music.setDurationText("3:20");
        music.setRepeatState("true");
        music.setShuffleState("true");
        assertEquals(25, ((SeekBar) view(P, R.id.seekBar)).getProgress());
        assertEquals("0:50", text(P, R.id.textViewCurrent));
        assertEquals("3:20", text(P, R.id.textViewDuration));
        assertTrue(view(P, R.id.btnMusicRepeat).isSelected());
        assertTrue(view(P, R.id.btnMusicShuffle).isSelected());
        ViewGroup flowWrap = (ViewGroup) view(R.id.decorFlowWrap);
        assertEquals(2, ((DecorFlow) flowWrap.getChildAt(0)).getCount());

        click(P, "huf.MusicPlayerController.on", R.id.TopBackButton, R.id.btnMusicRepeat, R.id.btnMusicPlayPause,
                R.id.btnMusicStop, R.id.btnMusicShuffle);
        assertEquals(1, named("huf.MusicPlayerController.onBackButtonClick").size());
        clearCalls();
        view(P, R.id.btnMusicNext).performClick();
        assertTrue(RecordingWebView.calls().contains("huf.MusicPlayerController.onNextButtonClick()"));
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

    @Test
    public void photoPlayerDrawsEffectsZoomsPansAndReportsEnhanceButtons() throws Exception {
        PhotoPlayerController photo = (PhotoPlayerController) js("HUFPHOTOPLAYERCONTROLLER");
        run.show("Home");
        clearCalls();
        run.show("PhotoPlayer");
        assertEquals(2, named("huf.LayoutManager.animEndCallback").size());

        ((PhotoPlayer) js("HUFPHOTOPLAYER")).loadThumbImage(run.png("photo.png", Color.RED), "0", "0");
        idle();
        int key = photo.createImageEffect(0);
        photo.setCurrImageEffect(key, -1, -1, -1);
        photo.procImageEffectCommand(key, "alpha", "Reset", 100, "1");
        photo.startDrawPhotoCanvas(true);
        final ImageView image = (ImageView) ((ViewGroup) view(R.id.photoDisplay)).getChildAt(0);
        waitFor(() -> image.getAlpha() == 1f);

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
        clearCalls();
        popup.getContentView().findViewById(R.id.btnAutoFix).performClick();
        popup.getContentView().findViewById(R.id.btnSave).performClick();
        assertEquals(1, named("huf.PhotoPlayerController.onAutoFixButtonClick").size());
        assertEquals(1, named("huf.PhotoPlayerController.onSaveButtonClick").size());
    }

    @Test
    public void playToPageShowsDevicesPositionVolumeArrowAndReportsButtons() throws Exception {
        final int P = R.id.viewVideoPlayerDMR;
        VideoPlayerDMRController playTo = (VideoPlayerDMRController) js("HUFVIDEOPLAYERDMRCONTROLLER");
        // Volume reports are taken 3 s after the controller was made; one may come before the page was shown.
        Thread.sleep(3100);
        playTo.setVolume("40");
        playTo.setCurrentModule("video");
        playTo.setPlayList(3);
        run.show("VideoPlayerDMR");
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

        click("huf.VideoPlayerDMRController.", R.id.ImageButtonRepeat, R.id.ImageButtonPrevious, R.id.ImageButtonNext,
                R.id.ImageButtonRandom, R.id.ImageButtonPlay, R.id.ImageButtonPause);
        assertTrue(view(R.id.ImageButtonRepeat).isSelected());
        clearCalls();
        SeekBar seekBarTime = (SeekBar) view(R.id.seekBarTime);
        shadowOf(seekBarTime).getOnSeekBarChangeListener().onProgressChanged(seekBarTime, 37, true);
        assertTrue(RecordingWebView.calls().contains("huf.VideoPlayerDMRController.updateSeek(\"0.37\")"));
    }
}
