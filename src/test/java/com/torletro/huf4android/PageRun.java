package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torletro.gridview.CLGLConfig;
import com.torletro.gridview.gl.GLRootView;
import com.torletro.powerdvd.HPP130219_01.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * MainPage as the program starts it, for the tests and the start run (with RecordingWebView as
 * the WebView's shadow): launch, the page's load ending, the objects the page calls, and the calls
 * Java makes on the page.
 */
public class PageRun {
    public final ActivityController<MainPage> controller;
    public final MainPage page;
    private boolean destroyed = false;

    public PageRun(Intent intent) {
        RecordingWebView.urls.clear();
        if (intent == null)
            intent = new Intent(RuntimeEnvironment.getApplication(), MainPage.class);
        controller = Robolectric.buildActivity(MainPage.class, intent).setup();
        page = controller.get();
    }

    public WebView webView() {
        return page.mWebRuntime;
    }

    /** The object registered under the page's name for it. */
    public Object js(String name) {
        return shadowOf(page.mWebRuntime).getJavascriptInterface(name);
    }

    /** Lets background threads and the main looper (its clock moving on) run for about ms. */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page has been called with the given call, at most ms. */
    public boolean await(String call, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (RecordingWebView.calls().contains(call))
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    private final Set<Integer> taken = new HashSet<Integer>();

    /**
     * The first page call not taken yet of the function (any when null) whose first argument is
     * first (any when null), as {function, arguments...}; runs the main looper for it, at most 10 s.
     */
    public String[] take(String function, String first) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            List<String> calls = RecordingWebView.calls();
            for (int i = 0; i < calls.size(); i++) {
                String call = calls.get(i);
                int open = call.indexOf('(');
                if (taken.contains(i) || (function != null && !call.substring(0, open).equals(function)))
                    continue;
                JSONArray args = new JSONArray("[" + call.substring(open + 1, call.length() - 1) + "]");
                if (first == null || first.equals(args.optString(0, null))) {
                    taken.add(i);
                    String[] c = new String[args.length() + 1];
                    c[0] = call.substring(0, open);
                    for (int k = 0; k < args.length(); k++)
                        c[k + 1] = args.getString(k);
                    return c;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + function + "(" + first + ", ...) sent to the page");
    }

    public String lastCall() {
        List<String> calls = RecordingWebView.calls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            controller.pause().stop().destroy();
        }
    }

    /**
     * A user's tap on the activity's view with the id, once what the page has started (its setup
     * after the load, a cross-fade) has ended; then the page's answer and the cross-fade it starts.
     */
    public void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * A tap (long: held a second) on the first slot of the grid of the browser page rootId, whose
     * items have the given type (photo_folder, video_file...): the slot spec gives its gaps.
     */
    public void tapFirst(int rootId, String type, boolean longTap) {
        View root = page.findViewById(rootId);
        GLRootView grid = (GLRootView) ((ViewGroup) root.findViewById(R.id.gl_root_view_layout)).getChildAt(0);
        CLGLConfig.SlotSpec spec = CLGLConfig.AlbumSetPage.get(page).getSlotSpec(type);
        float x = spec.hSlotGap + 5, y = root.findViewById(R.id.gl_topbar_view).getHeight() + spec.vSlotGap + 5;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longTap)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The music browser's songs: the Songs of its top bar's view-by (it opens on the albums). */
    public void songs() {
        View music = page.findViewById(R.id.viewMusicBrowser);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        music.findViewById(R.id.TopButtonViewBy).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.TopViewBySongs).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The row with the given title in the music browser's list (songs grouped by album). */
    public View songRow(String title) {
        ViewGroup list = (ViewGroup) page.findViewById(R.id.viewMusicBrowser).findViewById(R.id.music_listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup rows = (ViewGroup) list.getChildAt(i).findViewById(R.id.musicListViewRowLists);
            for (int k = 0; rows != null && k < rows.getChildCount(); k++)
                if (title.equals(((TextView) rows.getChildAt(k).findViewById(R.id.musicListViewTitle)).getText().toString()))
                    return rows.getChildAt(k);
        }
        throw new AssertionError("no song " + title + " in the music list");
    }
}
