package com.torletro.dms.spark.upnp.ssdp;

/**
 * Handles the SSDP packets of one start line, received from remoteAddr:port.
 */
public interface ISSDPRequestHandler {
	public void handleRequest(SSDPRequest request, String remoteAddr, int port);
}
