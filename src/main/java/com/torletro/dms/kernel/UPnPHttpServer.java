/*
 * Serves the media server's HTTP endpoint and routes each request to the engine: GET and HEAD go
 * to streaming, POST with a SOAP action goes to control, SUBSCRIBE and UNSUBSCRIBE go to eventing,
 * and anything else gets 400. Until setDMSStatus sets exactly "Started", only GET or HEAD requests
 * with parameter lpt=1 get through, and the rest get a 500 error. m_DMSEngine is static, so the
 * last constructed instance sets the engine for all, and stopHttpServer resets and drops it.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPRequestListener;
import com.torletro.dms.spark.http.HTTPServer;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.util.Logger;

import java.io.IOException;

class UPnPHttpServer implements HTTPRequestListener {
	private static final String TAG = "UPnPHttpServer";
	private static DMSEngine m_DMSEngine = null;
	private HTTPServer m_httpServer = new HTTPServer();
	private String m_DMSStatus = "Stopped";
	
	public final int StartHTTPServerOK = 1;
	public final int StartHTTPServerFail = -1;
	public final int StartHTTPServerNoNetwork = 0;
	
	public UPnPHttpServer(DMSEngine engine) {
		m_DMSEngine = engine;
	}
	
	public void setDMSStatus(String status) {
		m_DMSStatus = status;
	}
	
	/**
	 * Binds to the first host address with port 0. Returns 0 when no interface exists, 1 once
	 * listening, and -1 on a bind failure or any exception, including a call made after
	 * stopHttpServer has dropped the server.
	 */
	public int startHttpServer()
	{
		int status = StartHTTPServerNoNetwork;
		try {
			if (HostInterface.getNHostAddresses() == 0) {
				Logger.debug(TAG, "[startHttpServer] No available network interface!");
			} else {
				int n = 0;
				String strAddress = HostInterface.getHostAddress(n);
				if (!m_httpServer.open(strAddress, 0))
					throw new IOException("cannot bind " + strAddress);
				m_httpServer.addRequestListener(this);
				m_httpServer.start();
				
				status = StartHTTPServerOK;
			}
		} catch (Exception e) {
			Logger.debug(TAG, "[startHttpServer] exception: " + e.getMessage());
			status = StartHTTPServerFail;
		}
		
		return status;
	}

	/**
	 * Closes the server and resets the engine, setting both to null, so a second call does nothing
	 * and later GET, POST and subscription requests reach no engine.
	 */
	public void stopHttpServer() throws IOException {
		if (m_httpServer != null ) {
			m_httpServer.close();
			m_httpServer = null;
		}
		if (m_DMSEngine != null) {
			m_DMSEngine.reset();
			m_DMSEngine = null;
		}
	}
	
	public boolean isOpend() {
		return m_httpServer != null && m_httpServer.isOpened();
	}
	
	public String getHostAddress() {
		String address = "";
		if(m_httpServer == null) {
			Logger.warning(TAG, "[getHostAddress] m_httpServer is null!!");
		} else {
			address = m_httpServer.getBindAddress();
		}
		return address;
	}
	
	/**
	 * Returns "0" when the server has been dropped, and otherwise the port actually bound.
	 */
	public String getBindPort() {
		String port = "0";
		if(m_httpServer == null) {
        	Logger.warning(TAG, "[getBindPort] m_httpServer is null!!");
        } else {
        	port = Integer.toString(m_httpServer.getBindPort());
        }
		return port;
	}
	
    @Override
	public void httpRequestRecieved(HTTPRequest httpReq) {
		if (!m_DMSStatus.equals("Started")) {
			// While not started, only LocalPlayTo requests are accepted.
			boolean bIsLocalPlayToRequest = false;
			if ((httpReq.isGetRequest() || httpReq.isHeadRequest()) && (httpReq.getParameterValue("lpt").equals("1"))) {
				bIsLocalPlayToRequest = true;
			}
			if (!bIsLocalPlayToRequest) {
				httpReq.returnInternalServerError("DMS status is stopped, only accept LocalPlayTo URI.");
				return;
			}
		}
		
		if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
			httpGetRequestRecieved(httpReq);
		} else if (httpReq.isPostRequest()) {
			httpPostRequestRecieved(httpReq);
		} else if (httpReq.isSubscribeRequest() || httpReq.isUnsubscribeRequest()) {
			SubscriptionRequest subReq = new SubscriptionRequest(httpReq);
			httpSubscriptionRecieved(subReq);
		} else {
			httpReq.returnBadRequest();
		}
	}
    
    /**
     * A missing or empty URI gets 400; otherwise the engine writes the response.
     */
    private void httpGetRequestRecieved(HTTPRequest httpReq) {
		String uri = httpReq.getURI();
		if (uri == null || uri.length() == 0) {
			httpReq.returnBadRequest();
		} else {
			if (m_DMSEngine != null) {
				m_DMSEngine.streamingRequestRecieved(httpReq);
			}
		}
	}
	
	/**
	 * POSTs that are not SOAP actions get 400, and SOAP actions are dropped without a reply once
	 * the engine is gone.
	 */
	public void httpPostRequestRecieved(HTTPRequest httpReq) {
		if (httpReq.isSOAPAction()) {
			if (m_DMSEngine != null) {
				m_DMSEngine.soapActionRecieved(httpReq);
			}
		} else {
			httpReq.returnBadRequest();
		}
	}
	
	public void httpSubscriptionRecieved(SubscriptionRequest subReq) {
		if (m_DMSEngine != null) {
			m_DMSEngine.upnpSubscriptionRecieved(subReq);
		}
	}
}
