package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Started by HUFPALCORE.startDataReceiverExp(pipeId) with the extra "pipeId": takes the pipe id
 * and returns to the host.
 */
public class DataReceiverExp extends Activity {
    private static final String TAG = "DataReceiverExp";
    private String mPipeId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPipeId = getIntent().getStringExtra("pipeId");
        Log.d(TAG, "pipeId: " + mPipeId);
        finish();
    }
}
