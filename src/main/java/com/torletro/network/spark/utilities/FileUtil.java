package com.torletro.network.spark.utilities;

import com.torletro.util.Logger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The file untility, for read or write.
 * <p>
 */
public final class FileUtil
{
    private static final String TAG = "FileUtil";

    /**
     * Read the file.
     * <P>
     * 
     * @param fin
     *            The input stream.
     * @return the byte array.
     */
    public static final byte[] load( FileInputStream fin )
    {
        // Reads the whole stream into memory in 512 KiB chunks; only the chunk size is bounded,
        // not the result.
        byte[] resBuf = new byte[ 512 * 1024 ];
        byte[] output;

        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int readCnt = fin.read( resBuf );
            // read returns -1 at end of stream and cannot return 0 here because the buffer is
            // never empty, so the loop ends only at end of stream.
            while (readCnt > 0)
            {
                bout.write( resBuf, 0, readCnt );
                readCnt = fin.read( resBuf );
            }//while(readCnt > 0)
            // The stream is closed here after a successful read, so callers must not reuse it.
            fin.close();
            output = bout.toByteArray();
        }//try
        catch (Exception _e)
        {
            // Any read failure yields an empty array, never null, so an empty file and an
            // unreadable one look the same to callers.
            Logger.debug( TAG, "[load] Exception = " + _e );
            output = new byte[ 0 ];
        }

        return output;
    }

    /**
     * Read the file.
     * <P>
     * 
     * @param fin
     *            The input stream.
     * @return the byte array.
     */
    public static final byte[] load( InputStream fin )
    {
        // Same logic as the FileInputStream overload, for any InputStream.
        byte[] resBuf = new byte[ 512 * 1024 ];
        byte[] output;

        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int readCnt = fin.read( resBuf );
            while (readCnt > 0)
            {
                bout.write( resBuf, 0, readCnt );
                readCnt = fin.read( resBuf );
            }//while(readCnt > 0)
            fin.close();
            output = bout.toByteArray();
        }//try
        catch (Exception _e)
        {
            Logger.debug( TAG, "[load] Exception = " + _e );
            output = new byte[ 0 ];
        }

        return output;
    }

    /**
     * Read the file.
     * <P>
     * 
     * @param filename
     *            The file name.
     * @return the byte array.
     */
    public static final byte[] load( String filename )
    {
        try
        {
            final FileInputStream fin = new FileInputStream( filename );
            // The stream opened here is closed inside load(FileInputStream).
            return load( fin );
        }//try
        catch (Exception _e)
        {
            // Reached when the file cannot be opened; returns an empty array, like a read failure.
            Logger.debug( TAG, "[load] Exception = " + _e );
            return new byte[ 0 ];
        }
    }

    /**
     * Read the file.
     * <P>
     * 
     * @param file
     *            The file.
     * @return the byte array.
     */
    public static final byte[] load( File file )
    {
        try
        {
            final FileInputStream fin = new FileInputStream( file );
            return load( fin );
        }//try
        catch (Exception _e)
        {
            Logger.debug( TAG, "[load] Exception = " + _e );
            return new byte[ 0 ];
        }
    }

    /**
     * Rudimentary method to find out if a file is available.
     *
     * @param filename
     *            The name of the file that you want to find out exists in the
     *            local folder.
     *            
     * @return True if the file exists, false if the file does not exist.
     */
    public static final boolean isFileExist( String filename )
    {
        final File file = new File( filename );
        return file.exists();
    }

    /**
     * Use simply file name verification.
     * <p>
     * 
     * @param filename
     *            The filename.
     * @return true if it is an xml file, false otherwise.
     */
    public static final boolean isXMLFileName( String filename )
    {
        if (!StringUtil.hasData( filename ))
            return false;

        // Lower-casing first lets "DATA.XML" match as well as "data.xml".
        filename = filename.toLowerCase();

        return filename.endsWith( "xml" );
    }
}
