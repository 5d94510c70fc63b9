/*
 * Keeps one process-wide pair of MediaStore observers, one for the audio albums table and one for
 * audio media, and passes each change on to the listeners registered for that table. The listener
 * lists outlive init and uninit. init attaches both observers to the application's resolver and
 * then notifies every listener once, and uninit detaches them.
 */
package com.torletro.spark.cache;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Tells the registered listeners when the MediaStore's audio albums or audio media change. The
 * listeners stay registered; init/uninit attach and detach the observers to a context's resolver.
 */
public class MVPContentObserver {
    private static MVPContentObserver sInstance = null;

    private final ArrayList<IOnContentChanged> mAudioAlbumListeners = new ArrayList<IOnContentChanged>();
    private final ArrayList<IOnContentChanged> mAudioListeners = new ArrayList<IOnContentChanged>();
    private final ContentObserver mAudioAlbumObserver = new ListenersObserver(mAudioAlbumListeners);
    private final ContentObserver mAudioObserver = new ListenersObserver(mAudioListeners);
    private Context mContext = null;

    /**
     * Creates the single instance lazily; the lock on the class keeps two threads from creating
     * two.
     */
    public static synchronized MVPContentObserver getInstance() {
        if (sInstance == null) {
            sInstance = new MVPContentObserver();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // A second init before uninit is ignored, so the observers are never registered twice.
        if (mContext != null) {
            return;
        }
        // The application context is kept so the registration does not hold a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        // notifyForDescendants is true, so changes to single rows under the table URI are reported
        // too.
        mContext.getContentResolver().registerContentObserver(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, true,
                mAudioAlbumObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                mAudioObserver);
        // What changed while detached reached no listener.
        mAudioAlbumObserver.onChange(false);
        mAudioObserver.onChange(false);
    }

    public synchronized void uninit() {
        if (mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioAlbumObserver);
            mContext.getContentResolver().unregisterContentObserver(mAudioObserver);
            mContext = null;
        }
    }

    public void registerAudioAlbumContentObserver(IOnContentChanged listener) {
        synchronized (mAudioAlbumListeners) {
            mAudioAlbumListeners.add(listener);
        }
    }

    public void registerAudioContentObserver(IOnContentChanged listener) {
        synchronized (mAudioListeners) {
            mAudioListeners.add(listener);
        }
    }

    private static class ListenersObserver extends ContentObserver {
        private final ArrayList<IOnContentChanged> mListeners;

        ListenersObserver(ArrayList<IOnContentChanged> listeners) {
            // With a null handler the platform calls onChange on the thread that delivers the
            // change, instead of posting it to a looper.
            super(null);
            mListeners = listeners;
        }

        @Override
        public void onChange(boolean selfChange) {
            ArrayList<IOnContentChanged> listeners;
            synchronized (mListeners) {
                // Listeners run on a copy taken under the lock. A listener registered during
                // dispatch then causes no concurrent modification, and no lock is held while
                // listeners run.
                listeners = new ArrayList<IOnContentChanged>(mListeners);
            }
            for (IOnContentChanged l : listeners) {
                l.onChange(selfChange);
            }
        }

        /**
         * Both overloads end in the same dispatch, whichever one the platform calls.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }
    }
}
