package com.torletro.spark.update;

import android.app.Activity;

import com.torletro.huf.IHufJS;

/**
 * Script object "HUFUPDATE": made by MainPage with its activity and bridge.
 */
public class Update {
    private Activity mActivity;
    private IHufJS mHufJS;

    public Update(Activity activity, IHufJS hufJS) {
        mActivity = activity;
        mHufJS = hufJS;
    }
}
