/*
 * Serves one renderer device over HTTP. The device description is built once from an asset, and
 * each request is routed by method and URI to a static document, to a service's SOAP action
 * handling, or to the shared subscription handling. The description gets a fresh UDN and the given
 * name at construction, while SCPD files are read from the assets on each GET. The three services
 * are created together and stopped together by stop(). getService is the single place that maps a
 * URI to one of them.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.kernel.DMSEngine;
import com.torletro.dms.kernel.Service;
import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPRequestListener;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.soap.SOAPResponse;
import com.torletro.dms.spark.upnp.UPnP;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.huf.IHufJS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The renderer device on the HTTP server: its description at "/", the SCPDs from the assets
 * under description/, SOAP control and event subscriptions of its three services at
 * /MediaRenderer_&lt;service&gt;/{control,event,scpd.xml}.
 */
public class DMREngine implements HTTPRequestListener {
	public static final String sRootURI = "/";
	public static final String sRootPath = "description/";
	public static final String sDeviceFilename = "DMR.xml";
	private static final String sPrefix = "/MediaRenderer_";

	private final IHufJS m_HufJS;
	private final String m_uuid;
	private final byte[] m_description;

	private final AVTransport m_AVTS;
	private final RenderingControl m_RCS;
	private final ConnectionManager m_CMS;

	public DMREngine(String name, IHufJS hufJS) {
		m_HufJS = hufJS;
		// A new UUID is made for each engine instance, so each one announces its own UDN.
		m_uuid = "uuid:" + UPnP.createUUID();
		// The template must contain the empty elements <UDN></UDN> and
		// <friendlyName></friendlyName> exactly as written, or replace finds nothing and they stay
		// empty. A missing asset gives an empty string here.
		String device = new String(loadAsset(sDeviceFilename));
		device = device.replace("<UDN></UDN>", "<UDN>" + m_uuid + "</UDN>");
		device = device.replace("<friendlyName></friendlyName>", "<friendlyName>" + StringUtil.xmlFormalize(new StringBuilder(name)) + "</friendlyName>");
		byte[] description;
		try {
			// UTF-8 matches the charset the GET reply declares. The platform default is used only
			// if UTF-8 is reported unsupported.
			description = device.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			description = device.getBytes();
		}
		m_description = description;
		m_AVTS = new AVTransport(hufJS);
		m_RCS = new RenderingControl(hufJS);
		m_CMS = new ConnectionManager(hufJS);
	}

	public String getUUID() {
		return m_uuid;
	}

	public AVTransport getAVTransport() {
		return m_AVTS;
	}

	public RenderingControl getRenderingControl() {
		return m_RCS;
	}

	public void stop() {
		m_AVTS.stop();
		m_RCS.stop();
		m_CMS.stop();
	}

	/**
	 * An asset under description/, or an empty array when there is none.
	 */
	private byte[] loadAsset(String name) {
		InputStream is = null;
		try {
			is = m_HufJS.getActivity().getAssets().open(sRootPath + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			// A failure to open or read gives an empty array, which httpRequestRecieved turns into
			// a 404.
			return new byte[0];
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The service of "/MediaRenderer_&lt;service&gt;/&lt;tail&gt;", or null.
	 */
	private Service getService(String uri, String tail) {
		// Matches the whole URI exactly, e.g. "/MediaRenderer_AVTransport/control" with tail
		// "control". A URI with a query string or a trailing slash gives null.
		if (uri.equals(sPrefix + "AVTransport/" + tail))
			return m_AVTS;
		if (uri.equals(sPrefix + "RenderingControl/" + tail))
			return m_RCS;
		if (uri.equals(sPrefix + "ConnectionManager/" + tail))
			return m_CMS;
		return null;
	}

	@Override
	public void httpRequestRecieved(HTTPRequest httpReq) {
		String uri = httpReq.getURI();
		if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
			byte[] fileByte = new byte[0];
			// For "/MediaRenderer_RenderingControl/scpd.xml", getService first confirms that the
			// URI names one of the three services. Stripping the leading "/" then loads the asset
			// "description/MediaRenderer_RenderingControl/scpd.xml".
			if (uri.equals(sRootURI))
				fileByte = m_description;
			else if (uri.startsWith(sPrefix) && uri.endsWith("/scpd.xml") && getService(uri, "scpd.xml") != null)
				fileByte = loadAsset(uri.substring(sRootURI.length()));
			// An unknown URI and an empty or missing asset both end here as a 404.
			if (fileByte.length == 0) {
				httpReq.returnFileNotFound();
				return;
			}
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setContentType("text/xml; charset=\"utf-8\"");
			httpRes.setStatusCode(200);
			httpRes.setContent(fileByte);
			httpReq.post(httpRes);
		} else if (httpReq.isPostRequest() && httpReq.isSOAPAction()) {
			// A SOAP POST whose URI is not a service's control URI gets a bare SOAP response with
			// status 400. Otherwise the ActionRequest, which wraps this same connection, is handed
			// to the service.
			Service service = getService(uri, "control");
			if (service == null) {
				SOAPResponse soapRes = new SOAPResponse();
				soapRes.setStatusCode(400);
				httpReq.post(soapRes);
				return;
			}
			service.executeAction(new ActionRequest(httpReq));
		} else if (httpReq.isSubscribeRequest() || httpReq.isUnsubscribeRequest()) {
			subscriptionRecieved(new SubscriptionRequest(httpReq));
		} else {
			httpReq.returnBadRequest();
		}
	}

	/**
	 * SUBSCRIBE and UNSUBSCRIBE both use the event URI. The engine only resolves the service and
	 * leaves the rest to DMSEngine.
	 */
	private void subscriptionRecieved(SubscriptionRequest subReq) {
		Service service = getService(subReq.getURI(), "event");
		if (service == null) {
			subReq.returnBadRequest();
			return;
		}
		DMSEngine.subscriptionRecieved(service, subReq);
	}
}
