package com.torletro.player;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: keeps every URL (page and "javascript:" calls) that Java loads into a WebView.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> urls = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    /** The "javascript:" calls that begin with the given text (function name, maybe with arguments). */
    public static List<String> calls(String function) {
        List<String> out = new ArrayList<String>();
        for (String u : urls)
            if (u.startsWith("javascript:try{" + function))
                out.add(u);
        return out;
    }
}
