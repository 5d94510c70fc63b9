package com.torletro;

import com.torletro.huf.IHufJS;
import com.torletro.huf4android.PageRun;
import com.torletro.huf4android.RecordingWebView;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;
import com.torletro.wonton.ProductActivation;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start run (not part of the test suite; see README "Start"): MainPage launched under
 * Robolectric with the MediaStore stand-in holding a few files written here; MainPage.html runs its
 * own setupPage, and the media server is started through the page as a user starts it (About, the
 * media-server settings, the enable check box).
 * Prints what came back. With -Dstart.seconds=N it keeps running N seconds so that the servers can
 * be used from outside on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private static final String DMS_CALLBACK = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";

    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        TestMedia.install();
        TestMedia.addImage("photo.png");
        TestMedia.addVideo("clip.mp4");
        TestMedia.addAudio("song.mp3", "Artist", "Album");

        PageRun run = new PageRun(null);
        try {
            StringBuilder names = new StringBuilder();
            for (Field f : IHufJS.class.getFields()) {
                if (f.getName().startsWith("JS_") && run.js((String) f.get(null)) != null)
                    names.append(' ').append(f.get(null));
            }
            print("objects registered:" + names);
            print("page loaded: " + RecordingWebView.urls.get(0));
            // The page ran its own huf.setupPage when it finished loading: the trial check, then Home.
            print("page called: " + RecordingWebView.calls("huf.setupPage").get(0));
            ProductActivation activation = (ProductActivation) run.js("HUFPRODUCTACTIVATION");
            print("trial: isActivated=" + activation.isActivated() + " remaining days=" + activation.checkRemainingDays());
            LayoutManager layout = (LayoutManager) run.js("HUFLAYOUTMANAGER");
            print("page shown: " + layout.getCurrentViewName());

            // Home's buttons open the browsers fed from the local library.
            DeviceBrowsePlugin library = (DeviceBrowsePlugin) run.js("HUFPALLOCALDEVICEBROWSE");
            String[] roots = { "id_medialibrary_image_localmedia", "id_medialibrary_video_localmedia",
                    "id_medialibrary_music_localmedia_one" };
            for (String root : roots) {
                JSONObject result = new JSONObject(library.browse(root, 0, 100, "start", "", "", true));
                print("library " + root + ": " + result.getString("errCode") + ", "
                        + result.getJSONArray("result").length() + " entries");
            }

            // The media server, started as a user starts it: About, its media-server settings, the enable check box.
            run.page.findViewById(R.id.imageButtonAbout).performClick();
            PageRun.settle(400);
            run.page.findViewById(R.id.AboutPageDMSSettingButton).performClick();
            PageRun.settle(400);
            print("page shown: " + layout.getCurrentViewName());
            run.page.findViewById(R.id.checkBoxDMSSettingEnable).performClick();
            String answer = null;
            for (int i = 0; i < 250 && answer == null; i++) {
                PageRun.idle();
                for (String call : RecordingWebView.calls())
                    if (call.startsWith(DMS_CALLBACK + "(\"DMS Start\""))
                        answer = call;
                Thread.sleep(20);
            }
            if (answer == null) {
                print("media server: no answer");
            } else {
                org.json.JSONArray args = new org.json.JSONArray(
                        "[" + answer.substring(DMS_CALLBACK.length() + 1, answer.length() - 1) + "]");
                JSONObject status = new JSONObject(args.getString(1));
                print("media server: " + status.optString("Status") + ", Location " + status.optString("Location"));
            }

            long seconds = Long.getLong("start.seconds", 0L);
            if (seconds > 0) {
                print("running " + seconds + " s");
                long end = System.currentTimeMillis() + seconds * 1000;
                while (System.currentTimeMillis() < end) {
                    PageRun.idle();
                    Thread.sleep(50);
                }
            }
        } finally {
            run.destroy();
            print("stopped");
        }
    }
}
