/*
 * Puts one FileObserver on each folder of a tree, since a FileObserver watches a single directory.
 * Change events on media files are mapped to update-ID bumps on the ContentDirectory.
 * startWatching walks the tree once and adds every observer to mObservers, and stopWatching stops
 * and drops them all. Events arrive on the FileObserver thread, not the caller's.
 */
package com.torletro.dms.kernel;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Watches a folder and every folder under it. A change to a media file bumps the update ID of the
 * container of its type and the SystemUpdateID of the content directory.
 */
class RecursiveFileObserver {
	/**
	 * Events that change folder contents, without access or open events.
	 */
	public static final int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.CREATE
			| FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

	private final String mPath;
	private final int mMask;
	private final ContentDirectory mCDS;
	private final ArrayList<FileObserver> mObservers = new ArrayList<FileObserver>();

	public RecursiveFileObserver(String path, int mask, ContentDirectory cds) {
		mPath = path;
		mMask = mask;
		mCDS = cds;
	}

	public synchronized void startWatching() {
		Stack<String> folders = new Stack<String>();
		HashSet<String> visited = new HashSet<String>();
		folders.push(mPath);
		while (!folders.isEmpty()) {
			final String folder = folders.pop();
			try {
				// Comparing canonical paths skips a folder reached twice, for example through a
				// symbolic link, so loops end. A path that cannot be resolved is skipped.
				if (!visited.add(new File(folder).getCanonicalPath()))
					continue;
			} catch (IOException e) {
				continue;
			}
			FileObserver observer = new FileObserver(folder, mMask) {
				@Override
				public void onEvent(int event, String path) {
					// path is relative to the watched folder, so the full path is rebuilt from the
					// captured folder.
					if (path != null)
						fileChanged(folder + "/" + path);
				}
			};
			mObservers.add(observer);
			observer.startWatching();
			File[] children = new File(folder).listFiles();
			// listFiles gives null for a folder it cannot list. That folder is still watched but
			// not descended into.
			if (children == null)
				continue;
			for (File child : children) {
				if (child.isDirectory() && !child.getName().equals(".") && !child.getName().equals(".."))
					folders.push(child.getPath());
			}
		}
	}

	public synchronized void stopWatching() {
		for (FileObserver observer : mObservers)
			observer.stopWatching();
		mObservers.clear();
	}

	private void fileChanged(String path) {
		// Only image, audio and video files count. Any other type returns before the system update
		// ID is touched.
		String type = mCDS.getMediaType(path);
		if (type.equals(ContentDirectory.ItemType.IMAGE))
			mCDS.updateContainerUpdateID(ContentDirectory.ID_PICTURE);
		else if (type.equals(ContentDirectory.ItemType.AUDIO))
			mCDS.updateContainerUpdateID(ContentDirectory.ID_MUSIC);
		else if (type.equals(ContentDirectory.ItemType.VIDEO))
			mCDS.updateContainerUpdateID(ContentDirectory.ID_VIDEO);
		else
			return;
		mCDS.updateSystemUpdateID();
	}
}
