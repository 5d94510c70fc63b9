package com.torletro.layout;

import android.os.Bundle;
import android.webkit.WebView;

import com.torletro.huf.IHufJS;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.CLSurfaceView;
import com.torletro.widget.KeyboardManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test host: the native-page part of MainPage (its photo player, layout manager, activity_main and
 * keyboard manager, set up in MainPage's order) on a HufHost, keeping the calls Java makes on the
 * page as "function(arg1,arg2)" lines.
 */
public class PagesHost extends HufHost {
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    private CLSurfaceView mSurfaceView = null;
    private PhotoPlayer mPhotoPlayer = null;
    private LayoutManager mLayoutManager = null;

    @Override
    protected void RegisterNativeObjects(IHufJS host) {
        super.RegisterNativeObjects(host);
        mSurfaceView = new CLSurfaceView(this);
        mPhotoPlayer = new PhotoPlayer(this, mSurfaceView, host);
        host.addJavascriptInterface(mPhotoPlayer, "HUFPHOTOPLAYER");
        mLayoutManager = new LayoutManager(this);
        host.addJavascriptInterface(mLayoutManager, "HUFLAYOUTMANAGER");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLayoutManager.setup(mPhotoPlayer, mSurfaceView);
        if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
            mKeyboardManager = new KeyboardManager(mLayoutManager);
        }
    }

    /** What MainPage.onConfigurationChanged does when the orientation changes. */
    public void rotate() {
        mLayoutManager.preConfigChanged();
        setContentView(R.layout.activity_main);
        mLayoutManager.postConfigChanged();
    }

    public WebView webView() {
        return mWebRuntime;
    }

    public PhotoPlayer photoPlayer() {
        return mPhotoPlayer;
    }

    @Override
    public void CallJSFunction(String function, String[] parameters) {
        String joined = parameters == null ? "" : String.join(",", Arrays.asList(parameters));
        calls.add(function + "(" + joined + ")");
        super.CallJSFunction(function, parameters);
    }

    /** Calls whose text starts with the prefix. */
    public List<String> named(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String c : calls)
            if (c.startsWith(prefix))
                out.add(c);
        return out;
    }
}
