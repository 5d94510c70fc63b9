/*
 * Serves a UPnP ContentDirectory: Browse requests map object IDs onto Android media-store cursors
 * read through CLMediaObject and come back as DIDL-Lite XML, and streamingMediaContent sends the
 * media those items point to over HTTP. Container IDs are "0" to "3", and item IDs are "P", "M" or
 * "V" followed by the media-store id. A Browse from a device that is not on the engine's allow
 * list is parked in m_AccessReq and reported through an AccessNotification callback, then answered
 * or refused later by invokeAccessReq on its own thread. Building item nodes reads and changes the
 * static m_currentPropertyMap, so getMediaGroupCursor or getContentCursor must fill it before any
 * Create*Item call. Responses are sent on a bounded thread pool or on a fresh thread, and the
 * update counters feed the evented state variables.
 */
package com.torletro.dms.kernel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.torletro.MP4Reindex.MP4ReindexAPI;
import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.http.HTTPSocket;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponse;
import com.torletro.dms.spark.upnp.xml.CDSItemNode;
import com.torletro.util.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.dms.spark.xml.Node;
import com.torletro.huf.IHufJS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Inherits the action dispatch (executeAction), the eventing lists, m_engine and m_HufJS from
 * Service; none of them are declared here.
 */
public class ContentDirectory extends Service {

    private static final String TAG = "ContentDirectory";
    /**
     * The single gateway for media-store queries, cursor value reads, thumbnails and stream
     * opening used by every path below.
     */
    private CLMediaObject m_MediaObject;
	/**
	 * SQL selection handed to CLMediaObject that limits which video rows exist for this server:
	 * the video/mp4 type counts only for .mp4 or .m4v paths, while .3gp and .3gpp paths are
	 * accepted by extension alone.
	 */
	private static final String SUPPORTED_VIDEO ="(mime_type = 'video/mp4' and (_data like '%.mp4' or _data like '%.m4v')) or _data like '%.3gp' or _data like '%.3gpp'";
	/**
	 * Audio rows must also have is_music = 1, so rows whose is_music is not 1 never appear,
	 * whatever their type.
	 */
	private static final String SUPPORTED_AUDIO =" ((mime_type = 'audio/x-wav') or (mime_type = 'audio/mpeg' and _data like '%.mp3') or (mime_type = 'audio/mp4' and (_data like '%.m4a' or _data like '%.mp4' or _data like '%.3gp' or _data like '%.3gpp'))) and is_music = 1";
	/**
	 * Only these four image types are listed; any other image row is outside every query.
	 */
	private static final String SUPPORTED_IMAGE ="mime_type = 'image/bmp' or mime_type = 'image/x-ms-bmp' or mime_type = 'image/jpeg' or mime_type = 'image/png'";

	/**
	 * Maps DIDL property names to media-store column names common to all three media kinds; also
	 * used to find the id and data columns on any cursor, whatever its type.
	 */
	public static HashMap<String, String> basePropertyMap;
	/**
	 * Static and replaced on every cursor query; Create*Item reads it and removes id, data and
	 * mime_type from it, so it carries state from the query to item creation and is shared by all
	 * instances.
	 */
	public static HashMap<String, String> m_currentPropertyMap;
	public static HashMap<String, String> imagePropertyMap;
	public static HashMap<String, String> audioPropertyMap;
	public static HashMap<String, String> videoPropertyMap;

    /**
     * Values returned by getObjectType to choose between the container and item branches of
     * BrowseMetadata.
     */
    public static class ObjectType {
        public static final String CONTAINER = "Container";
        public static final String ITEM      = "Item";
    }

    // Object id
    public static final String ID_ROOT       = "0";
    public static final String ID_PICTURE    = "1";
    public static final String ID_MUSIC      = "2";
    public static final String ID_VIDEO	     = "3";
    /**
     * An item object ID is one of these prefixes followed by the media-store id, e.g. "P42" for
     * image row 42; getContentID strips the prefix again.
     */
    public static final String ID_PREFIX_PICTURE = "P";
    public static final String ID_PREFIX_MUSIC = "M";
    public static final String ID_PREFIX_VIDEO = "V";

    //Folder name
    public static final String FOLDERNAME_THUMB = "TN";
    /**
     * These names are the first path segment of every content URL; generateContentUri,
     * getItemTypeByFolderName and isContentDirectoryURI all depend on them matching.
     */
    public static final String FOLDERNAME_IMAGE = "Pictures";
    public static final String FOLDERNAME_AUDIO = "Music";
    public static final String FOLDERNAME_VIDEO = "Video";
    /**
     * TSM, TN and MP4REINDEX appear as the middle segment of a three-segment content path, e.g.
     * "Video/MP4REINDEX/17.mp4".
     */
    public static final String FOLDERNAME_TSM = "TSM";
    public static final String FOLDERNAME_MP4REINDEX = "MP4REINDEX";

    //UPNP Class
    public static class UPnPClass {
    	public static final String IMAGE = "object.item.imageItem.photo";
    	public static final String AUDIO = "object.item.audioItem.musicTrack";
    	public static final String VIDEO = "object.item.videoItem";
    }

    // Resource
    public static class ResType {
        /**
         * Keys passed to CDSItemNode.addRes, setContentURL, setProtocolInfo and setProperty to
         * pick which res element a value belongs to.
         */
        public static final String ORIGINAL  = "Original";
        public static final String TN  = "TN";
        public static final String TSM = "TSM";
        public static final String MP4Reindex = "MP4Reindex";
    }

    public static class ItemType {
        public static final String IMAGE = "Image";
        public static final String AUDIO = "Audio";
        public static final String VIDEO = "Video";
    }

    public static class ContainerType {
        public static final String ROOT = "Root";
        public static final String IMAGE = "Image";
        public static final String AUDIO = "Audio";
        public static final String VIDEO = "Video";
    }

	/**
	 * Service identity and the relative URLs under which the engine exposes this service's
	 * description, control and eventing endpoints.
	 */
	public static final String serviceType	= "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String SCPDURL		= "MediaServer_ContentDirectory/scpd.xml";
	public static final String controlURL	= "MediaServer_ContentDirectory/control";
	public static final String eventSubURL	= "MediaServer_ContentDirectory/event";

    /**
     * The first three are added to the monitored list in the constructor and take part in
     * eventing; all are static, so every instance shares the same values.
     */
    private static final StateVariable SystemUpdateID       = new StateVariable("SystemUpdateID", "Id", 0);
    private static final StateVariable ContainerUpdateIDs   = new StateVariable("ContainerUpdateIDs", "Id", "");
    private static final StateVariable TransferIDs          = new StateVariable("TransferIDs", "Id", "");
    private static final StateVariable SearchCapabilities    = new StateVariable("SearchCapabilities", "SearchCaps", "");
    /**
     * Also the whitelist that isValidSortCriteria checks against; Browse lowercases the criteria
     * first, so an entry here with capitals would never match.
     */
    private static final String SORTCAPS = "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration";
    private static final StateVariable SortCapabilities           = new StateVariable("SortCapabilities", "SortCaps", SORTCAPS);
    /**
     * Reported only through X_GetSharingStatus and changed by updateSharingStatus and
     * updateProgress; neither is in the monitored list.
     */
    private static final StateVariable A_ARG_TYPE_SharingStatus  = new StateVariable("A_ARG_TYPE_SharingStatus", "SharingStatus", 1);
    private static final StateVariable A_ARG_TYPE_Progress  = new StateVariable("A_ARG_TYPE_Progress", "Progress", "0");

    private static final String sBrowse              = "Browse";
    private static final String sAccessNotification  = "AccessNotification";
    private static final String sAllowRequest        = "AllowRequest";
    private static final String sDeviceName          = "DeviceName";
    private static final String sFriendlyName        = "FriendlyName";
    private static final String sMacAddress          = "MacAddress";
    private static final String sStatus              = "Status";
    /**
     * Query tag added by getLocalPlayToUri; streamingMediaContent skips the per-type sharing check
     * when it finds it after the '?'.
     */
    private static final String TagLocalPlayTo       = "lpt=1";

    /**
     * Per-container counters raised by updateContainerUpdateID and returned as UpdateID by Browse
     * for the matching container ID.
     */
    public static int ContainerUpdateID_ROOT    = 0;
    public static int ContainerUpdateID_PICTURE = 0;
    public static int ContainerUpdateID_MUSIC   = 0;
    public static int ContainerUpdateID_VIDEO   = 0;

    /**
     * With core and maximum both 10 and a one-slot queue, at most 10 tasks run and 1 waits; the
     * next execute throws RejectedExecutionException. The keep-alive applies only to threads above
     * the core size, of which there are none.
     */
    private static final int    m_corePoolSize    = 10;
    private static final int    m_maxPoolSize     = 10;
    private static final long   m_keepAliveTime   = 5;
    /**
     * Read timeout in milliseconds set on the socket of a parked access request while it waits for
     * invokeAccessReq.
     */
    private static final int mSocketTimeout       = 80000;
    private static ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(1);
    private static ThreadPoolExecutor m_threadPool      = null;

    /**
     * The one Browse request waiting for an allow or deny decision; while it is non-null, every
     * further Browse from an unknown device is refused with 501.
     */
    protected ActionRequest m_AccessReq = null;
    /**
     * Tasks currently sending a response, guarded by synchronizing on the list itself; used to
     * spot a repeat request for the same URI from the same address.
     */
    private Vector<HttpStreamingTask> streamingTaskList = new Vector<HttpStreamingTask>(10);

    /**
     * Serializes the MP4ReindexAPI Init, GetFileSize and Release sequence in streamingMediaContent
     * so that only one such sequence runs at a time.
     */
    protected final  Object mReindexLock = new Object();


