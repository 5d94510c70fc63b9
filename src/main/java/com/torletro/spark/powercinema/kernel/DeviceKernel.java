package com.torletro.spark.powercinema.kernel;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.util.Logger;

import org.json.JSONArray;

/**
 * Wraps a directory browse handler and turns each content action into a CLDLBrowseResult whose
 * errCode string reports the outcome.
 */
public class DeviceKernel
{
    private static final String TAG = DeviceKernel.class.getSimpleName();

    private ICLDLBrowseHandler mCdsBrowseHandler = null;
    private int m_port = -1;
    private boolean mStarted = false;

    /**
     * Keeps callers from building an instance without a handler. Every action calls
     * mCdsBrowseHandler with no null check.
     */
    private DeviceKernel(){}
    
    /**
    * Constructs a DeviceKernel with externals including service "CDS" handler.
    * 
    * @param dirBrowseHandler browse handler
    */
    public DeviceKernel(ICLDLBrowseHandler dirBrowseHandler)
    {
        // This must be non-null. Each public action calls it directly.
        mCdsBrowseHandler = dirBrowseHandler;
    }

    
    /**
    * Generate error message with JSON format
    * 
    * @param result CLDLBrowseResult with following errCode
    * 
    * @return Error message with JSON format 
    */
    public String errToJSON(CLDLBrowseResult result)
    {
        // Only errCode is carried over from the result; the result list is always empty.
        String strJson = "{errCode: \"" + result.errCode + "\", result:[]}";
        return strJson;
    }
    
    /**
    * Perform browse action
    * 
    * @param id Object id, e.g. "image-0", "image-0-0", ...
    * @param startIndex Start index
    * @param requestCount Request count
    * @param ticket Ticket which is given to client if needed
    * @param mediaPath media path if ticket is passed from client
    * @param mediaType media type if ticket is passed from client
    * @param isSyncGenThumbnail whether thumbnails are generated synchronously
    * 
    * @return CLDLBrowseResult Includes all browsed information (metadata, thumbnails, ...)
    */
    public CLDLBrowseResult browse(String id,
                                          int startIndex,
                                          int requestCount,
                                          String ticket,
                                          String mediaPath,
                                          String mediaType,
                                          boolean isSyncGenThumbnail)
    {
        final CLDLBrowseResult result = new CLDLBrowseResult();
        result.errCode =  "BROWSE_OK";
        // The ticket, media path and media type are copied before validation, so even an
        // INVALID_ARGUMENT result echoes them back to the client.
        result.ticket = ticket;//pass ticket as it got
        result.mediaPath = mediaPath; //pass media path as it got
        result.mediaType = mediaType; //pass media type as it got
        
        // A null or empty id is rejected before the handler is reached.
        if (id == null || id.length() == 0)
        {
            result.errCode = "INVALID_ARGUMENT";
            return result;
        }

        final int si = startIndex;
        final int rc = requestCount;

        final CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = si;
        arg.returnCount = rc;
        arg.isSyncGenThumbnail = isSyncGenThumbnail;
        
        try {
            // The handler fills the result in place. Only CLDLNoSuchObjectException is turned into
            // an error code; other exceptions are not caught here.
            mCdsBrowseHandler.browse(arg, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }        

        return result;
    }
    
    /**
    * Perform createObject action
    * 
    * @param id Object id, e.g. "image-0", "image-0-0", ...
    * @param mediaIds Media Ids with JSONArray format.
    * @param ticket Ticket which is given to client if needed
    * 
    * @return CLDLBrowseResult Includes all browsed information (metadata, thumbnails, ...)
    */
    public CLDLBrowseResult createObject(String id, JSONArray mediaIds, String ticket)
    {
        // Unlike browse and search, the id is not checked here and goes to the handler as given.
        // Start 0 with a count of 1 addresses a single object.
        final CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;

        final CLDLBrowseResult result = new CLDLBrowseResult();
        result.errCode =  "BROWSE_OK";
        result.ticket = ticket;
        
        try {
            mCdsBrowseHandler.createObject(arg, mediaIds, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }        

        return result;
    }
    
    /**
    * Perform destroyObject action
    * 
    * @param id Object id, e.g. "image-0", "image-0-0", ...
    * @param mediaIds Media Ids with JSONArray format.
    * @param ticket Ticket which is given to client if needed
    * 
    * @return CLDLBrowseResult Includes all browsed information (metadata, thumbnails, ...)
    */
    public CLDLBrowseResult destroyObject(String id, JSONArray mediaIds, String ticket)
    {
        final CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;

        // errCode is not preset to BROWSE_OK here. After the call it holds whatever the handler
        // wrote, or NO_SUCH_OBJECT.
        final CLDLBrowseResult result = new CLDLBrowseResult();
        result.ticket = ticket;
        
        try {
            mCdsBrowseHandler.destroyObject(arg, mediaIds, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }        

        return result;
    }
    
    public CLDLBrowseResult updateObject(String id, String mediaItemName, String ticket)
    {
        final CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;

        // As in destroyObject, errCode is left for the handler to set.
        final CLDLBrowseResult result = new CLDLBrowseResult();
        result.ticket = ticket;
        
        try {
            mCdsBrowseHandler.updateObject(arg, mediaItemName, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }
        return result;
    }
    
    /**
    * Perform search action
    * 
    * @param id Object id, e.g. "image-0", "image-0-0", ...
    * @param searchCriteria Search criteria
    * @param startIndex Start index
    * @param requestCount Request count
    * @param ticket Ticket which is given to client if needed
    * 
    * @return CLDLBrowseResult Includes all browsed information (metadata, thumbnails, ...)
    */
    public CLDLBrowseResult search(String id,
                                          String searchCriteria,
                                          String startIndex,
                                          String requestCount,
                                          String ticket)
    {
        final CLDLBrowseResult result = new CLDLBrowseResult();
        result.errCode =  "BROWSE_OK";
        result.ticket = ticket;//pass ticket as it got

        if (id == null || id.length() == 0)
        {
            result.errCode = "INVALID_ARGUMENT";
            return result;
        }

        // The paging values arrive as strings. Missing or empty values mean start at 0 with a
        // count of -1.
        int si = 0;
        int rc = -1;
        if (startIndex != null && startIndex.length() > 0)
            si = Integer.valueOf(startIndex);
        if (requestCount != null && requestCount.length() > 0)
            rc = Integer.valueOf(requestCount);

        final CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = si;
        arg.returnCount = rc;
        
        try {
            mCdsBrowseHandler.search(arg, searchCriteria, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    // returns http url
    private String getBaseUrl()
    {
        String ip = getPrimaryAddress();
        String port = Integer.toString(m_port);
        String baseUrl = "http://" + ip + ":" + port + "/";
        return baseUrl;
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    /**
     * Every host address is logged, but only the first is returned. Returns "" when the host has
     * no addresses.
     */
    public String getPrimaryAddress()
    {
        String[] bindAddresses ;

        int nHostAddrs = HostInterface.getNHostAddresses();
        bindAddresses = new String[nHostAddrs];
        for (int n = 0; n < nHostAddrs; n++)
        {
            bindAddresses[n] = HostInterface.getHostAddress(n);
            Logger.debug(TAG, bindAddresses[n]);
        }
        // TODO - choose the primary address
        return (nHostAddrs > 0) ? bindAddresses[0] : "";
    }
    
}
