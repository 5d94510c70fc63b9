package com.torletro.huf4android;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow of WebView (for every test: robolectric.properties) that keeps every URL loaded, so that each call Java makes on the page
 * ("javascript:try{f(...);}catch(e){...}") can be read back as "f(...)".
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final String HEAD = "javascript:try{";
    private static final String TAIL = ";}catch(e){console.log(e)}";
    public static final List<String> urls = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
    }

    /** The page calls made so far, as "function(args)". */
    public static List<String> calls() {
        List<String> out = new ArrayList<String>();
        for (String u : urls)
            if (u.startsWith(HEAD) && u.endsWith(TAIL))
                out.add(u.substring(HEAD.length(), u.length() - TAIL.length()));
        return out;
    }

    /** The page calls that begin with the given text (a function name, maybe with arguments). */
    public static List<String> calls(String function) {
        List<String> out = new ArrayList<String>();
        for (String c : calls())
            if (c.startsWith(function))
                out.add(c);
        return out;
    }
}