	public ContentDirectory(IHufJS hufJS, DMSEngine engine) {
		super(hufJS, engine);

		// Moderated eventing is turned off, and only SystemUpdateID, ContainerUpdateIDs and
		// TransferIDs are monitored for change notification.
		m_maxEventRate = 2000;
		EVENTNS = "urn:schemas-upnp-org:event-1-0" + "/CDS/";
        m_timer = new Timer("CDS Eventing Timer");
        bApplyModeratedEventing = false;
        m_monitorStateVarList.add(SystemUpdateID);
        m_monitorStateVarList.add(ContainerUpdateIDs);
        m_monitorStateVarList.add(TransferIDs);

        // The media object gets the SQL filters before any query can run, since every later query
        // depends on them.
        m_MediaObject = new CLMediaObject(m_HufJS.getActivity());
		m_MediaObject.setSupportVideo(SUPPORTED_VIDEO);
		m_MediaObject.setSupportAudio(SUPPORTED_AUDIO);
		m_MediaObject.setSupportImage(SUPPORTED_IMAGE);
		// Must run before any Browse or stream request, because filter2PropertyMap, Create*Item
		// and streamingMediaContent all read these static maps.
		initPropertyMap();

        // Each construction builds a new pool around the static one-slot queue.
        m_threadPool = new ThreadPoolExecutor(
        		m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);

        // A failed media rescan is only printed, so construction still completes.
        try {
            rescanSdcard();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Depends on fixed positions in CLMediaObject's projection arrays: indices 0 to 3 are the
	 * shared base columns, and type-specific columns start at index 4. It reassigns the static
	 * maps, so calling it again replaces the maps every instance reads.
	 */
	public void initPropertyMap(){
		basePropertyMap = new HashMap<String, String>(4);
		basePropertyMap.put("id", CLMediaObject.baseProjection[0]);
        basePropertyMap.put("data", CLMediaObject.baseProjection[1]);
        basePropertyMap.put("mime_type", CLMediaObject.baseProjection[2]);
        basePropertyMap.put("dc:title", CLMediaObject.baseProjection[3]);

        imagePropertyMap = new HashMap<String, String>(9);
        imagePropertyMap.putAll(basePropertyMap);
        imagePropertyMap.put("dc:date", CLMediaObject.imgProjection[4]);
        imagePropertyMap.put("res@size", CLMediaObject.imgProjection[5]);
        imagePropertyMap.put("dc:creator", CLMediaObject.imgProjection[6]);
        imagePropertyMap.put("dc:description", CLMediaObject.imgProjection[7]);
        imagePropertyMap.put("upnp:albumArtURI", CLMediaObject.imgProjection[8]);

        // Audio has no upnp:albumArtURI column; getMediaGroupCursor and getContentCursor add that
        // key with a null column when the filter asks for it.
        audioPropertyMap = new HashMap<String, String>(10);
        audioPropertyMap.putAll(basePropertyMap);
        audioPropertyMap.put("dc:date", CLMediaObject.audioProjection[4]);
        audioPropertyMap.put("res@size", CLMediaObject.audioProjection[5]);
        audioPropertyMap.put("res@duration", CLMediaObject.audioProjection[6]);
        audioPropertyMap.put("upnp:album", CLMediaObject.audioProjection[7]);
        audioPropertyMap.put("upnp:artist", CLMediaObject.audioProjection[8]);

        videoPropertyMap = new HashMap<String, String>(14);
        videoPropertyMap.putAll(basePropertyMap);
        videoPropertyMap.put("dc:date", CLMediaObject.videoProjection[4]);
        videoPropertyMap.put("res@size", CLMediaObject.videoProjection[5]);
        videoPropertyMap.put("res@duration", CLMediaObject.videoProjection[6]);
        videoPropertyMap.put("upnp:album", CLMediaObject.videoProjection[7]);
        videoPropertyMap.put("upnp:artist", CLMediaObject.videoProjection[8]);
        videoPropertyMap.put("dc:creator", CLMediaObject.videoProjection[9]);
        videoPropertyMap.put("dc:description", CLMediaObject.videoProjection[10]);
        videoPropertyMap.put("dc:language", CLMediaObject.videoProjection[11]);
        videoPropertyMap.put("res@resolution", CLMediaObject.videoProjection[12]);
        videoPropertyMap.put("upnp:albumArtURI", CLMediaObject.videoProjection[13]);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// support UPnP actions
	//////////////////////////////////////////////////////////////////////////////////////////////

	public ActionResult Browse(ArgumentList argList) {
		// Checks run in this order: argument count (402), shared object (701), browse flag (402),
		// negative index or count (402), then sort criteria (709). The first failure returns at
		// once with no response arguments.
		ActionResult actRes = new ActionResult();
		int NumberReturned = 0;
		int TotalMatches = 0;

		// Browse must carry exactly six arguments: ObjectID, BrowseFlag, Filter, StartingIndex,
		// RequestedCount and SortCriteria.
		if (argList.size()!=6) {
            actRes.statusCode = 402;
        } else {
            String ObjectID = argList.getArgument("ObjectID").getValue();
            // An unknown ID such as "9" fails here too, because it matches no clause in isShared,
            // so it gets 701 rather than a browse-flag error.
            if (!isShared(ObjectID)) {
                actRes.statusCode = 701;
                actRes.description = CDSConst.ErrorCode.code2String(actRes.statusCode);
                return actRes;
            }
            String BrowseFlag = argList.getArgument("BrowseFlag").getValue();
            if (!isValidBrowseFlag(BrowseFlag)) {
                actRes.statusCode = 402;
                actRes.description = "BrowseFlag is invalid.";
                return actRes;
            }
            String Filter = argList.getArgument("Filter").getValue();
            int StartingIndex = argList.getArgument("StartingIndex").getIntegerValue();
            int RequestedCount = argList.getArgument("RequestedCount").getIntegerValue();
            if (RequestedCount<0 || StartingIndex<0) {
        		actRes.statusCode = 402;
                actRes.description = CDSConst.ErrorCode.code2String(actRes.statusCode);
                return actRes;
        	}
            // Lowercased before both validation and SQL ordering, so "+DC:TITLE" is handled as
            // "+dc:title".
            String SortCriteria = argList.getArgument("SortCriteria").getValue().toLowerCase();
            if (!isValidSortCriteria(SortCriteria)) {
                actRes.statusCode = 709;
                actRes.description = CDSConst.ErrorCode.code2String(actRes.statusCode);
                return actRes;
            }

            Node didlNode = CreateDIDLLiteNode();

            // BrowseMetadata describes the object itself; once the object is found, both counts
            // are set to 1.
            if (BrowseFlag.equals("BrowseMetadata")) {
            	// Only IDs that passed isShared reach this point, so anything that is not "0" to
            	// "3" starts with P, M or V and is treated as an item.
            	String objectType = getObjectType(ObjectID);
                if (objectType.equals(ObjectType.CONTAINER)) {
                	Node containerNode = getContainerNode(ObjectID, Filter);
                	if (containerNode == null) {
                		actRes.statusCode = 701;
                        actRes.description = CDSConst.ErrorCode.code2String(actRes.statusCode);
                        return actRes;
                	}
                	didlNode.addNode(containerNode);
                } else {
                	String itemType = getItemType(ObjectID);
                	// Strips the one-letter prefix, e.g. "V17" becomes "17", the media-store id
                	// used for the query and the item URLs.
                	String ContentID = getContentID(ObjectID);
                	// Besides returning the row, this refreshes m_currentPropertyMap for the
                	// Filter, and getItemNode reads that map; the item is built from row 0.
                	Cursor cur = getContentCursor(itemType, ContentID, Filter);
                	if (cur==null || cur.getCount()==0) {
                		actRes.statusCode = 701;
                        actRes.description = CDSConst.ErrorCode.code2String(actRes.statusCode);
                        return actRes;
                	}
                    try {
                        Node itemNode = getItemNode(itemType, ContentID, cur);
                        didlNode.addNode(itemNode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cur.close();
                }
                NumberReturned = 1;
                TotalMatches = 1;
            } else {
            	// getContainerType looks only at the first character, so item IDs (P, M or V) give
            	// "" and report zero children instead of an error.
            	String containerType = getContainerType(ObjectID);
            	if (containerType.equals("")) {
            		NumberReturned = 0;
                    TotalMatches = 0;
            	} else if (containerType.equals(ContainerType.ROOT)){
            		// Root children are only the shared folders, and nIdx counts positions among
            		// them. With images and video shared, ascending order, StartingIndex 1 and
            		// RequestedCount 1: nEndIdx is 2, Pictures at position 0 is skipped and Video
            		// at position 1 is returned.
            		TotalMatches = (m_engine.m_bShareImage ? 1:0) + (m_engine.m_bShareAudio ? 1:0) + (m_engine.m_bShareVideo ? 1:0);
            		// A RequestedCount of 0 means every remaining child, so the end index is the
            		// total.
            		int nEndIdx = RequestedCount==0? TotalMatches : StartingIndex+RequestedCount;
            		int nIdx = 0;
            		// A criteria containing "-dc:title" reverses the alphabetical order to Video,
            		// Pictures, Music; any other criteria use Music, Pictures, Video.
            		if (SortCriteria.contains("-dc:title")) {
            			if (m_engine.m_bShareVideo) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateVideoContainer(Filter));
                			}
                			nIdx++;
                		}
                		if (m_engine.m_bShareImage) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateImageContainer(Filter));
                			}
                			nIdx++;
                		}
                		if (m_engine.m_bShareAudio) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateMusicContainer(Filter));
                			}
                			nIdx++;
                		}
            		} else {
            			if (m_engine.m_bShareAudio) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateMusicContainer(Filter));
                			}
                			nIdx++;
                		}
                		if (m_engine.m_bShareImage) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateImageContainer(Filter));
                			}
                			nIdx++;
                		}
                		if (m_engine.m_bShareVideo) {
                			if (StartingIndex <= nIdx && nIdx < nEndIdx) {
                            	didlNode.addNode(CreateVideoContainer(Filter));
                			}
                			nIdx++;
                		}
            		}

                    // Counted from the nodes actually added, so paging past the end yields 0.
                    NumberReturned = didlNode.getNNodes();
                } else {
                	// The query returns every row of the type, sorted in SQL; paging is then done
                	// here over cursor positions.
                	Cursor cur = getMediaGroupCursor(containerType, Filter, SortCriteria);
                	if (cur != null) {
                		int nFileNotExistCount=0;
                		if(RequestedCount == 0){
                			RequestedCount = cur.getCount();
                		}
                		// The end is clamped to the row count: with 25 rows, StartingIndex 20 and
                		// RequestedCount 10 the loop covers rows 20 to 24, and a StartingIndex
                		// past the end runs no iteration.
                		int idxEnd = StartingIndex + RequestedCount;
                		if (idxEnd > cur.getCount())
                			idxEnd = cur.getCount();
                		for (int idx = StartingIndex; idx < idxEnd; idx++) {
							
							// Rows whose file is gone from disk are skipped and not replaced, so a
							// page can hold fewer items than requested.
							if ( ! checkFileExist(cur, idx)) {
								nFileNotExistCount++;
								continue;
							}
                            if(containerType.equals(ContainerType.IMAGE)) {
                                // The raw media-store id; the Create*Item methods add the type
                                // prefix and build the URLs from it.
                                String ItemID = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
                                try {
                                    Node itemNode = CreateImageItem(ItemID, cur, idx);
                                    didlNode.addNode(itemNode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (containerType.equals(ContainerType.AUDIO)) {
                            	String ItemID = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
                            	try {
	                                Node itemNode = CreateMusicItem(ItemID, cur, idx);
	                                didlNode.addNode(itemNode);
	                            } catch (IOException e) {
	                                e.printStackTrace();
	                            }
                            } else if (containerType.equals(ContainerType.VIDEO)) {
                            	String ItemID = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
                            	try {
	                            	Node itemNode = CreateVideoItem(ItemID, cur, idx);
	                                didlNode.addNode(itemNode);
	                            } catch (IOException e) {
	                                e.printStackTrace();
	                            }
                            }
                        }
                		NumberReturned = didlNode.getNNodes();
						// Only missing files met inside this page are subtracted; rows outside the
						// requested range still count toward TotalMatches.
						TotalMatches = cur.getCount() - nFileNotExistCount;
                		cur.close();
                	}
                }
            }

            StringBuilder sbNode = StringUtil.xmlFormalize(new StringBuilder(didlNode.toString()));

            actRes.responseArgs.addArgument("Result",          sbNode.toString());
            actRes.responseArgs.addArgument("NumberReturned",  String.valueOf(NumberReturned));
            actRes.responseArgs.addArgument("TotalMatches",    String.valueOf(TotalMatches));
            // The four containers report their own counter; item IDs report "0".
            if (ObjectID.equalsIgnoreCase(ID_MUSIC)) {
            	actRes.responseArgs.addArgument("UpdateID", ContainerUpdateID_MUSIC);
            } else if (ObjectID.equalsIgnoreCase(ID_VIDEO)) {
            	actRes.responseArgs.addArgument("UpdateID", ContainerUpdateID_VIDEO);
            } else if (ObjectID.equalsIgnoreCase(ID_PICTURE)) {
            	actRes.responseArgs.addArgument("UpdateID", ContainerUpdateID_PICTURE);
            } else if (ObjectID.equalsIgnoreCase(ID_ROOT)) {
            	actRes.responseArgs.addArgument("UpdateID", ContainerUpdateID_ROOT);
            } else {
            	actRes.responseArgs.addArgument("UpdateID", "0");
            }
        }

		return actRes;
	}

	public ActionResult GetSearchCapabilities(ArgumentList argList) {
		// Each of these getters returns the current value of a static state variable as its
		// response argument, with no input checks.
		ActionResult actRes = new ActionResult();
		actRes.responseArgs.addArgument(SearchCapabilities.getArgument());
		return actRes;
	}

	public ActionResult GetSortCapabilities(ArgumentList argList) {
		ActionResult actRes = new ActionResult();
		actRes.responseArgs.addArgument(SortCapabilities.getArgument());
		return actRes;
	}

	public ActionResult GetSystemUpdateID(ArgumentList argList) {
		ActionResult actRes = new ActionResult();
		actRes.responseArgs.addArgument(SystemUpdateID.getArgument());
		return actRes;
	}

	/**
	 * Returns both values last stored by updateSharingStatus and updateProgress.
	 */
	public ActionResult X_GetSharingStatus(ArgumentList argList) {
		ActionResult actRes = new ActionResult();
		actRes.responseArgs.addArgument(A_ARG_TYPE_SharingStatus.getArgument());
        actRes.responseArgs.addArgument(A_ARG_TYPE_Progress.getArgument());
		return actRes;
	}

	@Override
	public void executeAction(ActionRequest ctlReq) {
        String ActionName = ctlReq.getActionName();
        if (ActionName.equals(sBrowse)) {
        	// An empty address means the device cannot be identified, so the request is refused
        	// with 501 before the allow list is checked.
        	String MacAddress = getMacAddress(ctlReq);
        	if (MacAddress.length() == 0) {
        		sendFaultActionControlResponse(ctlReq, 501, "");
        		return;
        	}
        	boolean bAllowedDevice = m_engine.isAllowedDevice(MacAddress);
        	if (bAllowedDevice == false) {
        		// Only one access decision can be pending; a second unknown device is refused at
        		// once instead of queued.
        		if (m_AccessReq != null) {
        			sendFaultActionControlResponse(ctlReq, 501, "");
            		return;
        		}
        		// The request is deliberately left unanswered: its socket gets the 80-second read
        		// timeout and TCP keep-alive so it can still be answered after invokeAccessReq.
        		m_AccessReq = ctlReq;
        		m_AccessReq.setMacAddress(MacAddress);
        		try {
					m_AccessReq.getSocket().getSocket().setSoTimeout(mSocketTimeout);
					setConnectionKeepAlive(m_AccessReq, true);
				} catch (SocketException err) {
					err.printStackTrace();
				}
        		ArgumentList RetArgList = new ArgumentList();
        		// DeviceName carries the remote socket address only when the request has no
        		// FriendlyName header; otherwise it is empty.
        		RetArgList.addArgument(sFriendlyName, getFriendlyName(m_AccessReq));
        		RetArgList.addArgument(sMacAddress, MacAddress);
        		if (getFriendlyName(m_AccessReq).equals("")) {
            		RetArgList.addArgument(sDeviceName, getDeviceName(m_AccessReq));
        		} else {
        			RetArgList.addArgument(sDeviceName, "");
        		}
                // Reports the pending request through the AccessNotification callback and returns
                // without sending any response.
                actionCallback(sAccessNotification, RetArgList);
        		return;
        	}
        }
		super.executeAction(ctlReq);
	}

    /**
     * Returns the FriendlyName header value, or "" when the header is absent.
     */
    private String getFriendlyName(ActionRequest ctlReq) {
        if (ctlReq.hasHeader(sFriendlyName)) {
            return ctlReq.getHeaderValue(sFriendlyName);
        }
        return "";
    }

    /**
     * Uses the remote socket address's toString, which gives the address and port of the connected
     * client.
     */
    private String getDeviceName(ActionRequest ctlReq) {
        String ip_port = ctlReq.getSocket().getSocket().getRemoteSocketAddress().toString();
        return ip_port;
    }

    /**
     * A non-blank MacAddress header wins. Otherwise the remote IP is resolved through the engine,
     * and a result is written back into the request header so later lookups on the same request
     * skip the resolution. Returns "" when both fail or the request is null.
     */
    private String getMacAddress(ActionRequest ctlReq) {
    	if (ctlReq == null)
    		return "";
    	String MacAddress = "";
    	if (ctlReq.hasHeader(sMacAddress)) {
    		MacAddress = ctlReq.getHeaderValue(sMacAddress);
    		if (MacAddress.trim().length() > 0)
    			return MacAddress;
    	}

        String ip = ctlReq.getRemoteAddress();
        if (ip.length() > 0) {
            MacAddress = m_engine.getMacFromIP(ip);
            if (MacAddress.length() > 0) {
            	ctlReq.setHeader(sMacAddress, MacAddress);
            }
        }
        return MacAddress;
    }

    /**
     * Returns true only when the request, its HTTPSocket and the underlying Socket all exist and
     * SO_KEEPALIVE was set; any exception is printed and gives false.
     */
    protected boolean setConnectionKeepAlive(HTTPRequest httpReq, boolean bKeepAlive) {
        boolean bRet = false;
        try {
            if (httpReq == null) return bRet;
            HTTPSocket httpSock = httpReq.getSocket();
            if (httpSock == null) return bRet;
            Socket sock = httpReq.getSocket().getSocket();
            if (sock == null) return bRet;
            sock.setKeepAlive(bKeepAlive);
            bRet = true;
        } catch (SocketException err) {
            err.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bRet;
    }

	/**
	 * Finishes the parked Browse: returns at once when nothing is pending, and otherwise answers
	 * on a new thread so the caller is not held up by the media query.
	 */
	public void invokeAccessReq(boolean bAllow) {
		if (m_AccessReq == null) {
			return;
		}
		// A closed socket means the parked request can no longer be answered, so the host is told
		// "Fail: Socket Timeout" and the pending slot is freed.
		boolean isSocketTimeout = m_AccessReq.getSocket().getSocket().isClosed();
		if (isSocketTimeout) {
			setConnectionKeepAlive(m_AccessReq, false);
			ArgumentList RetArgList = new ArgumentList();
			RetArgList.addArgument(sStatus, "Fail: Socket Timeout");
	        actionCallback(sAllowRequest, RetArgList);
	        m_AccessReq = null;
			return;
		}
		// Reads m_AccessReq from the enclosing instance rather than keeping its own reference, and
		// each branch ends by clearing it so the next unknown device can be prompted.
		class RunReqThread extends Thread {
			private boolean mAllow    = false;
			private Service mService  = null;
			public RunReqThread(boolean bAllow, Service service) {
				super("RunReqThred//" + "#" + sBrowse);
				mAllow   = bAllow;
				mService = service;
			}
			public void run() {
				// Deny sends a 501 "Access Denied" fault, switches keep-alive off and reports
				// success of the deny to the host.
				if (mAllow == false) {//Deny
					sendFaultActionControlResponse(m_AccessReq, 501, "Access Denied");
					setConnectionKeepAlive(m_AccessReq, false);
					ArgumentList RetArgList = new ArgumentList();
					RetArgList.addArgument(sStatus, "Success: return deny");
			        actionCallback(sAllowRequest, RetArgList);
					m_AccessReq = null;
				} else {//Allow
					String MacAddress = m_AccessReq.getMacAddress();
					if (MacAddress.length() == 0) {
						sendFaultActionControlResponse(m_AccessReq, 501, "Cannot retreive MacAddress to ask access permission.");
						setConnectionKeepAlive(m_AccessReq, false);
						ArgumentList RetArgList = new ArgumentList();
						RetArgList.addArgument(sStatus, "Fail");
						actionCallback(sAllowRequest, RetArgList);
						m_AccessReq = null;
						return;
					}
					// The device is added to the allow list before the action runs, so its later
					// Browse calls skip the prompt.
					m_engine.addToAllowList(MacAddress);
					String ActionName = m_AccessReq.getActionName();
					String serType = m_AccessReq.getServiceType();
					ArgumentList ctlArgList = m_AccessReq.getArgumentList();
					Method ctlMethod = null;
					try {
						// Looks up a public method named after the action that takes an
						// ArgumentList, e.g. "Browse" resolves to Browse(ArgumentList) on this
						// service's runtime class.
						ctlMethod = mService.getClass().getMethod(ActionName, new Class[] {ctlArgList.getClass()});
					}
					catch (SecurityException e) {
						Logger.debug(TAG, "[invokeAccessReq][RunReqThread] Security exception: " + ActionName);
						invalidActionControlRecieved(m_AccessReq);
					}
					catch (NoSuchMethodException e) {
						Logger.debug(TAG, "[invokeAccessReq][RunReqThread] No action: " + ActionName);
						invalidActionControlRecieved(m_AccessReq);
					}
					ActionResult actResult = null;
					if (ctlMethod != null) {
						try {
							// Invocation failures are only logged; actResult stays null and the
							// client gets a 501 fault below.
							actResult = (ActionResult)ctlMethod.invoke(mService, new Object[] {ctlArgList});
						} catch (IllegalArgumentException e) {
							Logger.debug(TAG, "[invokeAccessReq][RunReqThread] IllegalArgumentException: " + ActionName);
						}
						catch (IllegalAccessException e) {
							Logger.debug(TAG, "[invokeAccessReq][RunReqThread] IllegalAccessException: " + ActionName);
						}
						catch (InvocationTargetException e) {
							Logger.debug(TAG, "[invokeAccessReq][RunReqThread] InvocationTargetException: " + ActionName);
						}
					}

					if (actResult != null) {
						ArgumentList RetArgList = new ArgumentList();
						// A non-200 result goes back as a SOAP fault, but the host is still told
						// "Success", because the allow decision itself was carried out.
						if (actResult.statusCode != 200) {
							sendFaultActionControlResponse(m_AccessReq, actResult.statusCode, actResult.description);
							RetArgList.addArgument(sStatus, "Success: " + actResult.statusCode + " (" + actResult.description + ")");
						} else {
							// A 200 result is wrapped in an ActionResponse with the action name,
							// service type and response arguments, and posted on the parked
							// connection.
							ActionResponse ctlRes = new ActionResponse();
							ctlRes.setResponse(ActionName, serType, actResult.responseArgs);
							m_AccessReq.post(ctlRes);
							RetArgList.addArgument(sStatus, "Success: 200 OK");
						}
						setConnectionKeepAlive(m_AccessReq, false);
						actionCallback(sAllowRequest, RetArgList);
						m_AccessReq = null;
					} else {
						sendFaultActionControlResponse(m_AccessReq, 501, "");
						setConnectionKeepAlive(m_AccessReq, false);
						ArgumentList RetArgList = new ArgumentList();
						RetArgList.addArgument(sStatus, "Fail");
						actionCallback(sAllowRequest, RetArgList);
						m_AccessReq = null;
					}
				}
			}
		}

		RunReqThread runReqThread = new RunReqThread(bAllow, this);
		runReqThread.start();
	}

    /**
     * Raises the counter and sends the property-change notification at once.
     */
    public void updateContainerUpdateID(String ContainerID) {
        updateContainerUpdateID(ContainerID, Boolean.TRUE);
    }

    /**
     * Callers must pass the ID_* constants themselves: == compares references, so an equal string
     * built at run time falls through to the final return and changes nothing.
     */
    public void updateContainerUpdateID(String ContainerID, Boolean bNotify) {
        int UpdateID = 0;

        if (ContainerID == ID_ROOT) {
            ContainerUpdateID_ROOT++;
            UpdateID = ContainerUpdateID_ROOT;
        } else if (ContainerID == ID_PICTURE) {
            ContainerUpdateID_PICTURE++;
            UpdateID = ContainerUpdateID_PICTURE;
        } else if (ContainerID == ID_VIDEO) {
            ContainerUpdateID_VIDEO++;
            UpdateID = ContainerUpdateID_VIDEO;
        } else if (ContainerID == ID_MUSIC) {
            ContainerUpdateID_MUSIC++;
            UpdateID = ContainerUpdateID_MUSIC;
        } else {
        	return;
        }

        // Appends "id,count" to any ContainerUpdateIDs value still pending in the notify list;
        // e.g. pending "1,3" plus video counter 5 gives "1,3,3,5".
        String strTmp = ContainerID + "," + Integer.toString(UpdateID);
        String strContainerUpdateIDs = "";
        for (int i=0; i<m_eventNotifyList.size(); i++) {
            StateVariable var = m_eventNotifyList.get(i);
            if (var.getVariableName().equals("ContainerUpdateIDs")) {
                strContainerUpdateIDs = var.getValue();
                break;
            }
        }
        if (strContainerUpdateIDs.equals("")) strContainerUpdateIDs = strTmp;
        else strContainerUpdateIDs += ("," + strTmp);
        Logger.debug(TAG, "[updateContainerUpdateID] ContainerUpdateIDs:" + strContainerUpdateIDs);

        // Queued for eventing every time, but sent only when bNotify is true, which lets callers
        // batch several containers and notify once.
        ContainerUpdateIDs.setValue(strContainerUpdateIDs);
        addToNotifyList(ContainerUpdateIDs);
        if (bNotify) {
        	notifyPropertyChange();
        }
    }

    /**
     * Raises SystemUpdateID by one and events the new value.
     */
    public void updateSystemUpdateID() {
        int id=SystemUpdateID.getIntegerValue() + 1;
        updateSystemUpdateID(id);
    }

    /**
     * Events only a real change; setting the current value again sends nothing.
     */
    public void updateSystemUpdateID(int id) {
        if (SystemUpdateID.getIntegerValue()!=id) {
            SystemUpdateID.setValue(id);
            addToNotifyList(SystemUpdateID);
            notifyPropertyChange();
        }
    }

    /**
     * Stored only; not monitored, so no event follows, and X_GetSharingStatus reads it later.
     */
    public void updateSharingStatus(int status) {
    	A_ARG_TYPE_SharingStatus.setValue(status);
    }

    public void updateProgress(String progress) {
        A_ARG_TYPE_Progress.setValue(progress);
    }

	/**
	 * Null or empty criteria are valid and mean no sort. Each comma-separated key needs a leading
	 * + or - and the rest must exactly equal a SORTCAPS entry: "+dc:title,-res@size" passes, while
	 * "dc:title" (no sign) and "+dc:description" fail.
	 */
	private boolean isValidSortCriteria(String sort) {
		if (sort==null || sort.length()==0)
			return true;
		String[] sorts = sort.split(",");
		for (int i=0; i<sorts.length; i++) {
			boolean bFound=false;
			String sortKey = sorts[i].trim();
			if (!sortKey.startsWith("+") && !sortKey.startsWith("-"))
				return false;
			sortKey = sortKey.substring(1, sortKey.length());
			StringTokenizer strToken = new StringTokenizer(SORTCAPS,",");
			while (strToken.hasMoreTokens()) {
				if (sortKey.equals(strToken.nextToken())) {
					bFound=true;
					break;
				}
			}
			if (!bFound) return false;
		}
		return true;
	}

    /**
     * Case-sensitive: only the two exact spellings are accepted.
     */
    private boolean isValidBrowseFlag(String flag) {
        return (flag.equals("BrowseMetadata") || flag.equals("BrowseDirectChildren"));
    }

    /**
     * Asks the media object first; only when it returns "" does a case-insensitive extension check
     * pick an ItemType, e.g. "Song.MP3" gives Audio. Unrecognised extensions leave "". In this
     * fallback .mp4 always counts as video.
     */
    public String getMediaType(String path){
		Logger.debug(TAG, "[getMediaType] Path:" + path);
		String MediaType = m_MediaObject.getMediaType(path);
		Logger.debug(TAG, "[getMediaType] with extension MediaYype:" + MediaType);
		if(MediaType.equalsIgnoreCase("")){
			Logger.debug(TAG, "[getMediaType] with extension Path:" + path );
			if(path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".m4v")|| path.toLowerCase().endsWith(".3gp")||path.toLowerCase().endsWith(".3gpp")) {
				MediaType = ItemType.VIDEO;
			}
			else if(path.toLowerCase().endsWith(".m4a") || path.toLowerCase().endsWith(".wav")|| path.toLowerCase().endsWith(".mp3")){
				MediaType = ItemType.AUDIO;
			}
			else if(path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".jpg")|| path.toLowerCase().endsWith(".jpeg")||path.toLowerCase().endsWith(".png")){
				MediaType = ItemType.IMAGE;
			}
		}
		Logger.debug(TAG, "[getMediaType] End MediaType:" + MediaType + "Path:" + path );
		return MediaType;
    }

    public void rescanSdcard() throws Exception{
        Logger.debug(TAG, "[rescanSDCard]");
        Context context = m_HufJS.getActivity().getApplicationContext();
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
        		Uri.parse("file://" + Environment.getExternalStorageDirectory()));
       	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addDataScheme("file");
        context.sendBroadcast(scanIntent);
    }
	//////////////////////////////////////////////////////////////////////////////////////////////
	// construct DIDLLite xml string
	//////////////////////////////////////////////////////////////////////////////////////////////
	private Boolean checkFileExist(Cursor cur , int idx){
		if (	(m_MediaObject == null) ||
				(cur == null) ||
				(idx < 0) )
			return false;
    	String strPath = m_MediaObject.getValue(cur, idx, basePropertyMap.get("data"));
    	return checkFileExist(strPath);
	}
	/**
	 * Plain File.exists check on the stored path; a null path gives false.
	 */
	public Boolean checkFileExist(String strFilePath) {
		if (strFilePath == null)
			return false;
		File f = new File(strFilePath);
		if(f.exists())
			return true;
		return false;
	}
	/**
	 * The projection holds only the columns the filter asked for. The sort keys are mapped through
	 * the same filtered map, so a key missing from the Filter is dropped from ORDER BY: with
	 * Filter "dc:title", "-dc:date" is ignored. An unknown type returns null.
	 */
	private Cursor getMediaGroupCursor(String type, String filter, String sortCriteria) {
		Cursor cur = null;
    	if (type.equals(ContainerType.IMAGE)) {
    		m_currentPropertyMap = filter2PropertyMap(imagePropertyMap, filter);
    		String sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
    		cur = m_MediaObject.getAllImage(getProjection(m_currentPropertyMap), sortOrder);
    	} else if (type.equals(ContainerType.AUDIO)) {
    		m_currentPropertyMap = filter2PropertyMap(audioPropertyMap, filter);
    		String sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
    		cur = m_MediaObject.getAllAudio(getProjection(m_currentPropertyMap), sortOrder);
    		// Album art is not a queried column for audio; keep the key without a column
    		// so the album art URI is still built for each item.
    		if (filter.contains("upnp:albumArtURI")) {
    			m_currentPropertyMap.put("upnp:albumArtURI", null);
    		}
    	} else if (type.equals(ContainerType.VIDEO)) {
    		m_currentPropertyMap = filter2PropertyMap(videoPropertyMap, filter);
    		String sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
    		cur = m_MediaObject.getAllVideo(getProjection(m_currentPropertyMap), sortOrder);
    	}
    	return cur;
	}
	/**
	 * Same filtering as getMediaGroupCursor, but for one row chosen by media-store id and with no
	 * sort order.
	 */
	private Cursor getContentCursor(String type, String id, String filter) {
		Cursor cur = null;
    	if (type.equals(ItemType.IMAGE)) {
    		m_currentPropertyMap   = filter2PropertyMap(imagePropertyMap, filter);
    		cur = m_MediaObject.getImage(id, getProjection(m_currentPropertyMap));
    	} else if (type.equals(ItemType.AUDIO)) {
    		m_currentPropertyMap   = filter2PropertyMap(audioPropertyMap, filter);
    		cur = m_MediaObject.getAudio(id, getProjection(m_currentPropertyMap));
    		// Album art is not a queried column for audio; keep the key without a column
    		// so the album art URI is still built for the item.
    		if (filter.contains("upnp:albumArtURI")) {
    			m_currentPropertyMap.put("upnp:albumArtURI", null);
    		}
    	} else if (type.equals(ItemType.VIDEO)) {
    		m_currentPropertyMap   = filter2PropertyMap(videoPropertyMap, filter);
    		cur = m_MediaObject.getVideo(id, getProjection(m_currentPropertyMap));
    	}
    	return cur;
	}
	/**
	 * Matches the four container IDs exactly; any other ID returns null, which Browse turns into
	 * 701.
	 */
	private Node getContainerNode(String id, String filter) {
		if (id.equals(ID_ROOT))
			return CreateRootContainer(filter);
    	else if (id.equals(ID_PICTURE))
    		return CreateImageContainer(filter);
    	else if (id.equals(ID_MUSIC))
    		return CreateMusicContainer(filter);
    	else if (id.equals(ID_VIDEO))
    		return CreateVideoContainer(filter);
    	return null;
	}
	/**
	 * Builds the node from cursor row 0; an unknown type returns null.
	 */
	private Node getItemNode(String type, String id, Cursor cur) throws IOException {
		if (type.equals(ItemType.IMAGE))
    		return CreateImageItem(id, cur, 0);
    	else if (type.equals(ItemType.AUDIO))
    		return CreateMusicItem(id, cur, 0);
    	else if (type.equals(ItemType.VIDEO))
    		return CreateVideoItem(id, cur, 0);
    	return null;
	}
	/**
	 * Only the exact strings "0" to "3" are containers; any ID starting with P, M or V is an item,
	 * and everything else gives "".
	 */
	private String getObjectType(String objectID) {
		if (objectID.equals("0") || objectID.equals("1") || objectID.equals("2") || objectID.equals("3"))
			return ObjectType.CONTAINER;
		if (objectID.startsWith("P") || objectID.startsWith("M") || objectID.startsWith("V"))
			return ObjectType.ITEM;
		return "";
	}
	/**
	 * Root is always shared. Every other ID needs the share flag of its type, and prefixes are
	 * checked by first character only, so "Pabc" passes when images are shared and the query
	 * decides the rest.
	 */
	private boolean isShared(String objectID) {
		return (objectID.equals(ID_ROOT)										||
				objectID.equals(ID_PICTURE) && m_engine.m_bShareImage			||
				objectID.equals(ID_MUSIC)   && m_engine.m_bShareAudio			||
				objectID.equals(ID_VIDEO)   && m_engine.m_bShareVideo			||
				objectID.startsWith("P")    && m_engine.m_bShareImage			||
				objectID.startsWith("M")    && m_engine.m_bShareAudio			||
				objectID.startsWith("V")    && m_engine.m_bShareVideo);
	}
	/**
	 * Looks only at the first character, so "12" is treated as the Image container.
	 */
	private String getContainerType(String objectID) {
		if (objectID.startsWith("0")) {
			return ContainerType.ROOT;
		} else if (objectID.startsWith("1")) {
			return ContainerType.IMAGE;
		} else if (objectID.startsWith("2")) {
			return ContainerType.AUDIO;
		} else if (objectID.startsWith("3")) {
			return ContainerType.VIDEO;
		}
		return "";
	}
	/**
	 * Maps the one-letter prefix to the ItemType, or "" when there is no known prefix.
	 */
	private String getItemType(String objectID) {
		if (objectID.startsWith(ID_PREFIX_PICTURE)) {
			return ItemType.IMAGE;
		} else if (objectID.startsWith(ID_PREFIX_MUSIC)) {
			return ItemType.AUDIO;
		} else if (objectID.startsWith(ID_PREFIX_VIDEO)) {
			return ItemType.VIDEO;
		}
		return "";
	}
	/**
	 * Strips the prefix only from P, M or V IDs; any other ID comes back unchanged.
	 */
	private String getContentID(String objectID) {
		if (objectID.startsWith(ID_PREFIX_PICTURE) ||
			objectID.startsWith(ID_PREFIX_MUSIC) ||
			objectID.startsWith(ID_PREFIX_VIDEO)) {
			return objectID.substring(1);
		}
		return objectID;
	}

    /**
     * Appends the folder name directly after getRootURL() with no separator added here, then
     * "/id.ext". An unknown type adds no folder segment.
     */
    private String generateContentUri(String type, String id, String ext) {
        StringBuilder uri = new StringBuilder("http://");
        uri.append(m_engine.getRootURL());
        if (type.equals(ItemType.IMAGE))
            uri.append(FOLDERNAME_IMAGE);
        else if (type.equals(ItemType.AUDIO))
            uri.append(FOLDERNAME_AUDIO);
        else if (type.equals(ItemType.VIDEO))
            uri.append(FOLDERNAME_VIDEO);
        uri.append("/").append(id).append(".").append(ext);
        return uri.toString();
    }

    /**
     * Same layout with an MP4REINDEX segment before the file name, which streamingMediaContent
     * recognises as the reindexed resource.
     */
    private String generateMP4ReindexUri(String type, String id, String ext) {
        StringBuilder uri = new StringBuilder("http://");
        uri.append(m_engine.getRootURL());
        if (type.equals(ItemType.IMAGE))
            uri.append(FOLDERNAME_IMAGE);
        else if (type.equals(ItemType.AUDIO))
            uri.append(FOLDERNAME_AUDIO);
        else if (type.equals(ItemType.VIDEO))
            uri.append(FOLDERNAME_VIDEO);
        uri.append("/").append(FOLDERNAME_MP4REINDEX).append("/").append(id).append(".").append(ext);
        return uri.toString();
    }

    /**
     * Always a .jpg under the TN segment, whatever the original extension.
     */
    private String generateAlbumArtUri(String type, String id) {
        StringBuilder uri = new StringBuilder("http://");
        uri.append(m_engine.getRootURL());
        if (type.equals(ItemType.IMAGE))
            uri.append(FOLDERNAME_IMAGE);
        else if (type.equals(ItemType.AUDIO))
            uri.append(FOLDERNAME_AUDIO);
        else if (type.equals(ItemType.VIDEO))
            uri.append(FOLDERNAME_VIDEO);
        uri.append("/").append(FOLDERNAME_THUMB).append("/").append(id).append(".").append("jpg");
        return uri.toString();
    }

    /**
     * Root of every Browse result, declaring the DIDL-Lite default namespace and the dc and upnp
     * prefixes that the child nodes use.
     */
    private Node CreateDIDLLiteNode() {
        Node didlNode = new Node("DIDL-Lite");
        didlNode.setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
        didlNode.setNameSpace("dc", "http://purl.org/dc/elements/1.1/");
        didlNode.setNameSpace("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
        return didlNode;
    }
    /**
     * Same count as the root TotalMatches in Browse: one per shared folder.
     */
    private int getRootShareFolderNumber () {
    	int nChildCount = 0;
		if(m_engine.m_bShareVideo) nChildCount++;
		if(m_engine.m_bShareAudio) nChildCount++;
		if(m_engine.m_bShareImage) nChildCount++;
    	return nChildCount;
    }
    /**
     * parentID "-1" marks the top. childCount is added only when the filter contains "*" or the
     * text "childCount", since it is optional metadata.
     */
    private Node CreateRootContainer(String filter) {
        Node container = new Node("container");
        container.addAttribute("id", ID_ROOT);
        container.addAttribute("parentID", "-1");
		if (filter.indexOf("*") >= 0 ||
			filter.indexOf("childCount") >= 0) {
	        container.addAttribute("childCount", String.valueOf(getRootShareFolderNumber()));
		}
        container.addAttribute("restricted", "1");
        Node titleNode = new Node("dc", "title");
        titleNode.addValue(ContainerType.ROOT);
        container.addNode(titleNode);
        Node classNode = new Node("upnp", "class");
        classNode.addValue("object.container");
        container.addNode(classNode);
        return container;
    }

    /**
     * Here childCount is the row count of a full image query, worked out only when requested
     * because it costs a query; no file-existence check is made, unlike Browse's TotalMatches.
     */
    private Node CreateImageContainer(String filter) {
        Node container = new Node("container");
        container.addAttribute("id", ID_PICTURE);
        container.addAttribute("parentID", ID_ROOT);
		if (filter.indexOf("*") >= 0 ||
			filter.indexOf("childCount") >= 0) {
	        int count = 0;
	        Cursor cursor = m_MediaObject.getAllImage();
	        if (cursor != null) {
	            count = cursor.getCount();
	            cursor.close();
	        }
	        container.addAttribute("childCount", Integer.toString(count));
		}
        container.addAttribute("restricted", "1");
        Node titleNode = new Node("dc", "title");
        titleNode.addValue("Pictures");
        container.addNode(titleNode);
        Node classNode = new Node("upnp", "class");
        classNode.addValue("object.container");
        container.addNode(classNode);
        return container;
    }

    /**
     * Same pattern as the image container, counting all audio rows.
     */
    private Node CreateMusicContainer(String filter) {
        Node container = new Node("container");
        container.addAttribute("id", ID_MUSIC);
        container.addAttribute("parentID", ID_ROOT);
		if (filter.indexOf("*") >= 0 ||
			filter.indexOf("childCount") >= 0) {
	        int count = 0;
	        Cursor cursor = m_MediaObject.getAllAudio();
	        if (cursor != null) {
	            count = cursor.getCount();
	            cursor.close();
	        }
	        container.addAttribute("childCount", Integer.toString(count));
		}
        container.addAttribute("restricted", "1");
        Node titleNode = new Node("dc", "title");
        titleNode.addValue("Music");
        container.addNode(titleNode);
        Node classNode = new Node("upnp", "class");
        classNode.addValue("object.container");
        container.addNode(classNode);
        return container;
    }

    /**
     * Same pattern as the image container, counting all video rows.
     */
    private Node CreateVideoContainer(String filter) {
        Node container = new Node("container");
        container.addAttribute("id", ID_VIDEO);
		container.addAttribute("parentID", ID_ROOT);
		if (filter.indexOf("*") >= 0 ||
			filter.indexOf("childCount") >= 0) {
	        int count = 0;
	        Cursor cursor = m_MediaObject.getAllVideo();
	        if (cursor != null) {
	            count = cursor.getCount();
	            cursor.close();
	        }
	        container.addAttribute("childCount", Integer.toString(count));
		}
		container.addAttribute("restricted", "1");
        Node titleNode = new Node("dc", "title");
        titleNode.addValue("Video");
        container.addNode(titleNode);
        Node classNode = new Node("upnp", "class");
        classNode.addValue("object.container");
        container.addNode(classNode);
        return container;
    }

    /**
     * The node's ID is "P" plus the raw id and its parent is "1". The original res URL takes its
     * extension from the data column, read through imagePropertyMap because the current map may
     * already have lost "data".
     */
    private Node CreateImageItem(String id, Cursor cur, int idx) throws IOException {
        CDSItemNode node = new CDSItemNode(ID_PREFIX_PICTURE.concat(id), ID_PICTURE);
        node.setClass(UPnPClass.IMAGE);

        node.addRes(ResType.ORIGINAL);
        String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, imagePropertyMap.get("data")));
        String uri = generateContentUri(ItemType.IMAGE, id, ext);
        node.setContentURL(ResType.ORIGINAL, uri);
        CLMediaObject.CLMediaInfo clMediaInfo = m_MediaObject.getCLMediaInfo(cur, idx);
        String protocolInfo = m_MediaObject.getProtocolInfo(clMediaInfo);
        node.setProtocolInfo(ResType.ORIGINAL, protocolInfo);

        // A thumbnail res is added for every non-JPEG, and for a JPEG only when a side exceeds
        // 160: a 1024x768 JPEG gets one, a 160x120 JPEG does not.
        boolean createRes_tn =
        	clMediaInfo.strMIMEType.equalsIgnoreCase("image/jpeg") &&
        	(clMediaInfo.nHeight>160 || clMediaInfo.nWidth>160) ||
        	!clMediaInfo.strMIMEType.equalsIgnoreCase("image/jpeg");
        if (createRes_tn) {
            // Replaces the last path segment, e.g. ".../Pictures/42.png" becomes
            // ".../Pictures/TN/42.jpg".
            String uri_thumb = uri.substring(0, uri.lastIndexOf("/")+1).concat(ResType.TN).concat("/").concat(id).concat(".jpg");
            // The album art property is emitted only when the filter asked for it, which is when
            // the key is in the current map.
            if (m_currentPropertyMap.containsKey("upnp:albumArtURI"))
                node.setProperty(null, "upnp:albumArtURI", uri_thumb);
            node.addRes(ResType.TN);
            node.setProtocolInfo(ResType.TN, "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000");
            node.setContentURL(ResType.TN, uri_thumb);
        }
        // A small-size res is added for every non-JPEG, and for a JPEG taller than 480, wider than
        // 640, or already profiled as JPEG_TN: 800x600 qualifies through its width, 640x480 does
        // not.
        boolean createRes_tsm =
        	!clMediaInfo.strMIMEType.equalsIgnoreCase("image/jpeg") ||
        	clMediaInfo.strMIMEType.equalsIgnoreCase("image/jpeg") &&
        	(clMediaInfo.nHeight>480 || clMediaInfo.nWidth>640 || protocolInfo.contains("JPEG_TN"));
        if (createRes_tsm) {
            node.addRes(ResType.TSM);
            node.setProtocolInfo(ResType.TSM, "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000");
            String uri_TSM = uri.substring(0, uri.lastIndexOf("/")+1).concat(ResType.TSM).concat("/").concat(id).concat(".jpg");
            node.setContentURL(ResType.TSM, uri_TSM);
        }
        // Removed so setItemProperties does not emit them as DIDL properties. This changes the
        // shared map, so within one Browse page the first item removes them and later items find
        // them already gone.
        m_currentPropertyMap.remove("id");
        m_currentPropertyMap.remove("data");
        m_currentPropertyMap.remove("mime_type");
        setItemProperties(node, m_currentPropertyMap, cur, idx, false);
        return node;
    }

    /**
     * The node's ID is "M" plus the raw id and its parent is "2"; the extension comes from
     * audioPropertyMap for the same reason as for images.
     */
    private Node CreateMusicItem(String id, Cursor cur, int idx) throws IOException {
        CDSItemNode node = new CDSItemNode(ID_PREFIX_MUSIC.concat(id), ID_MUSIC);
        node.setClass(UPnPClass.AUDIO);
        CLMediaObject.CLMediaInfo clMediaInfo = m_MediaObject.getCLMediaInfo(cur, idx);
        String protocolInfo = m_MediaObject.getProtocolInfo(clMediaInfo);
        String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, audioPropertyMap.get("data")));
        String uri = generateContentUri(ItemType.AUDIO, id, ext);

		node.addRes(ResType.ORIGINAL);
        node.setContentURL(ResType.ORIGINAL, uri);
        node.setProtocolInfo(ResType.ORIGINAL, protocolInfo);

        // Album art is emitted only when requested and the media object reports art for this id;
        // the id must be numeric for Long.parseLong, which otherwise throws NumberFormatException.
        if (m_currentPropertyMap.containsKey("upnp:albumArtURI") &&
            m_MediaObject.hasAudioAlbumArt(Long.parseLong(id))) {
            String uri_thumb = uri.substring(0, uri.lastIndexOf("/")+1).concat(ResType.TN).concat("/").concat(id).concat(".jpg");
            node.setProperty(null, "upnp:albumArtURI", uri_thumb);
        }

        boolean bMP4Resource = false;
        // An audio/mp4 item gets a second res pointing at the MP4REINDEX URL, with
        // ";DLNA.ORG_CI=1" added to its protocol info.
        if(clMediaInfo.strMIMEType.equalsIgnoreCase("audio/mp4")) {
			bMP4Resource = true;
			node.addRes(ResType.MP4Reindex);
			node.setProtocolInfo(ResType.MP4Reindex, protocolInfo+";DLNA.ORG_CI=1");
			node.setContentURL(ResType.MP4Reindex, generateMP4ReindexUri(ItemType.AUDIO, id, ext));

			// The reindexed size differs from the file on disk, so it is computed only when
			// res@size was requested and set only when positive.
			if (m_currentPropertyMap.containsKey("res@size")) {
				MP4ReindexAPI mMp4Reindex = new MP4ReindexAPI();
				mMp4Reindex.Init(clMediaInfo.strPath);
				long mp4Size = mMp4Reindex.GetFileSize();
				Logger.debug(TAG, "[CreateVideoItem] MP4 Reindex Size = " + mp4Size);
				if (mp4Size > 0)
					node.setProperty(ResType.MP4Reindex, "res@size", String.valueOf(mp4Size));
				mMp4Reindex.Release();
			}
		}
        m_currentPropertyMap.remove("id");
        m_currentPropertyMap.remove("data");
        m_currentPropertyMap.remove("mime_type");
        // bMP4Resource makes setItemProperties copy the res@ values to the reindex res as well,
        // except the size already set above.
        setItemProperties(node, m_currentPropertyMap, cur, idx, bMP4Resource);
        return node;
    }

    /**
     * The node's ID is "V" plus the raw id and its parent is "3"; unlike images, every video gets
     * a thumbnail res.
     */
    private Node CreateVideoItem(String id, Cursor cur, int idx) throws IOException {
        CDSItemNode node = new CDSItemNode(ID_PREFIX_VIDEO.concat(id), ID_VIDEO);
        node.setClass(UPnPClass.VIDEO);
        CLMediaObject.CLMediaInfo clMediaInfo = m_MediaObject.getCLMediaInfo(cur, idx);
        String protocolInfo = m_MediaObject.getProtocolInfo(clMediaInfo);

        String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, videoPropertyMap.get("data")));
        String uri = generateContentUri(ItemType.VIDEO, id, ext);

        node.addRes(ResType.ORIGINAL);
        node.setContentURL(ResType.ORIGINAL, uri);
        node.setProtocolInfo(ResType.ORIGINAL, protocolInfo);

        String uri_thumb = uri.substring(0, uri.lastIndexOf("/")+1).concat(ResType.TN).concat("/").concat(id).concat(".jpg");
        if (m_currentPropertyMap.containsKey("upnp:albumArtURI")) {
            node.setProperty(null, "upnp:albumArtURI", uri_thumb);
        }
        node.addRes(ResType.TN);
        node.setProtocolInfo(ResType.TN, "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000");
        node.setContentURL(ResType.TN, uri_thumb);

        boolean bMP4Resource = false;

        // Only video/mp4 gets the reindex res; 3GP videos keep the original res alone.
        if(clMediaInfo.strMIMEType.equalsIgnoreCase("video/mp4")) {
        	bMP4Resource = true;
        	node.addRes(ResType.MP4Reindex);
        	node.setProtocolInfo(ResType.MP4Reindex, protocolInfo+";DLNA.ORG_CI=1");
        	node.setContentURL(ResType.MP4Reindex, generateMP4ReindexUri(ItemType.VIDEO, id, ext));

        	if (m_currentPropertyMap.containsKey("res@size")) {
        		MP4ReindexAPI mMp4Reindex = new MP4ReindexAPI();
        		mMp4Reindex.Init(clMediaInfo.strPath);
        		long mp4Size = mMp4Reindex.GetFileSize();
        		Logger.debug(TAG, "[CreateVideoItem] MP4 Reindex Size = " + mp4Size);
        		if (mp4Size > 0)
        			node.setProperty(ResType.MP4Reindex, "res@size", String.valueOf(mp4Size));
        		mMp4Reindex.Release();
        	}
        }
        m_currentPropertyMap.remove("id");
        m_currentPropertyMap.remove("data");
        m_currentPropertyMap.remove("mime_type");
        setItemProperties(node, m_currentPropertyMap, cur, idx, bMP4Resource);
        return node;
    }

    /**
     * Reads each remaining key's column from the cursor row. res@duration in milliseconds becomes
     * whole seconds before formatting, so "125000" gives 125. dc:date in seconds is turned into
     * milliseconds. For MP4 items res@size goes only to the original res. Other res@ keys go on
     * the original res, and also on the reindex res when there is one; every other key becomes an
     * item-level property.
     */
    private void setItemProperties(CDSItemNode itemNode, HashMap<String, String> propMap, Cursor cur, int idx, boolean bMP4Resource) {
    	String[] keys = new String[propMap.size()];
    	keys = propMap.keySet().toArray(keys);
    	for (int i=0; i<keys.length; i++) {

    		String value = m_MediaObject.getValue(cur, idx, propMap.get(keys[i]));
       		if (value != null && keys[i].equals("res@duration")) {
       			value = MiscUtils.getTimeString(Integer.parseInt(value)/1000);
    		} else if (value != null && keys[i].equals("dc:date")) {
    			value = MiscUtils.getDateTimeString(Long.parseLong(value)*1000);
       		} else if (value != null && keys[i].equals("res@size") && bMP4Resource) {
       			itemNode.setProperty(ResType.ORIGINAL, keys[i], value);
       			continue;
    		} else if (keys[i].equals("upnp:albumArtURI")) {
				// Also covers audio, where the key is mapped to a null column.
				continue; // already set when the item node was created
    		}
    		if (keys[i].indexOf("res@") != -1) {
    			itemNode.setProperty(ResType.ORIGINAL, keys[i], value);
    			if (bMP4Resource)
    				itemNode.setProperty(ResType.MP4Reindex, keys[i], value);
    		} else {
       			itemNode.setProperty(null, keys[i], value);
    		}
    	}
    }
	/**
	 * Returns a new map each time, so the static maps stay unchanged. Only an exact "*" copies
	 * every property. Otherwise the four base properties are always kept, listed keys are trimmed
	 * and added when the type knows them, and unknown keys are ignored. Audio with "dc:date,
	 * upnp:album" gives the base four plus those two.
	 */
	private HashMap<String, String> filter2PropertyMap(HashMap<String, String> targetMap, String filter) {
		HashMap<String, String> propertyMap = new HashMap<String, String>();
    	if (filter.equals("*")) {
    		propertyMap.putAll(targetMap);
    	} else {
    		String[] filters = filter.split(",");
    		propertyMap.putAll(basePropertyMap);
    		for (int i=0; i<filters.length; i++) {
    			String key = filters[i].trim();
    			if (!propertyMap.containsKey(key)) {
    				String value = targetMap.get(key);
    				if (value != null) {
    					propertyMap.put(key, value);
    				}
    			}
    		}
    	}
		return propertyMap;
	}
	/**
	 * Column order follows HashMap iteration, so the code here passes column names to getValue and
	 * never relies on column positions.
	 */
	private String[] getProjection(HashMap<String, String> map) {
		String[] projection = new String[map.size()];
		projection = map.values().toArray(projection);
		return projection;
	}
	/**
	 * Maps each signed key through the property map and joins the columns with commas, adding "
	 * DESC" for "-". "+dc:title,-res@size" gives the title column, then the size column with DESC.
	 * Unmapped keys are dropped, and an empty result returns null so the query uses its default
	 * order.
	 */
	private String sortCriteria2SQLOrder(String sortCriteria, HashMap<String, String> propertyMap) {
		if (sortCriteria==null || sortCriteria.length()==0)
			return null;
		String[] sorts = sortCriteria.split(",");
		StringBuilder sortOrder = new StringBuilder();
		for (int i=0; i<sorts.length; i++) {
			String key = sorts[i].trim();
			String direction = "";
			if (key.startsWith("+")) {
				key=key.substring(1);
			} else if (key.startsWith("-")) {
				direction = "DESC";
				key = key.substring(1);
			}
			if (propertyMap.containsKey(key)) {
				sortOrder.append(propertyMap.get(key));
				if (direction.length() > 0) {
					sortOrder.append(" ").append(direction);
				}
				sortOrder.append(",");
			}
		}
		// Cuts the trailing comma that every appended key leaves behind.
		return sortOrder.length()==0? null : sortOrder.substring(0, sortOrder.length()-1);
	}
	/**
	 * Builds the normal content URL plus "?lpt=1", so the request is served even for an unshared
	 * type. Returns "" for an unknown type or a null cursor, and reads row 0 without checking the
	 * row count.
	 */
	public String getLocalPlayToUri(String type, String id) {
		StringBuilder uri = new StringBuilder();
        Cursor cur = null;
        if (type.equals(ItemType.IMAGE)) {
            cur = m_MediaObject.getImage(id, null);
        } else if (type.equals(ItemType.AUDIO)) {
            cur = m_MediaObject.getAudio(id, null);
        } else if (type.equals(ItemType.VIDEO)) {
            cur = m_MediaObject.getVideo(id, null);
        }
        if (cur != null) {
            String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, 0, basePropertyMap.get("data")));
            uri.append(generateContentUri(type, id, ext)).append("?").append(TagLocalPlayTo);
            cur.close();
        }
		return uri.toString();
	}

	/**
	 * Audio gets the TN URL only when the media object reports album art; images get it whenever a
	 * cursor comes back; video and every other case give "".
	 */
	public String getLocalAlbumArtUri(String type, String id) {
        StringBuilder uri = new StringBuilder();
        Cursor cur;
        if (type.equals(ItemType.AUDIO)) {
            cur = m_MediaObject.getAudio(id, null);
            boolean bHasAlbumArt = m_MediaObject.hasAudioAlbumArt(Long.parseLong(id));
            if (cur != null && bHasAlbumArt) {
                cur.close();
                Logger.debug(TAG, "[getLocalAlbumArtUri] audio albumArt = " + generateAlbumArtUri(type,id));
                return generateAlbumArtUri(type, id);
            }
        } else if (type.equals(ItemType.IMAGE)) {
            cur = m_MediaObject.getImage(id, null);
            if (cur != null) {
                cur.close();
                Logger.debug(TAG, "[getLocalAlbumArtUri] image albumArt = " + generateAlbumArtUri(type,id));
                return generateAlbumArtUri(type, id);
            }
        } else if (type.equals(ItemType.VIDEO)) {
            return uri.toString();
        }
        return uri.toString();
    }

	/**
	 * Expects a path relative to the root: "Music/12.mp3" passes, while "/Music/12.mp3" fails
	 * because its first segment is empty.
	 */
	public boolean isContentDirectoryURI(String uri){
		String[] splits = uri.split("/");
		if (	(splits == null) ||
				(splits.length <= 0) ||
				(	(splits[0].equals(FOLDERNAME_IMAGE) == false) 	&&
					(splits[0].equals(FOLDERNAME_AUDIO) == false) 	&&
					(splits[0].equals(FOLDERNAME_VIDEO) == false)	))
			return false;
		return true;
	}

	/**
	 * Sends one prepared response on its own thread, then removes itself from streamingTaskList.
	 * It records the client address, port and URI when created, for logging and for matching
	 * repeat requests.
	 */
	class HttpStreamingTask implements Runnable {
		private HTTPRequest httpRequest;
		private HTTPResponse httpResponse;
		private String uri        = "";
		private String clientAddr = "";
		private int    clientPort = 0;

		public HttpStreamingTask(HTTPRequest httpReq, HTTPResponse httpRes) {
			httpRequest  = httpReq;
			httpResponse = httpRes;
			clientAddr = httpReq.getRemoteAddress();
			clientPort = httpReq.getRemotePort();
			uri = httpReq.getURI();
		}
		public void run() {
			Logger.debug(TAG, "[HttpStreamingTask][processRequest] start. (" + clientAddr + ":" + clientPort + ", " + uri + ")");
			HTTPSocket httpSock = httpRequest.getSocket();
			// A socket closed before sending starts only unregisters the task; no response is
			// attempted.
			if (!httpSock.isOpened()) {
				Logger.debug(TAG, "[HttpStreamingTask] Socket has closed! (" + clientAddr + ":" + clientPort + ", " + uri + ")");
				synchronized (streamingTaskList) {
					streamingTaskList.remove(this);
				}
				return;
			}
			// A failed send is only logged; the cleanup below still runs.
			if (!httpRequest.post(httpResponse)) {
				Logger.debug(TAG, "[HttpStreamingTask] Send response error! (" + clientAddr + ":" + clientPort + ", " + uri + ")");
			}
			synchronized (streamingTaskList) {
				streamingTaskList.remove(this);
			}
			// Keep-alive was switched on before the task was queued, so it is switched off again
			// once the body has been sent.
			if (httpSock.isOpened()) {
				setConnectionKeepAlive(httpRequest, false);
			}
		}

		/**
		 * Matches on remote address and URI only, ignoring the port, so a new connection from the
		 * same device for the same file counts as a repeat.
		 */
		public boolean isSameClientRequest(HTTPRequest httpReq) {
			return httpReq.getRemoteAddress().equals(clientAddr) &&
				   httpReq.getURI().equals(uri);
		}
	}

	/**
	 * cdsUri is the path below the root, e.g. "Video/17.mp4" or "Pictures/TN/42.jpg". Thumbnails
	 * are sent on the calling thread; other bodies go to the pool or to a fresh thread. Each error
	 * path sends a status and closes the cursor.
	 */
	public void streamingMediaContent(HTTPRequest httpReq, String cdsUri) {
		boolean isLocalPlayTo = false;

		// Check "?lpt=1"
		int idxQues = cdsUri.indexOf("?");
		// The query part is checked for the lpt tag anywhere after the '?', then cut off before
		// the path is split.
		if (idxQues != -1) {
			if (cdsUri.indexOf(TagLocalPlayTo, idxQues+1) != -1) {
				isLocalPlayTo = true;
			}
			cdsUri = cdsUri.substring(0, idxQues);
		}
		String [] uris = cdsUri.split("/");
		// Two segments (folder/file) or three (folder/kind/file) are accepted; "Video" alone or a
		// four-segment path gets 400.
		if (uris.length<=1 || uris.length>3) { //Invalid uri format
			httpReq.returnBadRequest();
			return;
		}
		String id;
		InputStream is = null;
		byte[] fileByte = new byte[0];
		HashMap<String, String> map = new HashMap<String, String>();
		boolean isThumbnail = false;
		boolean isTSM = false;
		boolean isImage = false;
		boolean isMP4ReindexRes = false;

		// An unknown folder gives type "", which isShareableType rejects with 404 unless the lpt
		// tag is present.
		String type = getItemTypeByFolderName(uris[0]);

		if ( !isLocalPlayTo && !isShareableType(type)) {
			Logger.debug(TAG, "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
			httpReq.returnFileNotFound();
			return;
		}
		// The middle segment chooses the resource: TN thumbnail, TSM small image or MP4 reindex;
		// anything else is 400.
		if (uris.length == 3) {
			if (uris[1].equals(ResType.TN)) {
				isThumbnail = true;
			} else if (uris[1].equals(ResType.TSM)) {
				isTSM = true;
			} else if (uris[1].equals(FOLDERNAME_MP4REINDEX)) {
				isMP4ReindexRes = true;
			} else {
				Logger.debug(TAG, "[streamingMediaContent] wrong uri, return 400 bad request.");
				httpReq.returnBadRequest();
				return;
			}
		}
		// Set for every Pictures path, including its TN and TSM forms, and used by the
		// transfer-mode rules below.
		if (uris.length >= 2) {
			if (uris[0].equals(FOLDERNAME_IMAGE))
				isImage = true;
		}

		// The id is the file name up to its last dot: "17.mp4" gives "17", and a name with no dot
		// gives "".
		String filename = uris[uris.length-1];
		int idx = filename.lastIndexOf(".");
		if (idx != -1)
			id = filename.substring(0, idx);
		else
			id = "";

		Cursor cur = m_MediaObject.getMediaCursor(type, id);
		if (cur == null) {
			Logger.debug(TAG, "[streamingMediaContent] cannot query this item, return 404 not found.");
			httpReq.returnFileNotFound();
			return;
		}
		// A media-store row whose file is gone is answered with 404 rather than an empty body.
		if( !checkFileExist(cur, 0)){
			httpReq.returnFileNotFound();
			cur.close();
			return;
		}
		
		// The full map of the type, not a filtered one, so the mime_type, data and res@size
		// columns can always be found.
		map = getPropertyMap(type);
		HTTPResponse httpRes = new HTTPResponse();
		httpRes.setStatusCode(200);

		// Header: getcontentFeatures.dlna.org
		if (httpReq.hasHeader("getcontentFeatures.dlna.org")) {
			String contentFeatures = httpReq.getContentFeatures();
			if (!contentFeatures.equals("1")) {
				httpReq.returnBadRequest();
				cur.close();
				return;
			} else {
				String The4thProtocolInfo;
				if (isThumbnail) {
					The4thProtocolInfo = "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000";
				} else if (isTSM) {
					The4thProtocolInfo = "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000";
				} else if (httpReq.getURI().indexOf(FOLDERNAME_IMAGE) > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo(ItemType.IMAGE, id);
				} else if (httpReq.getURI().indexOf(FOLDERNAME_VIDEO) > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo(ItemType.VIDEO, id);
					// A particular value in X-AV-Physical-Unit-Info, together with an MPEG video
					// mime type, replaces the profile with a fixed MPEG_PS_NTSC string.
					if (httpReq.hasHeader("X-AV-Physical-Unit-Info")) {
						String xAVPhysicalUnitInfo = httpReq.getHeader("X-AV-Physical-Unit-Info").getValue();
						if (xAVPhysicalUnitInfo.indexOf("BRAVIA") >= 0 &&
							m_MediaObject.getMimeType(ItemType.VIDEO, id).indexOf("video/mpeg") >= 0) {
							The4thProtocolInfo = "DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
						}
					}
				} else if (httpReq.getURI().indexOf(FOLDERNAME_AUDIO) > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo(ItemType.AUDIO, id);
				} else {
					httpReq.returnBadRequest();
					cur.close();
					return;
				}

				// The reindexed resource always advertises ";DLNA.ORG_CI=1" in addition to the
				// profile.
				if(isMP4ReindexRes) {
					The4thProtocolInfo += ";DLNA.ORG_CI=1";
				}

				httpRes.setContentFeatures(The4thProtocolInfo);
			}
		}

		// Header: transferMode.dlna.org
		if (httpReq.hasHeader("transferMode.dlna.org")) {
			httpRes.setTransferMode(httpReq.getTransferMode());
			String transferMode = httpReq.getTransferMode();
			if (transferMode.equalsIgnoreCase("streaming") && (isThumbnail || isImage)) {
				httpReq.returnNotAcceptableError();
				cur.close();
				return;
			} else if (transferMode.equalsIgnoreCase("interactive") && !isThumbnail && !isImage) {
				httpReq.returnNotAcceptableError();
				cur.close();
				return;
			} else if (transferMode.equalsIgnoreCase("interactive") && httpReq.hasHeader("realTimeInfo.dlna.org")) {
				httpReq.returnBadRequest();
				cur.close();
				return;
			}
		}

		// Get content
		if (isThumbnail && type.equals(ItemType.AUDIO)) {
			is = m_MediaObject.getAudioAlbumArt(id);
			if (is == null) {
				Logger.debug(TAG, "[streamingMediaContent] cannot get audio thumbnail, return 404 not found.");
				httpReq.returnFileNotFound();
				cur.close();
				return;
			}

			httpRes.setContentType("image/jpeg");
			int size = 0;
			try {
				size = is.available();
			} catch (IOException e) {
			}
			httpRes.setContentLength(size);
			httpRes.setContentInputStream(is);

			try {
    			Logger.debug(TAG, "[streamingMediaContent] Current request: " + httpReq.getURI() + ", ip: " + httpReq.getRemoteAddress() + ":" + httpReq.getRemotePort());
    			// A repeat request from a client whose earlier task is still running gets its own
    			// plain thread, bypassing the pool and its capacity checks.
    			synchronized (streamingTaskList) {
    				for (int i=0; i<streamingTaskList.size(); i++) {
    					if (streamingTaskList.get(i).isSameClientRequest(httpReq)) {
    						Logger.debug(TAG, "[streamingMediaContent] Incoming request is from existing client.");
    						setConnectionKeepAlive(httpReq, true);
    						HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
        					streamingTaskList.add(streamingTask);
        					new Thread(streamingTask).start();
        					cur.close();
        					return;
    					}
    				}
    			}

    			// Refused with an internal error once 10 tasks are active; if the pool fills
    			// between this check and execute, the catch below answers the same way.
    			if (m_threadPool.getActiveCount() >= m_maxPoolSize) {
    				Logger.debug(TAG, "[streamingMediaContent][Audio] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
    				httpReq.returnInternalServerError("Active count of thread pool is greater than max pool size!");
    				cur.close();
    				return;
    			}

    			// A client that has already gone gets no response, and the task is never created.
    			if (!httpReq.getSocket().isOpened()) {
        			cur.close();
    				return;
    			}
    			// Keep-alive stays on while the task runs; HttpStreamingTask switches it off when
    			// done.
    			setConnectionKeepAlive(httpReq, true);
    			HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
    			synchronized (streamingTaskList) {
	    			streamingTaskList.add(streamingTask);
    			}
    			m_threadPool.execute(streamingTask);
    		}
    		catch (RejectedExecutionException e) {
    			Logger.debug(TAG, "[streamingMediaContent] Thread pool and waiting queue are full. (" + httpReq.getURI() + ")");
    			httpReq.returnInternalServerError("Thread pool and waiting queue are full.");
    		}
		} else if (isThumbnail || isTSM) {
			// TN and TSM are served only for ".jpg" file names; an empty byte array (wrong
			// extension or no thumbnail) gives 404. The reply is sent on the calling thread.
			if( isMatchedThumbExtension(filename) ){
				fileByte = m_MediaObject.loadThumbnail(cur, type, id, isTSM);
			}
			if (fileByte.length == 0) {
				Logger.debug(TAG, "[streamingMediaContent] cannot get image thumbnail (size = 0), return 404 not found.");
				httpReq.returnFileNotFound();
				cur.close();
				return;
			}
			httpRes.setContentType("image/jpeg");
			httpRes.setContent(fileByte);
			httpRes.setContentLength(fileByte.length);

			if (!httpReq.post(httpRes)) {
				Logger.debug(TAG, "[streamingMediaContent] Send thumbnail error!");
			}
		} else {   //images, audio,  video
			// The original file's mime type from its media-store row becomes the Content-Type.
			String mimetype = m_MediaObject.getValue(cur, 0, map.get("mime_type"));
			httpRes.setContentType(mimetype);
			
			boolean bNeedReindex = false;
			String mp4FilePath = "";
			long mp4Size = 0;
			// Reindexing is considered only on the MP4REINDEX path and only for video/mp4 or
			// audio/mp4. Under mReindexLock, Init reports whether the file needs reindexing, and
			// GetFileSize gives the length to advertise.
			if (isMP4ReindexRes &&
				(mimetype.equalsIgnoreCase("video/mp4") || mimetype.equalsIgnoreCase("audio/mp4"))) {
				
				synchronized(mReindexLock)
				{
					mp4FilePath = m_MediaObject.getValue(cur, 0, map.get("data"));
					Logger.debug(TAG, "[streamingMediaContent] filePath = " + mp4FilePath);
	
					MP4ReindexAPI mMp4Reindex = new MP4ReindexAPI();
					Logger.debug(TAG, "[streamingMediaContent] MP4 ReindexAPI mMp4Reindex = " + mMp4Reindex);
	
					bNeedReindex = mMp4Reindex.Init(mp4FilePath);
					Logger.debug(TAG, "[streamingMediaContent] bNeedReindex = " + bNeedReindex);
	
					mp4Size = mMp4Reindex.GetFileSize();
					Logger.debug(TAG, "[streamingMediaContent] mp4Size = " + mp4Size);
					
					boolean bRet = mMp4Reindex.Release();
					Logger.debug(TAG, "[streamingMediaContent] Release MP4Reindex(" + mMp4Reindex + ") = " + bRet);
				}
			}
			// Without reindexing, the requested extension must match the end of the stored path:
			// "17.mp4" for a stored ".../clip.mp4" passes, "17.avi" gets 404. The length comes
			// from the res@size column.
			if (bNeedReindex == false) {
				if (isMatchedFileExtension(filename, cur)) {
					is = m_MediaObject.getMediaStream(type, cur, id);
				}
				if (is == null) {
					Logger.debug(TAG, "[streamingMediaContent] cannot get this item, return 404 not found.");
					httpReq.returnFileNotFound();
					cur.close();
					return;
				}
				httpRes.setContentLength(Long.parseLong(m_MediaObject.getValue(cur, 0, map.get("res@size"))));
				httpRes.setContentInputStream(is);
			} else {
				// With reindexing, the response gets the computed size and the file path rather
				// than an open stream.
				httpRes.setContentLength(mp4Size);
				Logger.debug(TAG, "[streamingMediaContent] setContentLength after reindex = " + mp4Size);
				httpRes.setReindexFilePath(mp4FilePath);
			}

			try {
    			Logger.debug(TAG, "[streamingMediaContent] Current request: " + httpReq.getURI() + ", ip: " + httpReq.getRemoteAddress() + ":" + httpReq.getRemotePort());
    			synchronized (streamingTaskList) {
    				for (int i=0; i<streamingTaskList.size(); i++) {
    					if (streamingTaskList.get(i).isSameClientRequest(httpReq)) {
    						Logger.debug(TAG, "[streamingMediaContent] Incoming request is from existing client.");
    						setConnectionKeepAlive(httpReq, true);
    						HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
        					streamingTaskList.add(streamingTask);
        					new Thread(streamingTask).start();
        					cur.close();
        					return;
    					}
    				}
    			}

    			if (m_threadPool.getActiveCount() >= m_maxPoolSize) {
    				Logger.debug(TAG, "[streamingMediaContent] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
    				httpReq.returnInternalServerError("Active count of thread pool is greater than max pool size!");
    				cur.close();
    				return;
    			}

    			if (!httpReq.getSocket().isOpened()) {
    				cur.close();
    				return;
    			}
    			setConnectionKeepAlive(httpReq, true);
    			HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
    			synchronized (streamingTaskList) {
	    			streamingTaskList.add(streamingTask);
    			}
    			m_threadPool.execute(streamingTask);
    		}
    		catch (RejectedExecutionException e) {
    			Logger.debug(TAG, "[streamingMediaContent] Thread pool and waiting queue are full. (" + httpReq.getURI() + ")");
    			httpReq.returnInternalServerError("Thread pool and waiting queue are full.");
    		}
		}
    	// The tasks hold the response and its stream, not the cursor, so the cursor is closed as
    	// soon as the handoff is done.
    	cur.close();
	}

	/**
	 * The reverse of the folder names used in generateContentUri; unknown names give "".
	 */
	private String getItemTypeByFolderName(String folder_name) {
        if (folder_name.equals(FOLDERNAME_IMAGE)) {
            return ItemType.IMAGE;
        } else if (folder_name.equals(FOLDERNAME_AUDIO)) {
            return ItemType.AUDIO;
        } else if (folder_name.equals(FOLDERNAME_VIDEO)) {
            return ItemType.VIDEO;
        }
        return "";
    }

	/**
	 * An unknown type is never shareable, so it always gets 404 without the lpt tag.
	 */
	private boolean isShareableType(String type) {
        if (type.equals(ItemType.IMAGE)) {
            return m_engine.m_bShareImage;
        } else if (type.equals(ItemType.AUDIO)) {
            return m_engine.m_bShareAudio;
        } else if (type.equals(ItemType.VIDEO)) {
            return m_engine.m_bShareVideo;
        }
        return false;
    }

    /**
     * Returns the shared static map of the type, or null for an unknown type.
     */
    private HashMap<String, String> getPropertyMap(String type) {
        if (type.equals(ItemType.IMAGE)) {
            return imagePropertyMap;
        } else if (type.equals(ItemType.AUDIO)) {
            return audioPropertyMap;
        } else if (type.equals(ItemType.VIDEO)) {
            return videoPropertyMap;
        }
        return null;
    }
    /**
     * The length check requires at least one character before ".jpg"; the match is case-sensitive,
     * so ".JPG" is rejected.
     */
    private boolean isMatchedThumbExtension(String uri) {
        return (uri.length()>4 && uri.endsWith(".jpg"));
    }

	/**
	 * Compares the request file's extension with the end of the stored data path,
	 * case-sensitively; a name without an extension never matches.
	 */
	private boolean isMatchedFileExtension(String uri, Cursor cur) {
        String ext = MiscUtils.getExtension(uri);
        if (ext.equals("")) {
            return false;
        } else {
        	String data = m_MediaObject.getValue(cur, 0, basePropertyMap.get("data"));
            return (data!=null && data.endsWith(ext));
        }
    }
}
