/*
 * Groups the media-library browse handlers under one parent handler. Each enable call builds a
 * music, image or video sub-handler from the stored context and a fixed id, registers it with
 * addSubHandler, and sets a matching flag. Each disable call removes the sub-handler by that same
 * id and clears the flag. The is...Loaded methods only report these flags, so they show the last
 * enable or disable call and do not query the registered sub-handlers.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.Context;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.util.Logger;

public class CLDLMediaStoreHandler extends CLDLAbsBrowseHandler {
	private static final String TAG = CLDLMediaStoreHandler.class.getSimpleName();

	/**
	 * Each *_ID constant is passed to the sub-handler when it is built and later to
	 * removeSubHandler, so an enable method and its disable method must use the same constant to
	 * reach the same sub-handler.
	 */
	private static final String MEDIA_IMAGE_ID = "image";
	private static final String MEDIA_IMAGE_NAME = "image";
	private static final String MEDIA_VIDEO_ID = "video";
	private static final String MEDIA_VIDEO_NAME = "Media Library Video";
	private static final String MEDIA_MUSIC_ID = "music";
	private static final String MEDIA_MUSIC_NAME = "music";
	private static final String MEDIA_M3U_ID = "m3u";
	private static final String MEDIA_M3U_NAME = "m3u";

	private ContentResolver mContentResolver = null;
	/**
	 * Kept so that each enable call can give the context to the sub-handler it builds.
	 */
	private Context mContext = null;

	private boolean mLoadImage = false;

	private boolean mLoadVideo = false;

	private boolean mLoadMusic = false;

	/**
	 * The content resolver is fetched from the context once, here, and is not fetched again per
	 * call.
	 */
	public CLDLMediaStoreHandler(Context context, String idPrefix, String name) {
		super(idPrefix, name);
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	public void enableMusicHandler(String musicRootContainerName, String musicAllContainerName,
			String musicAlbumContainerName, String musicArtistContainerName, String musicPlaylistContainerName) {

		Logger.debug(TAG, "[enableMusicHandler]");

		CLDLAbsBrowseHandler bh = new CLDLMediaStoreMusicHandler(mContext, MEDIA_MUSIC_ID, musicRootContainerName,
				musicAllContainerName, musicAlbumContainerName, musicArtistContainerName, musicPlaylistContainerName);

		addSubHandler(bh);
		
		// The flag is set only after the sub-handler has been added, so a constructor that throws
		// leaves it false.
		mLoadMusic = true;
	}

	public void disableMusicHandler() {

		Logger.debug(TAG, "[disableMusicHandler]");

		// Removal goes by id, so it needs no reference to the instance that enableMusicHandler
		// created.
		removeSubHandler(MEDIA_MUSIC_ID);
		
		mLoadMusic = false;
	}
	
	public boolean isMusicHandlerLoaded(){
		return mLoadMusic;
	}

	public void enableImageHandler(String imageRootContainerName, String imageAllContainerName,
			String imageFoldersContainerName) {

		Logger.debug(TAG, "[enableImageHandler]");

		CLDLAbsBrowseHandler bh = new CLDLMediaStoreImageHandler(mContext, MEDIA_IMAGE_ID, imageRootContainerName,
				imageAllContainerName, imageFoldersContainerName);

		addSubHandler(bh);
		
		mLoadImage = true;
	}

	public void disableImageHandler() {

		Logger.debug(TAG, "[disableImageHandler]");

		removeSubHandler(MEDIA_IMAGE_ID);
		
		mLoadImage = false;
	}
	
	public boolean isImageHandlerLoaded(){
		return mLoadImage;
	}

	public void enableVideoHandler(String videoRootContainerName, String videoAllContainerName,
			String videoFoldersContainerName) {

		Logger.debug(TAG, "[enableVideoHandler]");

		CLDLAbsBrowseHandler bh = new CLDLMediaStoreVideoHandler(mContext, MEDIA_VIDEO_ID, videoRootContainerName,
				videoAllContainerName, videoFoldersContainerName);

		addSubHandler(bh);

		mLoadVideo = true;
	}

	public void disableVideoHandler() {

		Logger.debug(TAG, "[disableVideoHandler]");

		removeSubHandler(MEDIA_VIDEO_ID);
		
		mLoadVideo = false;
	}
	
	public boolean isVideoHandlerLoaded(){
		return mLoadVideo;
	}
}
