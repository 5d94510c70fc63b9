package com.torletro.dms.spark.upnp.ssdp;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SSDP sockets on one host address: the SSDP group on port 1900 and a send socket. start()
 * runs a receive loop on each; every packet is parsed and handed to the handler registered for
 * its start line.
 */
public class SSDPMUSocket extends MUSocket {
	private final ConcurrentHashMap<String, ISSDPRequestHandler> mHandlers = new ConcurrentHashMap<String, ISSDPRequestHandler>();
	private Thread mGroupThread = null;
	private Thread mUnicastThread = null;

	public SSDPMUSocket(String bindAddr) {
		super(bindAddr, SSDP.PORT, SSDP.MULTICAST_GROUP);
	}

	public void start() {
		mGroupThread = new Thread("SSDP receiver " + SSDP.MULTICAST_GROUP + ":" + SSDP.PORT) {
			public void run() {
				DatagramPacket dp;
				while (mGroupThread == this && (dp = receiveNotify()) != null)
					dispatch(dp);
			}
		};
		mUnicastThread = new Thread("SSDP receiver " + getLocalAddress()) {
			public void run() {
				DatagramPacket dp;
				while (mUnicastThread == this && (dp = receive()) != null)
					dispatch(dp);
			}
		};
		mGroupThread.start();
		mUnicastThread.start();
	}

	public void stop() {
		mGroupThread = null;
		mUnicastThread = null;
		close();
	}

	public void addSSDPRequestHandler(String startLine, ISSDPRequestHandler handler) {
		mHandlers.put(startLine, handler);
	}

	public void removeSSDPRequestHandler(String startLine) {
		mHandlers.remove(startLine);
	}

	private void dispatch(DatagramPacket dp) {
		SSDPRequest req = SSDPRequest.parse(dp.getData(), dp.getOffset(), dp.getLength());
		ISSDPRequestHandler handler = mHandlers.get(req.getStatusLine());
		if (handler != null)
			handler.handleRequest(req, dp.getAddress().getHostAddress(), dp.getPort());
	}
}
