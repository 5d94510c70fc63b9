/*
 * Application subclass whose synchronized getter lazily creates one ThreadPool and returns that
 * same instance thereafter.
 */
package com.torletro.huf4android;

import android.app.Application;

import com.torletro.gridview.util.ThreadPool;

public class HufApp extends Application {

    private ThreadPool mThreadPool;

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null)
            mThreadPool = new ThreadPool();
        return mThreadPool;
    }
}
