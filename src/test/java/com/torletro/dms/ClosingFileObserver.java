package com.torletro.dms;

import android.os.FileObserver;

import java.lang.reflect.Field;
import java.nio.file.WatchService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * Test shadow of FileObserver (for every test: robolectric.properties) that also closes its watch
 * service when it stops watching. Robolectric's own keeps one inotify instance per FileObserver
 * open until the JVM ends; each start of the media server watches every folder under /mnt, and the
 * instances, limited per user on the machine, ran out when other JVMs ran at the same time.
 */
@Implements(FileObserver.class)
public class ClosingFileObserver extends ShadowFileObserver {
    @Implementation
    @Override
    protected void stopWatching() {
        super.stopWatching();
        try {
            Field service = ShadowFileObserver.class.getDeclaredField("watchService");
            service.setAccessible(true);
            ((WatchService) service.get(this)).close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
