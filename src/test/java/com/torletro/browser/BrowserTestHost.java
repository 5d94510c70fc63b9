package com.torletro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torletro.gridview.CLGLConfig;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A HufHost showing one browser page (inside a root with the id activity_main, as in the app). It
 * records the calls Java makes to the page script instead of sending them to the WebView.
 */
public class BrowserTestHost extends HufHost {
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public static BrowserTestHost start(int pageLayout) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserTestHost.class);
		intent.putExtra("layout", pageLayout);
		BrowserTestHost host = Robolectric.buildActivity(BrowserTestHost.class, intent).setup().get();
		fillGLConfig(host);
		return host;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout root = new RelativeLayout(this);
		root.setId(R.id.activity_main);
		getLayoutInflater().inflate(getIntent().getIntExtra("layout", R.layout.view_photobrowser), root, true);
		setContentView(root);
	}

	@Override
	public void CallJSFunction(String function, String[] parameters) {
		calls.add(function + (parameters == null ? "" : Arrays.toString(parameters)));
	}

	public WebView webView() {
		return mWebRuntime;
	}

	/** Runs the UI thread (its clock moving on) until the page has been sent the call (at most 10 s). */
	public boolean waitForCall(String call) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (calls.contains(call))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Lets background threads and the UI thread (and its clock) run for about ms milliseconds. */
	public static void settle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grid's layout values, as LayoutManager sets them at start (one spec for every type). */
	static void fillGLConfig(HufHost host) {
		CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(host);
		CLGLConfig.SlotSpec spec = new CLGLConfig.SlotSpec("test");
		spec.rowsPort = 3;
		spec.rowsLand = 2;
		spec.vSlotGap = 10;
		spec.hSlotGap = 10;
		spec.borderDrawable = R.drawable.browser_photo_file_bg;
		spec.checkboxBGDrawable = R.drawable.checkbox_bg;
		spec.checkboxDrawable = R.drawable.checkbox_check;
		spec.borderContentPos = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
		spec.contentHeight = 0.8f;
		spec.labelPosition = 0.9f;
		config.photoFileSlotViewSpec = config.photoFolderSlotViewSpec = config.photoDmsFileSlotViewSpec = spec;
		config.videoFileSlotViewSpec = config.videoFolderSlotViewSpec = config.videoDmsFileSlotViewSpec = spec;
		config.musicFileSlotViewSpec = config.musicFolderSlotViewSpec = config.musicDmsFileSlotViewSpec = spec;
		config.dmsSlotViewSpec = config.dmsFolderSlotViewSpec = spec;
		CLGLConfig.LabelSpec label = new CLGLConfig.LabelSpec();
		label.backgroundHeight = 0.25f;
		label.fontSize = 12;
		label.fontColor = Color.BLACK;
		label.backgroundColor = Color.TRANSPARENT;
		config.labelSpec = config.musicLabelSpec = config.playedLabelSpec = label;
	}

	/** A PNG of one colour in the app's files directory. */
	public File writeImage(String name, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
