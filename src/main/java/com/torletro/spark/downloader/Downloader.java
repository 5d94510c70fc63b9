/*
 * Copies the body of one HTTP URL into a local file on the calling thread, then reports a single
 * status to an optional listener. run() opens the connection and treats any code other than 200 as
 * a failure. It streams the body in 8 KB chunks. Any exception is logged and turns the status into
 * failed, with the exception text as the message. The connection is always disconnected before the
 * listener is told.
 */
package com.torletro.spark.downloader;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into one file. run() works on the calling thread and reports the outcome to
 * the update listener.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    /**
     * These are the status values passed to onStatusUpdate.
     */
    public static final int STATUS_FAILED = -101;
    public static final int STATUS_COMPLETE = 102;

    private String mUrl;
    private String mFilepath;
    private String mTicket = "";
    private int mMediaType = 0;
    private IOnUpdateListener mUpdateListener = null;

    public Downloader(String url, String filePath) {
        mUrl = url;
        mFilepath = filePath;
    }

    public void setUpdateListener(IOnUpdateListener listener) {
        mUpdateListener = listener;
    }

    public void setTicket(String ticket) {
        mTicket = ticket;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public String getFilepath() {
        return mFilepath;
    }

    public void stopTransferInfoObserver() {
        // No transfer info is observed while run() copies the data, so there is nothing to stop.
    }

    public void run() {
        int status = STATUS_COMPLETE;
        // On success the message is the URL; on failure it is replaced by the exception's text.
        String msg = mUrl;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // Codes such as 404 or 206 are turned into an exception so they take the failure path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(mFilepath);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the copy.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + mUrl, e);
            status = STATUS_FAILED;
            msg = e.toString();
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The listener is called exactly once per run, after cleanup, on the thread that called
        // run.
        if (mUpdateListener != null) {
            mUpdateListener.onStatusUpdate(this, status, msg);
        }
    }
}
