/*
 * Finds UPnP media servers and renderers over SSDP, fetches their device descriptions and sends
 * SOAP actions to their services. Each result goes to a page script callback as an event name and
 * a JSON string. searchDevices opens the multicast socket and a worker pool; the SSDP handler
 * filters announcements and search answers, then queues addDevice on the pool, which fills
 * mDevices. browse and the transport and volume calls look up a device's control URL in mDevices
 * and run on the same pool, so they only run after searchDevices has created it and before uninit
 * shuts it down.
 */
package com.torletro.dmc.kernel;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.dmc.spark.upnp.ssdp.SSDP;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.upnp.ssdp.ISSDPRequestHandler;
import com.torletro.dms.spark.upnp.ssdp.SSDPException;
import com.torletro.dms.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.dms.spark.upnp.ssdp.SSDPRequest;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.huf.IHufJS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The control point: finds media servers and renderers (M-SEARCH and NOTIFY), reads their
 * descriptions, browses a server's ContentDirectory and drives a renderer's AVTransport and
 * RenderingControl. Every answer goes to the callback the page names, as (event, JSON).
 */
public class UPnPMediaController {
	/**
	 * The version digit is appended to the SSDP type prefix; the handler compares the ST or NT
	 * header to these strings with equals, so only an exact match is tracked.
	 */
	private static final String SERVER_TYPE = SSDP.UPNP_MEDIA_SERVER + "1";
	private static final String RENDERER_TYPE = SSDP.UPNP_MEDIA_RENDERER + "1";
	private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String AVTS = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";

	/**
	 * One described device; controlURLs maps each serviceType found in its description to a
	 * control URL made absolute against the description location.
	 */
	private static class Device {
		String udn = "";
		String deviceType = "";
		String friendlyName = "";
		String location = "";
		final Map<String, String> controlURLs = new HashMap<String, String>();

		JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("UDN", udn);
			json.put("FriendlyName", friendlyName);
			json.put("DeviceType", deviceType);
			json.put("Location", location);
			return json;
		}
	}

	private final IHufJS m_HufJS;
	/**
	 * Known devices keyed by UDN; both maps are written from the SSDP thread and from pool
	 * threads, hence the concurrent maps.
	 */
	private final Map<String, Device> mDevices = new ConcurrentHashMap<String, Device>();
	/**
	 * UDNs whose description fetch is queued or running, mapped to their location, so a burst of
	 * repeated announcements fetches the same description only once.
	 */
	private final Map<String, String> mPending = new ConcurrentHashMap<String, String>();
	private SSDPMUSocket mSocket = null;
	private ExecutorService mPool = null;
	/**
	 * Set by each searchDevices call and kept across uninit; discovery events go to whichever
	 * callback was named last.
	 */
	private String mSearchCallback = null;

	public UPnPMediaController(IHufJS hufJS) {
		m_HufJS = hufJS;
	}

	/**
	 * A null callback sends nothing; otherwise the page gets callback(event, JSON text).
	 */
	private void reply(String callback, String event, JSONObject json) {
		if (callback == null)
			return;
		String[] params = {event, json.toString()};
		m_HufJS.AddJSFunction(callback, params);
	}

	/* Discovery */

	private final ISSDPRequestHandler mSSDPHandler = new ISSDPRequestHandler() {
		@Override
		public void handleRequest(SSDPRequest request, String remoteAddr, int port) {
			// NOTIFY messages carry NTS and name the type in NT; M-SEARCH answers have no NTS and
			// name it in ST, so NTS picks the header to read.
			String nts = request.getParam(SSDP.HEADER_NTS);
			String type = request.getParam(nts == null ? SSDP.HEADER_ST : SSDP.HEADER_NT);
			String usn = request.getParam(SSDP.HEADER_USN);
			if (type == null || usn == null || !(type.equals(SERVER_TYPE) || type.equals(RENDERER_TYPE)))
				return;
			// The UDN is the USN part before "::", e.g. "uuid:1234::urn:x" gives "uuid:1234"; a
			// USN with no "::" is used whole.
			String udn = usn.indexOf("::") == -1 ? usn : usn.substring(0, usn.indexOf("::"));
			// A byebye reports DeviceRemoved only if the device was known, so repeated byebyes
			// send one event.
			if (SSDP.HEADER_VALUE_NTS_SSDP_BYEBYE.equals(nts)) {
				Device device = mDevices.remove(udn);
				if (device != null) {
					JSONObject json = new JSONObject();
					try {
						json.put("UDN", udn);
					} catch (JSONException e) {
					}
					reply(mSearchCallback, "DeviceRemoved", json);
				}
				return;
			}
			String location = request.getParam(SSDP.HEADER_LOCATION);
			// Skipped when there is no LOCATION, the device is already known, or a fetch is
			// pending; put both tests and claims the pending slot in one atomic step, so of two
			// concurrent announcements only one queues a fetch.
			if (location == null || mDevices.containsKey(udn) || mPending.put(udn, location) != null)
				return;
			submit(new Runnable() {
				public void run() {
					addDevice(udn, location);
				}
			});
		}
	};

	/**
	 * mPool is read once into a local because uninit may null it from another thread; tasks
	 * submitted while no live pool exists are dropped and their callbacks never hear back.
	 */
	private void submit(Runnable task) {
		ExecutorService pool = mPool;
		if (pool != null && !pool.isShutdown())
			pool.execute(task);
	}

	/**
	 * Runs on a pool thread: GETs the description at location, reads the first "device" child of
	 * the root, and stores and announces it only when its UDN equals the one taken from the USN.
	 */
	private void addDevice(String udn, String location) {
		try {
			HTTPResponse res = new ControlPointRequest("GET", location, null).post();
			if (!res.isSuccessful())
				return;
			Document doc = parse(res.getContent());
			Element deviceNode = firstChild(doc.getDocumentElement(), "device");
			if (deviceNode == null)
				return;
			Device device = new Device();
			device.udn = childText(deviceNode, "UDN");
			device.deviceType = childText(deviceNode, "deviceType");
			device.friendlyName = childText(deviceNode, "friendlyName");
			device.location = location;
			URL base = new URL(location);
			// getElementsByTagNameNS searches all descendants, so services of nested devices are
			// collected too; a later service with the same type replaces an earlier one.
			NodeList services = deviceNode.getElementsByTagNameNS("*", "service");
			for (int i = 0; i < services.getLength(); i++) {
				Element service = (Element) services.item(i);
				device.controlURLs.put(childText(service, "serviceType"),
						new URL(base, childText(service, "controlURL")).toString());
			}
			// A description whose UDN differs from the announced one is dropped without an event.
			if (!device.udn.equals(udn))
				return;
			mDevices.put(udn, device);
			reply(mSearchCallback, "DeviceAdded", device.toJSON());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The pending entry is cleared on every path, including a failed fetch, so a later
			// announcement of the same device can try again.
			mPending.remove(udn);
		}
	}

	/**
	 * Opens SSDP on the first host address if needed and searches for media servers and
	 * renderers; each one found is reported as "DeviceAdded" {UDN, FriendlyName, DeviceType,
	 * Location}, each one leaving as "DeviceRemoved" {UDN}.
	 */
	public synchronized void searchDevices(String callback) {
		mSearchCallback = callback;
		// The socket and the four-thread pool are created once, on the first call that finds a
		// host address; with no address the callback is still kept but nothing is sent, and a
		// later call tries again.
		if (mSocket == null) {
			if (HostInterface.getNHostAddresses() == 0)
				return;
			mPool = Executors.newFixedThreadPool(4);
			mSocket = new SSDPMUSocket(HostInterface.getHostAddress(0));
			// Search answers arrive as HTTP OK responses and announcements as NOTIFY, so the one
			// handler is registered for both.
			mSocket.addSSDPRequestHandler(SSDP.STATUS_LINE_HTTP_OK, mSSDPHandler);
			mSocket.addSSDPRequestHandler(SSDP.STATUS_LINE_NOTIFY, mSSDPHandler);
			mSocket.start();
		}
		// Each call sends one M-SEARCH per type, with MX 1; known devices that answer again are
		// skipped by the handler, so repeated searches cause no duplicate DeviceAdded.
		String[] targets = {SERVER_TYPE, RENDERER_TYPE};
		for (String target : targets) {
			SSDPRequest request = new SSDPRequest();
			request.setStatusLine(SSDP.STATUS_LINE_MSEARCCH);
			try {
				request.setParam(SSDP.HEADER_HOST, SSDP.MULTICAST_GROUP + ":" + SSDP.PORT);
				request.setParam(SSDP.HEADER_MAN, SSDP.HEADER_VALUE_MAN_SSDPDISCOVER);
				request.setParam(SSDP.HEADER_MX, "1");
				request.setParam(SSDP.HEADER_ST, target);
			} catch (SSDPException e) {
			}
			mSocket.msend(SSDP.MULTICAST_GROUP, SSDP.PORT, request.getData());
		}
	}

	/**
	 * The devices found so far, as a JSON array of {UDN, FriendlyName, DeviceType, Location}.
	 */
	public String getDeviceList() {
		// Built from the live concurrent map, so the order is not fixed and a device added during
		// the loop may or may not appear.
		JSONArray list = new JSONArray();
		for (Device device : mDevices.values()) {
			try {
				list.put(device.toJSON());
			} catch (JSONException e) {
			}
		}
		return list.toString();
	}

	/**
	 * Stops the socket, interrupts queued and running work with shutdownNow, then forgets all
	 * devices and pending fetches; the next searchDevices opens a new socket and pool.
	 */
	public synchronized void uninit() {
		if (mSocket != null) {
			mSocket.stop();
			mSocket = null;
		}
		if (mPool != null) {
			mPool.shutdownNow();
			mPool = null;
		}
		mDevices.clear();
		mPending.clear();
	}

	/* Actions */

	/**
	 * Sends the action to the device's service and answers the callback with (actionName,
	 * {UDN, Status:"Success", output arguments…}) or {UDN, Status:"Fail", ErrorCode,
	 * ErrorDescription}.
	 */
	private void invoke(final String udn, final String serviceType, final String actionName,
			final String[][] args, final String callback) {
		// Runs on the pool; an unknown UDN or a device without that service is answered locally
		// with ErrorCode 404 and no request is sent. The reply's event name is the action name.
		submit(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("UDN", udn);
					Device device = mDevices.get(udn);
					String controlURL = device == null ? null : device.controlURLs.get(serviceType);
					if (controlURL == null) {
						json.put("Status", "Fail");
						json.put("ErrorCode", 404);
						json.put("ErrorDescription", "No such device or service");
					} else {
						sendAction(controlURL, serviceType, actionName, args, json);
					}
				} catch (JSONException e) {
				}
				reply(callback, actionName, json);
			}
		});
	}

	private void sendAction(String controlURL, String serviceType, String actionName, String[][] args,
			JSONObject json) throws JSONException {
		// Argument values are XML-escaped, so a DIDL metadata string travels as text; argument
		// names are written as given.
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
			.append("<u:").append(actionName).append(" xmlns:u=\"").append(serviceType).append("\">");
		for (String[] arg : args) {
			body.append('<').append(arg[0]).append('>')
				.append(StringUtil.xmlFormalize(new StringBuilder(arg[1])))
				.append("</").append(arg[0]).append('>');
		}
		body.append("</u:").append(actionName).append("></s:Body></s:Envelope>");
		try {
			ControlPointRequest req = new ControlPointRequest("POST", controlURL, body.toString());
			req.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			req.setHeader("SOAPACTION", "\"" + serviceType + "#" + actionName + "\"");
			// Only ContentDirectory requests carry the MacAddress header.
			if (serviceType.equals(CDS))
				req.setHeader("MacAddress", getMacAddress());
			HTTPResponse res = req.post();
			// An empty body is not parsed; otherwise the first element child of Body is the action
			// response on success or the SOAP Fault on error.
			Element bodyNode = res.getContent().length == 0 ? null
					: firstChild(parse(res.getContent()).getDocumentElement(), "Body");
			Element result = bodyNode == null ? null : firstChild(bodyNode, null);
			// Success needs both a successful HTTP status and that element; each of its element
			// children becomes a JSON field named by its local name, holding its text.
			if (res.isSuccessful() && result != null) {
				json.put("Status", "Success");
				for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE)
						json.put(n.getLocalName(), n.getTextContent());
				}
			} else {
				json.put("Status", "Fail");
				// The UPnPError is searched anywhere below the Fault; without one the HTTP status
				// code is used as ErrorCode with an empty description.
				Element error = result == null ? null : (Element) result.getElementsByTagNameNS("*", "UPnPError").item(0);
				if (error != null) {
					json.put("ErrorCode", Integer.parseInt(childText(error, "errorCode").trim()));
					json.put("ErrorDescription", childText(error, "errorDescription"));
				} else {
					json.put("ErrorCode", res.getStatusCode());
					json.put("ErrorDescription", "");
				}
			}
		} catch (Exception e) {
			// Any exception, such as a bad URL, a network error, unparsable XML or a non-numeric
			// errorCode, ends with ErrorCode 0 and the exception message, "null" when it has none.
			json.put("Status", "Fail");
			json.put("ErrorCode", 0);
			json.put("ErrorDescription", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The MAC address a media server checks before it lets this device browse.
	 */
	private String getMacAddress() {
		// Returns an empty string when the Wi-Fi service, its connection info or the address is
		// not available.
		WifiManager wifi = (WifiManager) m_HufJS.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	/**
	 * BrowseDirectChildren of a server's container; answers "Browse" with the output arguments,
	 * the DIDL-Lite Result also given as "Items": [{id, parentID, title, class, url, protocolInfo,
	 * albumArtURI, childCount}].
	 */
	public void browse(final String udn, final String objectID, final Integer startIndex, final Integer count,
			final String callback) {
		// Like invoke, but the reply also echoes ObjectID and, on success, the parsed Items.
		submit(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("UDN", udn);
					json.put("ObjectID", objectID);
					Device device = mDevices.get(udn);
					String controlURL = device == null ? null : device.controlURLs.get(CDS);
					if (controlURL == null) {
						json.put("Status", "Fail");
						json.put("ErrorCode", 404);
						json.put("ErrorDescription", "No such device or service");
					} else {
						// The counts go in as decimal text, e.g. startIndex 0 and count 50 give
						// StartingIndex "0" and RequestedCount "50"; SortCriteria is left empty.
						String[][] args = {{"ObjectID", objectID}, {"BrowseFlag", "BrowseDirectChildren"},
								{"Filter", "*"}, {"StartingIndex", String.valueOf(startIndex)},
								{"RequestedCount", String.valueOf(count)}, {"SortCriteria", ""}};
						sendAction(controlURL, CDS, "Browse", args, json);
						// Result holds DIDL-Lite text already unescaped by getTextContent, which
						// is parsed again into Items; a Fail reply has no Result and so no Items.
						if (json.has("Result"))
							json.put("Items", parseDIDL(json.getString("Result")));
					}
				} catch (JSONException e) {
				}
				reply(callback, "Browse", json);
			}
		});
	}

	/**
	 * Each element child of the DIDL-Lite root, item or container alike, becomes one entry; text
	 * that does not parse yields an empty array, so a Success reply can still carry an empty
	 * Items.
	 */
	private static JSONArray parseDIDL(String didl) throws JSONException {
		JSONArray items = new JSONArray();
		Document doc;
		try {
			doc = parse(didl.getBytes("UTF-8"));
		} catch (Exception e) {
			return items;
		}
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element object = (Element) n;
			JSONObject item = new JSONObject();
			item.put("id", object.getAttribute("id"));
			item.put("parentID", object.getAttribute("parentID"));
			// childCount is copied only when the attribute exists, so entries without it have no
			// such key.
			if (object.hasAttribute("childCount"))
				item.put("childCount", object.getAttribute("childCount"));
			item.put("title", childText(object, "title"));
			item.put("class", childText(object, "class"));
			item.put("albumArtURI", childText(object, "albumArtURI"));
			// Only the first res is read; without one the entry has no url or protocolInfo key.
			Element res = firstChild(object, "res");
			if (res != null) {
				item.put("url", res.getTextContent().trim());
				item.put("protocolInfo", res.getAttribute("protocolInfo"));
			}
			items.put(item);
		}
		return items;
	}

	public void setAVTransportURI(String udn, String uri, String metaData, String callback) {
		// A null metaData is sent as an empty CurrentURIMetaData.
		String[][] args = {{"InstanceID", "0"}, {"CurrentURI", uri}, {"CurrentURIMetaData", metaData == null ? "" : metaData}};
		invoke(udn, AVTS, "SetAVTransportURI", args, callback);
	}

	public void play(String udn, String callback) {
		invoke(udn, AVTS, "Play", new String[][] {{"InstanceID", "0"}, {"Speed", "1"}}, callback);
	}

	public void pause(String udn, String callback) {
		invoke(udn, AVTS, "Pause", new String[][] {{"InstanceID", "0"}}, callback);
	}

	public void stop(String udn, String callback) {
		invoke(udn, AVTS, "Stop", new String[][] {{"InstanceID", "0"}}, callback);
	}

	/**
	 * @param target the position as "H:MM:SS"
	 */
	public void seek(String udn, String target, String callback) {
		// The position is relative to the track, e.g. target "0:01:30" is ninety seconds in.
		invoke(udn, AVTS, "Seek", new String[][] {{"InstanceID", "0"}, {"Unit", "REL_TIME"}, {"Target", target}}, callback);
	}

	public void getPositionInfo(String udn, String callback) {
		invoke(udn, AVTS, "GetPositionInfo", new String[][] {{"InstanceID", "0"}}, callback);
	}

	public void getTransportInfo(String udn, String callback) {
		invoke(udn, AVTS, "GetTransportInfo", new String[][] {{"InstanceID", "0"}}, callback);
	}

	public void getVolume(String udn, String callback) {
		invoke(udn, RCS, "GetVolume", new String[][] {{"InstanceID", "0"}, {"Channel", "Master"}}, callback);
	}

	public void setVolume(String udn, Integer volume, String callback) {
		// The volume is sent as decimal text on the Master channel.
		invoke(udn, RCS, "SetVolume", new String[][] {{"InstanceID", "0"}, {"Channel", "Master"},
				{"DesiredVolume", String.valueOf(volume)}}, callback);
	}

	/* XML */

	private static Document parse(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because every lookup goes by local name, such as "Body" or
		// "title"; without it getLocalName returns null and those lookups would miss.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	/**
	 * The first child element with that local name (any name when null).
	 */
	private static Element firstChild(Element parent, String localName) {
		// Only direct children are checked, not deeper descendants, and any namespace prefix is
		// ignored.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		Element child = firstChild(parent, localName);
		// A missing child gives "" rather than null, so callers can store or compare the result
		// directly.
		return child == null ? "" : child.getTextContent().trim();
	}
}
