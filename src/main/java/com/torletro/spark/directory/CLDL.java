/*
 * Constants shared by the directory code. They cover the id prefixes for music, video and image
 * objects, the item-class strings written as "upnpclass", and the separator used to join id parts.
 * The media type numbers double as indexes into QUERY_URIS, which maps each type to its external
 * MediaStore content URI.
 */
package com.torletro.spark.directory;

import android.net.Uri;
import android.provider.MediaStore;

public interface CLDL {
    /**
     * Each prefix is its media type number followed by "$", the same character that ids are split
     * on when they are resolved back to a media type.
     */
    public static final String URL_PREFIX_MUSIC = "1$";
    public static final String URL_PREFIX_VIDEO = "2$";
    public static final String URL_PREFIX_IMAGE = "3$";
    public static final String CLASS_CONTAINER  = "object.container";
    public static final String CLASS_AUDIO      = "object.item.audioItem";
    public static final String CLASS_MUSIC_TRACK= "object.item.audioItem.musicTrack";
    public static final String CLASS_VIDEO      = "object.item.videoItem";
    public static final String CLASS_IMAGE      = "object.item.imageItem";
    public static final String CLASS_PHOTO      = "object.item.imageItem.photo";
    public static final String ID_CONNECTOR     = "_";

    public static final int MEDIA_TYPE_MUSIC    = 1;
    public static final int MEDIA_TYPE_VIDEO    = 2;
    public static final int MEDIA_TYPE_IMAGE    = 3;

    public static final Uri QUERY_URI_MUSIC     = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri QUERY_URI_VIDEO     = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri QUERY_URI_IMAGE     = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Indexed by MEDIA_TYPE_*, so slot 0 has no URI and stays null; for example, type 2 selects
     * the external video URI.
     */
    public static final Uri[] QUERY_URIS        = new Uri[] {
        null,
        QUERY_URI_MUSIC,
        QUERY_URI_VIDEO,
        QUERY_URI_IMAGE,
    };
}
