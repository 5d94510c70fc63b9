package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.TestMedia;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.NativeDialog;
import com.torletro.huf4android.PageRun;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.DecorFlow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What MainPage.html joins for the browsers (view-by, tabs, the home
 * network's servers, the bottom bar's playlists, the list switch, camera, menu, About) and the
 * album-art caches after MainPage is launched again; each through the native views and the page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageJoinsTest {
    private PageRun run;

    @Before
    public void setUp() {
        TestMedia.install();
    }

    @After
    public void tearDown() {
        if (run != null)
            run.destroy();
    }

    private View view(int id) {
        return run.page.findViewById(id);
    }

    /** A native click, then the page's cross-fade run to its end (the top bar's lock too). */
    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Opens a top-bar popup of the page and clicks an item of it. */
    private void choose(View page, int button, int item) {
        click(page.findViewById(button));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView().findViewById(item));
    }

    /** The titles in the page's photo or video list. */
    private static List<String> rows(View page) throws InterruptedException {
        PageRun.settle(300);
        ListView list = (ListView) page.findViewById(R.id.cllistView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.clListViewTitle);
            if (title.getVisibility() == View.VISIBLE)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The titles once the title given is among them: a media server answers in its own time. */
    private static List<String> rowsWith(View page, String title) throws InterruptedException {
        List<String> titles = rows(page);
        for (int i = 0; i < 30 && !titles.contains(title); i++)
            titles = rows(page);
        return titles;
    }

    private static View row(View page, int index) {
        return ((ListView) page.findViewById(R.id.cllistView)).getChildAt(index);
    }

    /** A Home button's browser, switched to its list through the top bar. */
    private View openList(int homeButton, int pageRoot) {
        click(view(homeButton));
        View page = view(pageRoot);
        choose(page, R.id.TopButtonViewByListGrid, R.id.TopViewByList);
        return page;
    }

    /** The page's text dialog, answered with the text given. */
    private void answer(String text) {
        PageRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((LinearLayout) dialog.findViewById(R.id.linearLayoutEditText)).getChildAt(0)).setText(text);
        ((NativeDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        PageRun.idle();
    }

    // The view-by choices and the tabs browse the library's views.
    @Test
    public void viewByAndTabsBrowseTheLibrarysViews() throws Exception {
        TestMedia.addVideo("a.mp4");
        TestMedia.Item b = TestMedia.addVideo("b.mp4");
        ContentValues shorter = new ContentValues();
        shorter.put("duration", 5000);
        RuntimeEnvironment.getApplication().getContentResolver().update(b.uri, shorter, null, null);
        run = new PageRun(null);
        View page = openList(R.id.buttonVideo, R.id.RootVideoBrowser);
        assertEquals(Arrays.asList("TestMedia"), rows(page));
        click(row(page, 0));
        assertEquals(Arrays.asList("a", "b"), rows(page));

        choose(page, R.id.TopButtonViewBy, R.id.TopViewByDuration);
        assertEquals(Arrays.asList("b", "a"), rows(page));
        choose(page, R.id.TopButtonViewBy, R.id.TopViewByDate);
        List<String> days = rows(page);
        assertEquals(1, days.size());
        assertFalse(days.contains("a"));
        choose(page, R.id.TopButtonViewBy, R.id.TopViewByAll);
        assertEquals(Arrays.asList("a", "b"), rows(page));

        click(page.findViewById(R.id.TopImageButtonPlaylist));
        assertEquals(Collections.emptyList(), rows(page));
        click(page.findViewById(R.id.TopImageButtonLocal));
        assertEquals(Arrays.asList("TestMedia"), rows(page));
    }

    // Home lists the media servers found; one opens (all its videos, or its folders) and a video plays from its URL.
    // A Browse refused while the server's access question is pending.
    @Test
    public void homeTabBrowsesAMediaServerAndPlaysFromItsUrl() throws Exception {
        View page = homeTab();
        try {
            click(row(page, 0));
            // The server asks whether this device may browse it: Allow.
            run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "AccessNotification");
            // Tapped again while the question is pending: the server refuses that Browse (501); it
            // shows once the user has answered.
            click(row(page, 0));
            assertEquals("501", new JSONObject(run.take("huf.pal.onControlPoint", "Browse")[2]).getString("ErrorCode"));
            PageRun.idle();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutButtons)).getChildAt(1).performClick();
            assertEquals(Arrays.asList("clip"), rowsWith(page, "clip"));
            choose(page, R.id.TopButtonViewBy, R.id.TopViewByFolder);
            click(row(page, rowsWith(page, "Video").indexOf("Video")));
            assertEquals(Arrays.asList("clip"), rowsWith(page, "clip"));
            // A server's items have its own bar (save to, play to); Back leaves the edit mode.
            assertNotNull(bar(page, 0).findViewById(R.id.btn_saveto));
            click(page.findViewById(R.id.TopBackButton));
            click(row(page, 0));
            Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
            assertEquals("com.torletro.layout.VideoPlayerController", started.getComponent().getClassName());
            String url = new JSONArray(HufHost.JSONArugmentObj.sVideoArg).getJSONObject(0).getString("mediaResource");
            assertTrue(url, url.startsWith("http://127.0.0.1:"));
        } finally {
            ((com.torletro.dmc.kernel.UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
        }
    }

    /** This app's media server started with a video, and the video list's Home tab listing it. */
    private View homeTab() throws Exception {
        TestMedia.addVideo("clip.mp4");
        run = new PageRun(null);
        click(view(R.id.imageButtonAbout));
        click(view(R.id.AboutPageDMSSettingButton));
        click(view(R.id.checkBoxDMSSettingEnable));
        run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "DMS Start");
        run.page.onBackPressed();
        run.page.onBackPressed();
        View page = openList(R.id.buttonVideo, R.id.RootVideoBrowser);
        click(page.findViewById(R.id.TopImageButtonHome));
        run.take("huf.pal.onControlPoint", "DeviceAdded");
        assertEquals(Arrays.asList("Home Media"), rows(page));
        return page;
    }

    // The server's refusal reaches the page before its question: it still counts as
    // refused, and the container shows once the user has allowed.
    @Test
    public void browseRefusedBeforeTheQuestionShowsAfterAllow() throws Exception {
        View page = homeTab();
        try {
            String udn = new JSONArray(((com.torletro.dmc.kernel.UPnPDMCWrapper) run.js("HufUPnPDMCPlugin"))
                    .callNativeUPnPMethod("getDeviceList", "[]")).getJSONObject(0).getString("UDN");
            row(page, 0).performClick();
            run.page.AddJSFunction("huf.pal.onControlPoint", new String[] { "Browse", new JSONObject().put("UDN", udn)
                    .put("ObjectID", "0").put("Status", "Fail").put("ErrorCode", 501).put("ErrorDescription", "Action Failed").toString() });
            run.take("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", "AccessNotification");
            PageRun.idle();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutButtons)).getChildAt(1).performClick();
            assertEquals(Arrays.asList("clip"), rowsWith(page, "clip"));
        } finally {
            ((com.torletro.dmc.kernel.UPnPDMCWrapper) run.js("HufUPnPDMCPlugin")).callNativeUPnPMethod("uninit", "[]");
        }
    }

    /** The bottom bar of the page's edit mode, started by a long click on the row. */
    private View bar(View page, int row) {
        row(page, row).performLongClick();
        PageRun.idle();
        return ((ViewGroup) page.findViewById(R.id.layout_bottombar)).getChildAt(0);
    }

    // The bottom bar adds the checked videos to a new playlist, renames it and deletes it.
    @Test
    public void bottomBarAddsToRenamesAndDeletesPlaylists() throws Exception {
        TestMedia.addVideo("a.mp4");
        TestMedia.addVideo("b.mp4");
        run = new PageRun(null);
        View page = openList(R.id.buttonVideo, R.id.RootVideoBrowser);
        click(row(page, 0));
        click(bar(page, 1).findViewById(R.id.btn_add_to));
        ListView lists = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.itemlist);
        assertEquals(1, lists.getAdapter().getCount());
        lists.performItemClick(null, 0, 0);
        answer("Mine");

        click(page.findViewById(R.id.TopImageButtonPlaylist));
        assertEquals(Arrays.asList("Mine"), rows(page));
        click(row(page, 0));
        assertEquals(Arrays.asList("b"), rows(page));
        // A playlist's own bar: delete, neither add nor rename.
        View bar = bar(page, 0);
        assertNotNull(bar.findViewById(R.id.btn_delete));
        assertNull(bar.findViewById(R.id.btn_add_to));
        assertNull(bar.findViewById(R.id.btn_rename));
        click(page.findViewById(R.id.TopBackButton));
        click(page.findViewById(R.id.TopBackButton));
        assertEquals(Arrays.asList("Mine"), rows(page));

        click(bar(page, 0).findViewById(R.id.btn_rename));
        answer("Ours");
        assertEquals(Arrays.asList("Ours"), rows(page));
        click(bar(page, 0).findViewById(R.id.btn_delete));
        assertEquals(Collections.emptyList(), rows(page));
    }

    // The list chosen in the top bar is fed the open folder's items.
    @Test
    public void listSwitchFeedsTheNewList() throws Exception {
        for (String name : new String[] { "a.png", "b.png", "c.png" })
            TestMedia.addImage(name);
        run = new PageRun(null);
        click(view(R.id.buttonPhoto));
        View page = view(R.id.RootPhotoBrowser);
        // The grid shows once its worker has found it ready, as the other grid taps wait for.
        PageRun.settle(300);
        run.tapFirst(R.id.RootPhotoBrowser, "photo_folder", false);
        choose(page, R.id.TopButtonViewByListGrid, R.id.TopViewByList);
        assertEquals(Arrays.asList("a", "b", "c"), rows(page));
    }

    // The camera's return shows the new picture.
    @Test
    public void cameraReturnReloadsTheBrowser() throws Exception {
        TestMedia.addImage("a.png");
        run = new PageRun(null);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(run.page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
        View page = openList(R.id.buttonPhoto, R.id.RootPhotoBrowser);
        click(row(page, 0));
        click(page.findViewById(R.id.imageButtonCamera));
        Intent started = shadowOf(run.page).getNextStartedActivityForResult().intent;
        TestMedia.addImage("b.png");
        shadowOf(run.page).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("a", "b"), rows(page));
    }

    // Menu in the top bar's overflow shows About, with the app's version.
    @Test
    public void overflowMenuShowsAboutWithTheVersion() throws Exception {
        run = new PageRun(null);
        click(view(R.id.buttonPhoto));
        choose(view(R.id.RootPhotoBrowser), R.id.TopImageButtonOverFlow, R.id.ToolBtn);
        assertEquals("About", ((LayoutManager) run.js("HUFLAYOUTMANAGER")).getCurrentViewName());
        String version = run.page.getPackageManager().getPackageInfo(run.page.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) view(R.id.AboutPageVersionNum)).getText().toString());
    }

    // A song added while MainPage was closed has its album's art when MainPage is launched again.
    @Test
    public void songAddedBetweenLaunchesHasItsArt() throws Exception {
        TestMedia.addAudio("a.mp3", "Artist", "First");
        run = new PageRun(null);
        click(view(R.id.buttonMusic));
        run.destroy();
        TestMedia.addAudio("b.mp3", "Artist", "Second");
        run = new PageRun(null);
        click(view(R.id.buttonMusic));
        run.songs();
        run.songRow("b").performClick();
        PageRun.settle(300);
        DecorFlow flow = (DecorFlow) ((ViewGroup) view(R.id.decorFlowWrap)).getChildAt(0);
        assertEquals(2, flow.getAdapter().getCount());
        // The player's album flow takes "" as its unknown art.
        assertNotEquals("Unknown albumArtURI", flow.getAdapter().getItem(1));
    }
}
