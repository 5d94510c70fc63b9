package com.torletro.dmr.kernel;

import com.torletro.dms.spark.http.HTTPServer;
import com.torletro.dms.spark.upnp.ssdp.SSDPDevice;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.huf.IHufJS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media renderer: its HTTP server (description, control, events) and SSDP device. Actions
 * reach the page through IHufJS.JSCallbackForUI; the page plays them with its local players and
 * reports their state back through the update* calls, which are evented through LastChange.
 */
public class UPnPMediaRenderer {

	public class RendererStatus {
		public final static String STOPPED = "Stopped";
		public final static String STARTED = "Started";
	}

	private final IHufJS m_HufJS;
	private String m_DMRStatus = RendererStatus.STOPPED;
	private HTTPServer m_httpServer = null;
	private DMREngine m_engine = null;
	private SSDPDevice m_device = null;
	private String mCallback = IHufJS.JSCallbackForUI;

	public UPnPMediaRenderer(IHufJS hufJS) {
		m_HufJS = hufJS;
	}

	private void reply(String event, JSONObject json) {
		String[] params = {event, json.toString()};
		m_HufJS.AddJSFunction(mCallback, params);
	}

	/**
	 * Starts HTTP on the first host address (a free port) and SSDP; answers "DMR Start" with
	 * {Status, Name, Location} or {Status:"Fail", Reason}.
	 */
	public synchronized void startDMR(String name, String callback) {
		if (callback != null && callback.length() != 0)
			mCallback = callback;
		JSONObject json = new JSONObject();
		try {
			if (!m_DMRStatus.equals(RendererStatus.STARTED)) {
				if (HostInterface.getNHostAddresses() == 0) {
					json.put("Status", "Fail");
					json.put("Reason", "No available network interface");
					reply("DMR Start", json);
					return;
				}
				m_engine = new DMREngine(name, m_HufJS);
				m_httpServer = new HTTPServer();
				if (!m_httpServer.open(HostInterface.getHostAddress(0), 0)) {
					m_engine.stop();
					m_engine = null;
					m_httpServer = null;
					json.put("Status", "Fail");
					json.put("Reason", "Cannot start HTTP Server");
					reply("DMR Start", json);
					return;
				}
				m_httpServer.addRequestListener(m_engine);
				m_httpServer.start();
				m_device = new SSDPDevice("DMR", m_engine.getUUID());
				m_device.setHTTPPort(Integer.toString(m_httpServer.getBindPort()));
				m_device.start();
				m_DMRStatus = RendererStatus.STARTED;
			}
			json.put("Status", "Success");
			json.put("Name", name);
			json.put("Location", "http://" + m_httpServer.getBindAddress() + ":" + m_httpServer.getBindPort() + "/");
		} catch (JSONException e) {
		}
		reply("DMR Start", json);
	}

	/**
	 * Sends byebye, closes the HTTP server; answers "DMR Stop".
	 */
	public synchronized void stopDMR() {
		if (m_DMRStatus.equals(RendererStatus.STOPPED)) {
			String[] params = {"DMR Stop", "Stopped"};
			m_HufJS.AddJSFunction(mCallback, params);
			return;
		}
		m_device.stop(true);
		m_device = null;
		m_httpServer.close();
		m_httpServer = null;
		m_engine.stop();
		m_engine = null;
		m_DMRStatus = RendererStatus.STOPPED;
		JSONObject json = new JSONObject();
		try {
			json.put("Status", "Success");
		} catch (JSONException e) {
		}
		reply("DMR Stop", json);
	}

	public String getDMRStatus() {
		return m_DMRStatus;
	}

	public void uninit() {
		if (m_DMRStatus.equals(RendererStatus.STARTED))
			stopDMR();
	}

	/* The page's reports of its local player; ignored while the renderer is stopped. */

	/**
	 * One of STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT.
	 */
	public synchronized Boolean updateTransportState(String state) {
		return m_engine != null && m_engine.getAVTransport().updateTransportState(state);
	}

	public synchronized void updateTransportError() {
		if (m_engine != null)
			m_engine.getAVTransport().updateTransportError();
	}

	/**
	 * Position and duration as "H:MM:SS".
	 */
	public synchronized void updatePosition(String relTime, String duration) {
		if (m_engine != null)
			m_engine.getAVTransport().updatePosition(relTime, duration);
	}

	public synchronized void updateVolume(Integer volume) {
		if (m_engine != null)
			m_engine.getRenderingControl().updateVolume(volume);
	}

	public synchronized void updateMute(Boolean mute) {
		if (m_engine != null)
			m_engine.getRenderingControl().updateMute(mute);
	}
}
