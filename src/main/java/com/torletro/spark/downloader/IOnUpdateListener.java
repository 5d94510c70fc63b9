package com.torletro.spark.downloader;

/**
 * Told the outcome of a download: status -101 failed, 102 complete.
 */
public interface IOnUpdateListener {
    public void onStatusUpdate(Downloader downloader, int status, String msg);
}
