/*
 * Runs a UPnP/DLNA media server: it prepares and persists the device description XML, answers HTTP
 * requests for description files, icons and media, sends SOAP control calls to the
 * content-directory or connection-manager service, and handles GENA subscribe, renew and
 * unsubscribe requests. The constructor must run first, because it stores the host interface,
 * builds the description through initDevice, creates both services and starts one shared file
 * observer on /mnt. Most state is static, so every instance shares one UUID, name, root URL,
 * service pair and observer until reset clears them. The share flags are per instance and are
 * persisted through a preferences store.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.soap.SOAPResponse;
import com.torletro.dms.spark.upnp.UPnP;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.Subscription;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;
import com.torletro.network.spark.utilities.FileUtil;
import com.torletro.util.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;
import com.torletro.dms.spark.utilities.PreferencesManager;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.huf.IHufJS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DMSEngine {
    public static final String TAG = "DMSEngine";
    public static final String sRootURI = "/";
    public static final String sDeviceFilename = "DMS.xml";
    public static final String sSCPDName = "scpd.xml";
    
    public static final String sRootPath = "description/";
    public static final String sSmallPNGIconName = "Root_MediaServer_SML.PNG";
    public static final String sLargePNGIconName = "Root_MediaServer_LRG.PNG";
    public static final String sSmallJPGIconName = "Root_MediaServer_SML.JPG";
    public static final String sLargeJPGIconName = "Root_MediaServer_LRG.JPG";
    
    private static final String sUDNBegin = "<UDN>";
    private static final String sUDNEnd = "</UDN>";
    private static final String sFriendlyNameBegin = "<friendlyName>";
    private static final String sFriendlyNameEnd = "</friendlyName>";
    
    /**
     * Static, so it is shared by all instances; initDevice and the description load/save helpers
     * need it non-null to reach internal storage or assets.
     */
    private static IHufJS m_HufJS = null;
    /**
     * Holds "address:port/" once setRootURL has run, and stays empty until then and after reset.
     */
    private static String m_RootURL = "";
    /**
     * Holds the full "uuid:..." form that is written into the UDN element, or the value read back
     * from a saved description.
     */
    private static String m_uuid = "";
    private static String m_name = "";
    
    private static ContentDirectory m_CDS;
    private static ConnectionManager m_CMS;
    private static AccessControl m_AccessManager = null;
    
    private static PreferencesManager mPreference;
    private static final String sPreferenceName = "DMS-Setting";
    private static final String sShareVideo = "ShareVideo";
    private static final String sShareAudio = "ShareAudio";
    private static final String sShareImage = "ShareImage";
    /**
     * Per-instance sharing flags; the constructor replaces these true defaults with persisted
     * values, and each setter saves its flag before updating the field.
     */
    public boolean m_bShareVideo = true;
    public boolean m_bShareAudio = true;
    public boolean m_bShareImage = true;
    
    /**
     * Created only when none exists yet, so building a second engine reuses the first observer;
     * reset stops it and clears it so the next constructor can create a new one.
     */
    private static RecursiveFileObserver m_RecursiveFileObserver = null;

    /**
     * Creates an instance of the DMSEngine class 
     */
    public DMSEngine(String serverName, IHufJS hufJS, AccessControl accessMgr) {
        // The name is stored before initDevice runs, because the description code writes it into
        // friendlyName.
        m_name = serverName;
        m_HufJS = hufJS;
        
        // Runs before the services are created, so the UUID and description already exist when
        // ContentDirectory and ConnectionManager receive this engine.
        this.initDevice();
        
        m_CDS = new ContentDirectory(m_HufJS, this);
        m_CMS = new ConnectionManager(m_HufJS, this);

        mPreference = new PreferencesManager(m_HufJS.getActivity(), sPreferenceName);
        m_bShareVideo = mPreference.getPreferencesBoolean(sShareVideo, m_bShareVideo);
        m_bShareAudio = mPreference.getPreferencesBoolean(sShareAudio, m_bShareAudio);
        m_bShareImage = mPreference.getPreferencesBoolean(sShareImage, m_bShareImage);
        
        m_AccessManager = accessMgr;

        if (m_RecursiveFileObserver == null &&
            m_CDS != null) {
            // Watches the whole /mnt tree with CHANGES_ONLY and reports to the content directory,
            // so file changes under mounted storage can reach that service.
            m_RecursiveFileObserver = new RecursiveFileObserver(
                "/mnt", RecursiveFileObserver.CHANGES_ONLY, m_CDS);
            m_RecursiveFileObserver.startWatching();
        }
    }

    /**
     * Clears the shared static state and stops the observer and both services; after this,
     * description loads return empty arrays and media requests are no longer passed to the content
     * directory.
     */
    public void reset() {
        m_RootURL = "";
        m_HufJS = null;
        
        m_uuid = "";
        m_name = "";

        if (m_RecursiveFileObserver != null) {
            m_RecursiveFileObserver.stopWatching();
            m_RecursiveFileObserver = null;
        }
        
        if (m_CDS != null) {
            m_CDS.stop();
            m_CDS = null;
        }
        if (m_CMS != null) {
            m_CMS.stop();
            m_CMS = null;
        }
    }

    public void setRootURL(String address, String port) {
        m_RootURL = "";
        if (address != "") {
            m_RootURL = m_RootURL.concat(address);
            if (port != "")
                m_RootURL = m_RootURL.concat(":").concat(port);
            else
                m_RootURL = m_RootURL.concat(":").concat("80");
            
            m_RootURL = m_RootURL.concat("/");
            Logger.debug(TAG, "[setRootURL] DMS Location: http://"+m_RootURL);
        }
    }
    
    public String getRootURL() {
        return m_RootURL;
    }
    
    /**
     * The value is written to the preference store and saved before the field changes, so the
     * choice still holds after a restart.
     */
    public void setShareVideo(boolean bShareVideo) {
        mPreference.setPreferencesBoolean(sShareVideo, bShareVideo);
        mPreference.savePreferences();
        m_bShareVideo = bShareVideo;
    }

    public void setShareAudio(boolean bShareAudio) {
        mPreference.setPreferencesBoolean(sShareAudio, bShareAudio);
        mPreference.savePreferences();
        m_bShareAudio = bShareAudio;
    }

    public void setShareImage(boolean bShareImage) {
        mPreference.setPreferencesBoolean(sShareImage, bShareImage);
        mPreference.savePreferences();
        m_bShareImage = bShareImage;
    }

    /**
     * Returns the current in-memory flag, which the constructor loaded from preferences and the
     * setter keeps up to date.
     */
    public boolean getShareVideo(boolean defaultShareVideo) {
        return m_bShareVideo;
    }

    public boolean getShareAudio(boolean defaultShareAudio) {
        return m_bShareAudio;
    }

    public boolean getShareImage(boolean defaultShareImage) {
        return m_bShareImage;
    }
    
    /* Device Description Handlers */

    /**
     * Load the saved device description XML, or create it and save to defined location
     */
    public void initDevice() {
        // Without a host interface or a saved description, a fresh UUID is generated and the
        // description is rebuilt from the bundled template; otherwise the saved file keeps the UDN
        // stable across restarts.
        if (m_HufJS == null || 
            !MiscUtils.existedInternalFile(m_HufJS.getActivity(), sDeviceFilename)) {
            // Create UUID for the media server
            m_uuid = "uuid:" + UPnP.createUUID();
            // Copy and Modify the description XML
            updateDeviceDescription();
        } else {
            byte[] byteDevice = loadDeviceDescription();
            if (byteDevice.length > 0) {
                // Reads the text between <UDN> and </UDN> of the saved file back into m_uuid, so
                // the device keeps the identity it advertised before.
                StringBuilder strDevice = new StringBuilder(new String(byteDevice));
                int idxBegin = strDevice.indexOf(sUDNBegin);
                if (idxBegin != -1) {
                    idxBegin += sUDNBegin.length();
                    int idxEnd = strDevice.indexOf(sUDNEnd, idxBegin);
                    if (idxBegin != idxEnd) {
                        m_uuid = strDevice.substring(idxBegin, idxEnd);
                    }
                }
                // Rewrites friendlyName in the saved file with the current name, so a renamed
                // server is advertised without building a new UUID.
                modifyServerName(m_name);
            } else {
                // Create UUID for the media server
                m_uuid = "uuid:" + UPnP.createUUID();
                // Copy and Modify the description XML
                updateDeviceDescription();
            }
        }
    }
    
    /**
     * Copies the bundled description template (description/DMS.xml), fills in UDN and
     * friendlyName, and saves the result as the internal DMS.xml. It returns early when the
     * template cannot be read, which on Android includes the case where no host interface is set.
     */
    public void updateDeviceDescription() {
        byte[] byteDevice = loadURIFile(sDeviceFilename);
        if (byteDevice == null || byteDevice.length == 0)
            return;
        
        StringBuilder strDevice = new StringBuilder(new String(byteDevice));
        int idxBegin, idxEnd;

        // Modify the UDN value in the description XML
        if (m_uuid != "") {
            idxBegin = strDevice.indexOf(sUDNBegin);
            if (idxBegin != -1) {
                idxBegin += sUDNBegin.length();
                idxEnd = strDevice.indexOf(sUDNEnd, idxBegin);
                // The UUID is inserted only when the template's UDN element is empty (end tag
                // right after the start tag), so a template that already holds a value keeps it.
                if (idxEnd != -1 && idxEnd == idxBegin) {
                    strDevice.replace(idxBegin, idxEnd, m_uuid);
                }
            }
        }

        // Modify the device name in the description XML
        if (m_name != null && m_name != "") {
            idxBegin = strDevice.indexOf(sFriendlyNameBegin);
            if (idxBegin != -1) {
                idxBegin += sFriendlyNameBegin.length();
                idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
                if (idxEnd != -1 && idxEnd >= idxBegin) {
                    // The name goes through StringUtil.xmlFormalize before it is spliced between
                    // the tags, so the description stays well-formed XML.
                    strDevice.replace(idxBegin, idxEnd, StringUtil.xmlFormalize(new StringBuilder(m_name)).toString());
                }
            }
        }

        // Save the description XML
        try {
            // Encodes as UTF-8, which matches the charset declared when the file is served; the
            // platform default charset is used only if UTF-8 is reported as unsupported.
            byteDevice = strDevice.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            byteDevice = strDevice.toString().getBytes();
        }
        saveDeviceDescription(byteDevice);
    }

    /**
     * A null or empty name is replaced by "Android MediaServer"; the name is then stored and
     * written into friendlyName of the saved description, which is saved back.
     */
    public void modifyServerName(String serverName) {
        if (serverName == null || serverName.length() == 0) {
            serverName = "Android MediaServer";
        }
        
        m_name = serverName;
        
        byte[] byteDevice = loadDeviceDescription();
        StringBuilder strDevice = new StringBuilder(new String(byteDevice));
        int idxBegin = strDevice.indexOf(sFriendlyNameBegin);
        if (idxBegin != -1) {
            idxBegin += sFriendlyNameBegin.length();
            int idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
            if (idxEnd != -1) {
                strDevice.replace(idxBegin, idxEnd, StringUtil.xmlFormalize(new StringBuilder(serverName)).toString());
            }
        }

        try {
            byteDevice = strDevice.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            byteDevice = strDevice.toString().getBytes();
        }
        saveDeviceDescription(byteDevice);
    }
    
    /**
     * Does nothing when there is no data or no host interface, so before the constructor or after
     * reset no file is written.
     */
    public void saveDeviceDescription(byte[] byteData) {
        if (byteData == null || m_HufJS == null) {
            return;
        }
        MiscUtils.saveAsInternalFile(m_HufJS.getActivity(), sDeviceFilename, byteData);
    }

    public String getUUID() {
        return m_uuid;
    }
    
    public String getName() {
        return m_name;
    }

    /**
     * Matches the root description URI, any SCPD URI, and any URL that ends with one of the four
     * icon file names.
     */
    public boolean isDiscoveryFileURI(String url) {
        // Device description, service descriptions and icons
        return isDeviceDescriptionURI(url) ||
               isSCPDURI(url) ||
               url.endsWith(sLargePNGIconName) ||
               url.endsWith(sSmallPNGIconName) ||
               url.endsWith(sLargeJPGIconName) ||
               url.endsWith(sSmallJPGIconName);
    }

    public boolean isDeviceDescriptionURI(String url) {
        return url.equals(sRootURI);
    }

    /**
     * lastIndexOf searches backward starting from the last index where "scpd.xml" could fit, so
     * this is true when the name occurs anywhere in the URL. For example, "/cds/scpd.xml" has
     * length 13, the search starts at index 5, and the name is found there.
     */
    public boolean isSCPDURI(String url) {
        return url.length() >= sSCPDName.length()
            && url.lastIndexOf(sSCPDName, url.length() - sSCPDName.length()) != -1;
    }

    /**
     * Returns an empty array rather than null when there is no host interface, and callers treat
     * length 0 as file not found.
     */
    public byte[] loadDeviceDescription() {
        if (m_HufJS == null) {
            return (new byte[0]);
        }
        return FileUtil.load(MiscUtils.loadInternalFile(m_HufJS.getActivity(), sDeviceFilename));
    }

    /**
     * Maps a request URI onto the bundled description folder. For example,
     * "/Root_MediaServer_SML.PNG" becomes "description/Root_MediaServer_SML.PNG", which is read
     * from app assets on Android or from the file system elsewhere.
     */
    public byte[] loadURIFile(String uri) {
        String filename = sRootPath + (uri.startsWith(sRootURI) ? 
                                       uri.substring(1, uri.length()) : uri);
        // Paths that resolve outside the description folder, such as "description/../x", are
        // refused with an empty array before any read.
        if (!isInsideRootPath(filename)) {
            return (new byte[0]);
        }
        if (MiscUtils.isOSAndroid()) {
            if (m_HufJS != null) {
                InputStream is = MiscUtils.getAssetFileStream(m_HufJS.getActivity(), filename);
                if (is != null)
                    return FileUtil.load(is);
            }
        } else {
            if (FileUtil.isFileExist(filename))
                return FileUtil.load(filename);
        }

        return (new byte[0]);
    }

    /**
     * Compares canonical paths resolved against the working directory. The target must start with
     * the base plus a separator, so the folder itself and sibling folders with the same prefix do
     * not count as inside.
     */
    private static boolean isInsideRootPath(String filename) {
        try {
            String base = new File(sRootPath).getCanonicalPath();
            String target = new File(filename).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /* Service Control Protocol Handlers */

    public boolean isValidControlURL(String url) {
        // Expects the URL to start with the one-character root; that character is dropped without
        // being checked, and the rest must equal one of the two control paths exactly.
        String s = url.substring(sRootURI.length(), url.length());
        return (s.equals("MediaServer_ContentDirectory/control") ||
                s.equals("MediaServer_ConnectionManager/control"));
    }

    /**
     * Selects the service that handles a SOAP action by its control path, or returns null for any
     * other path.
     */
    private Service getServiceByControlURL(String url) {
        String s = url.substring(sRootURI.length(), url.length());
        if (s.equals("MediaServer_ContentDirectory/control")) {
            return m_CDS;
        } else if (s.equals("MediaServer_ConnectionManager/control")) {
            return m_CMS;
        }
        return null;
    }

    private Service getServiceByEventSubURL(String url) {
        String s = url.substring(sRootURI.length(), url.length());
        if (s.equals("MediaServer_ContentDirectory/event")) {
            return m_CDS;
        } else if (s.equals("MediaServer_ConnectionManager/event")) {
            return m_CMS;
        }
        return null;
    }

    public void setAccessManager(AccessControl accessManager) {
        m_AccessManager = accessManager;
    }
    
    /**
     * Forwards a yes or no decision on a pending access request to the content directory, if that
     * service is running.
     */
    public void allowRequest(boolean bAllow) {
        if (m_CDS != null) {
            m_CDS.invokeAccessReq(bAllow);
        }
    }
    
    /**
     * MAC-based access control.
     */
    protected String getMacFromIP(String ip) {
        // Without an access manager the MAC lookup gives an empty string.
        return (m_AccessManager == null ? "" : m_AccessManager.getMacFromCachedARP(ip));
    }

    protected boolean isAllowedDevice(String mac) {
        // Without an access manager no device is allowed.
        return (m_AccessManager == null ? false : m_AccessManager.isAllowedMac(mac));
    }

    protected void addToAllowList(String mac) {
        if (m_AccessManager != null) {
            m_AccessManager.allowDevice(mac);
        }
    }
    
    /**
     * SOAP handlers
     */

    public void soapActionRecieved(HTTPRequest soapReq) {
        String controlURL = soapReq.getURI();
        Service requestService = getServiceByControlURL(controlURL);
        if (requestService == null) {
            soapBadActionRecieved(soapReq);
            return;
        }

        ActionRequest ctlReq = new ActionRequest(soapReq);
        requestService.executeAction(ctlReq);
    }

    private void soapBadActionRecieved(HTTPRequest soapReq) {
        SOAPResponse soapRes = new SOAPResponse();
        soapRes.setStatusCode(400);
        soapReq.post(soapRes);
    }

    /**
     * UPnP Event Handlers
     */

    public void upnpSubscriptionRecieved(SubscriptionRequest subReq) {
        // Unknown event paths get a plain bad-request reply before any subscription rules are
        // checked.
        String uri = subReq.getURI();
        Service service = getServiceByEventSubURL(uri);
        if (service == null) {
            subReq.returnBadRequest();
            return;
        }
        subscriptionRecieved(service, subReq);
    }

    /**
     * A subscription request for one service (the renderer's engine uses it too).
     */
    public static void subscriptionRecieved(Service service, SubscriptionRequest subReq) {
        // Order matters. A SID combined with CALLBACK or NT is a 400; unsubscribe is checked
        // before callback; a CALLBACK means a new subscription; a SID alone means a renewal;
        // anything else is a 412.
        if (subReq.hasSID() && (subReq.hasCallback() || subReq.hasNT())) {
            upnpBadSubscriptionRecieved(subReq, 400);
        } else if (subReq.isUnsubscribeRequest()) {
            eventUnsubscriptionRecieved(service, subReq);
        } else if (subReq.hasCallback()) {
            eventNewSubscriptionRecieved(service, subReq);
        } else if (subReq.hasSID()) {
            eventRenewSubscriptionRecieved(service, subReq);
        } else {
            upnpBadSubscriptionRecieved(subReq, 412);
        }
    }

    private static void upnpBadSubscriptionRecieved(SubscriptionRequest subReq, int code) {
        SubscriptionResponse subRes = new SubscriptionResponse();
        subRes.setErrorResponse(code);
        subReq.post(subRes);
    }

    /**
     * UPnP New Subscription Handlers
     */

    private static void eventNewSubscriptionRecieved(Service service, SubscriptionRequest subReq) {
        // A new subscription needs NT set to upnp:event (case-insensitive); anything else is
        // refused with 412.
        if (!subReq.getHeaderValue("NT").equalsIgnoreCase("upnp:event")) {
            upnpBadSubscriptionRecieved(subReq, 412);
            return;
        }

        boolean bBadDeliveryURL = false;
        String[] deliveryURLs = subReq.getCallback();
        // Each valid callback URL with a non-negative port becomes its own subscriber with a new
        // SID, and a 200 is posted for it. The loop stops at the first subscriber whose initial
        // notification of all state variables succeeds.
        for (int i = 0; i < deliveryURLs.length; i++) {
            Subscriber sub = new Subscriber();
            if (sub.setDeliveryURL(deliveryURLs[i]) == false) {
                bBadDeliveryURL = true;
                continue;
            }

            if (sub.getDeliveryPort() >= 0) {
                long timeOut = subReq.getTimeout();
                String sid = Subscription.createSID();
                sub.setTimeOut(timeOut);
                sub.setSID(sid);

                service.addSubscriber(sub);

                SubscriptionResponse subRes = new SubscriptionResponse();
                subRes.setStatusCode(200);
                subRes.setSID(sid);
                subRes.setTimeout(timeOut);
                subReq.post(subRes);

                if (service.notifyAllStateVariables(sub) == true) {
                    return;
                }
            }
        }

        // The 412 is posted only when the loop ended without a successful initial notification and
        // at least one callback URL failed to parse.
        if (bBadDeliveryURL == true) {
            upnpBadSubscriptionRecieved(subReq, 412);
        }
    }

    /**
     * UPnP Renew Subscription Handlers
     */

    private static void eventRenewSubscriptionRecieved(Service service, SubscriptionRequest subReq) {
        String sid = subReq.getSID();
        Subscriber sub = service.getSubscriber(sid);
        if (sub == null) {
            upnpBadSubscriptionRecieved(subReq, 412);
            return;
        }

        // An expired subscriber is removed and answered with 412, so the client must subscribe
        // again instead of renewing.
        if (sub.isExpired() == true) {
            service.removeSubscriber(sub);
            upnpBadSubscriptionRecieved(subReq, 412);
            return;
        }

        long timeOut = subReq.getTimeout();
        // A timeout of -1 means the request gave none; the subscriber's previous timeout is kept
        // and also written back into the request.
        if (timeOut == -1) {
            timeOut = sub.getTimeOut();
            subReq.setTimeout(timeOut);
        }
        sub.setTimeOut(timeOut);
        sub.renew();

        SubscriptionResponse subRes = new SubscriptionResponse();
        subRes.setStatusCode(200);
        subRes.setSID(sid);
        subRes.setTimeout(timeOut);
        subReq.post(subRes);
    }

    /**
     * UPnP Unsubscribe Handlers
     */

    private static void eventUnsubscriptionRecieved(Service service, SubscriptionRequest subReq) {
        // An unknown SID is answered with 412; a known one is removed from the service and
        // answered with a bare 200.
        String sid = subReq.getSID();
        Subscriber sub = service.getSubscriber(sid);
        if (sub == null) {
            upnpBadSubscriptionRecieved(subReq, 412);
            return;
        }

        service.removeSubscriber(sub);

        SubscriptionResponse subRes = new SubscriptionResponse();
        subRes.setStatusCode(200);
        subReq.post(subRes);
    }

    /**
     * Streaming Protocol Handlers
     */

    public void streamingRequestRecieved(HTTPRequest httpReq) {
        // Serves media and description files over HTTP. A missing HOST header is a bad request,
        // and any TimeSeekRange.dlna.org header is refused as not acceptable before the URI is
        // looked at.
        String uri = httpReq.getURI();
        byte[] fileByte;

        final int rootLength = "/".length();

        if (!httpReq.hasHeader("HOST")) {
            httpReq.returnBadRequest();
            return;
        }

        if (httpReq.hasHeader("TimeSeekRange.dlna.org")) {
            httpReq.returnNotAcceptableError();
            return;
        }

        // Send requested media content
        if (m_CDS != null && m_CDS.isContentDirectoryURI(uri.substring(rootLength))) {
            // Content-directory URIs are checked and served without their leading slash and bypass
            // the description-file path entirely.
            m_CDS.streamingMediaContent(httpReq, uri.substring(rootLength));
            return;
        }

        // If requested local files are in resource, send them
        if (isDeviceDescriptionURI(uri))
            fileByte = loadDeviceDescription();
        else
            fileByte = loadURIFile(uri);

        // An empty result from either loader means not found, whether the file is absent or lies
        // outside the description folder.
        if (fileByte.length == 0) {
            httpReq.returnFileNotFound();
        } else {
            HTTPResponse httpRes = new HTTPResponse();
            if (httpReq.hasHeader("ACCEPT-LANGUAGE"))
                httpRes.addHeader("CONTENT-LANGUAGE", "en");
            // The content type comes only from the URI's extension: jpg and jpeg map to
            // image/jpeg, png maps to image/png, and everything else, including the root "/", is
            // sent as UTF-8 XML.
            String fileExtName = MiscUtils.getExtension(uri);
            if (fileExtName.equalsIgnoreCase("jpeg") ||
                fileExtName.equalsIgnoreCase("jpg")) {
                httpRes.setContentType("image/jpeg");
            } else if (fileExtName.equalsIgnoreCase("png")) {
                httpRes.setContentType("image/png");
            } else {
                httpRes.setContentType("text/xml; charset=\"utf-8\"");
            }
            httpRes.setStatusCode(200);
            httpRes.setContent(fileByte);
            if (!httpReq.post(httpRes)) {
                Logger.debug(TAG, "[streamingRequestRecieved] Send response error!");
            }
        }
    }

    /**
     * DLNA Protocol Handlers
     */

    public String getLocalPlayToUri(String type, String id) {
        // Returns an empty string once the content directory has been stopped by reset.
        return (m_CDS != null ? m_CDS.getLocalPlayToUri(type, id) : "");
    }

    public String getLocalAlbumArtUri(String mediaType, String id) {
        return (m_CDS != null ? m_CDS.getLocalAlbumArtUri(mediaType, id) : "");
    }
}
