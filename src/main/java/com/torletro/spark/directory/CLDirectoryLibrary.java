package com.torletro.spark.directory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>A central directory of browsable nodes. The browsable nodes can hold
 * various directory structures, providing hierarchical information such
 * as: music, movies, photos, etc.</p>
 *
 * <p>CLDirectoryLibrary is a singleton instance. It just manages its sub handlers.</p>
 */
public class CLDirectoryLibrary extends CLDLAbsBrowseHandler {
    private static final String TAG = "CLDirectoryLibrary";
    public static final String MEDIA_STORE_NAME = "Media Library";
    /**
     * Passed to the media store handler as its prefix. It contains "_", which is why ID parsing
     * splits at the last "_".
     */
    public static final String MEDIA_STORE_PREFIX = "id_medialibrary";
    public static final String ID_MUSIC_ARTIST          = MEDIA_STORE_PREFIX + "_music_localmedia_artist";
    public static final String ID_MUSIC_ALBUM             = MEDIA_STORE_PREFIX + "_music_localmedia_album";
    public static final String ID_MUSIC_LOCAL_MEDIA     = MEDIA_STORE_PREFIX + "_music_localmedia_one";
    public static final String ID_VIDEO_LOCAL_MEDIA     = MEDIA_STORE_PREFIX + "_video_localmedia";
    public static final String ID_IMAGE_LOCAL_MEDIA     = MEDIA_STORE_PREFIX + "_image_localmedia";

    private Context mContext = null;
    private static final String []  UIISQueryProjection = { MediaStore.MediaColumns.MIME_TYPE };
    private static Object sGlobalDirLibLock = new Object();
    private static CLDirectoryLibrary sGlobalDirLib = null;

    private CLDirectoryLibrary(Context context, boolean bSubHandlerMediaStore) {
        super("", "");
        mContext = context;
        if ( bSubHandlerMediaStore ) {
            CLDLMediaStoreHandler mediaStoreHandler = new CLDLMediaStoreHandler( context, MEDIA_STORE_PREFIX, MEDIA_STORE_NAME );
            this.addSubHandler( mediaStoreHandler );
        }
    }

    /**
     * Initialize the singleton instance at the beginning.
     *
     * @param context Android context.
     * @param bSubHandlerMediaStore Whether the sub-handler "media store" be attached.
     */
    public static void initGlobalCLDirectoryLibrary ( Context context, boolean bSubHandlerMediaStore ) {
        synchronized (sGlobalDirLibLock) {
            if ( sGlobalDirLib == null ) {
                sGlobalDirLib = new CLDirectoryLibrary( context, bSubHandlerMediaStore );
            }
        }
    }

    /**
     * Get the singleton instance of CLDirectoryLibrary.
     *
     * <p>CLDirectoryLibrary cannot be initiated out of its package.</p>
     * <p>Use {@link #isGlobalCLDirectoryLibraryInitiated()} to check whether it has been initiated.</p>
     *
     * @return The singleton instance of CLDirectoryLibrary.
     * @throws CLDLException if it has not been initiated.
     */
    public static CLDirectoryLibrary getGlobalCLDirectoryLibrary () throws CLDLException {
        synchronized (sGlobalDirLibLock) {
            if ( sGlobalDirLib == null ) {
                throw new CLDLException("No Global CL Directory Library has been initiated.");
            }
            return sGlobalDirLib;
        }
    }

    /**
     * Check if singleton instance of CLDirectoryLibrary has been initiated.
     * @return True if it was initiated, otherwise return false.
     */
    public static boolean isGlobalCLDirectoryLibraryInitiated () {
        // Reads the field without taking sGlobalDirLibLock.
        return sGlobalDirLib != null;
    }

    /**
     * Get the input stream for DLNA.
     *
     * @param arg The parameters used to pass information to the handler
     *         that are used to locate the object within the CLDirectoryLibrary.
     * @return The input stream for DLNA.
     */
    @Override
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
        InputStream is = null;
        String mimetype = null;
        long file_length = -1L;
        ContentResolver cr = mContext.getContentResolver();
        try{
            // "id_medialibrary_3$42" yields "3$42", then ["3", "42"]: media type 3 with MediaStore
            // row 42.
            String[] objId = arg.id.substring( arg.id.lastIndexOf(CLDL.ID_CONNECTOR) + 1, arg.id.length() ).split( "\\$" );
            if (objId.length != 2) {
                Logger.error(TAG, "Unexpected ID String: " + arg.id);
                return null;
            }
            int mediaType;
            String sId = objId[1];
            try {
                mediaType = Integer.parseInt(objId[0]);
                // Only checks that the row ID is numeric. The string form is what gets appended to
                // the URI.
                Long.parseLong(sId);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "Unexpected ID String: " + arg.id);
                return null;
            }
            // Rejects type 0, which maps to a null URI, and any index outside QUERY_URIS.
            if (mediaType < 0 || mediaType >= CLDL.QUERY_URIS.length || CLDL.QUERY_URIS[mediaType] == null) {
                Logger.error(TAG, "Unexpected ID String: " + arg.id);
                return null;
            }
            Uri targetUri = Uri.withAppendedPath( CLDL.QUERY_URIS[mediaType], sId );

            Cursor c = cr.query( targetUri, UIISQueryProjection, null, null, null );
            if ( c != null && c.getCount() > 0 ) {
                if ( c.moveToFirst() ) {
                    // mimetype stays null when the row is missing. The stream is still opened
                    // below.
                    mimetype = c.getString( 0 );
                }
            }
            if (c != null)
                c.close();
            Logger.debug(TAG, "[getItemInputStream] uri = " + targetUri.toString());
            ParcelFileDescriptor fileDesc = cr.openFileDescriptor(targetUri, "r");
            // If the file cannot be opened, the stream is still returned, with a null input and
            // length -1.
            file_length = fileDesc.getStatSize();
            try {
                fileDesc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = cr.openInputStream(targetUri);
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        UPnPItemInputStream uiis = new UPnPItemInputStream( is, file_length );
        uiis.setMimeType(mimetype);
        return uiis;
    }
}
