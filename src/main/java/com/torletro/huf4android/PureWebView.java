package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the user guide page (asset UserGuide.html) in a plain WebView; Back returns to the host.
 */
public class PureWebView extends Activity {
    static final String USER_GUIDE_PAGE = "file:///android_asset/UserGuide.html";

    private WebView mWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.loadUrl(USER_GUIDE_PAGE);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
