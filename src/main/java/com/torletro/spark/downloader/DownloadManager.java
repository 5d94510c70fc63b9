package com.torletro.spark.downloader;

import android.app.Activity;

import com.torletro.huf.IHufJS;

/**
 * Script object "HUFDOWNLOADMANAGER": made by MainPage with its activity and bridge, released by
 * uinit() when MainPage is destroyed.
 */
public class DownloadManager {
    private Activity mActivity;
    private IHufJS mHufJS;

    public DownloadManager(Activity activity, IHufJS hufJS) {
        mActivity = activity;
        mHufJS = hufJS;
    }

    public void uinit() {
        mActivity = null;
        mHufJS = null;
    }
}
