package com.torletro.dms.spark.upnp.ssdp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The unicast answer to an M-SEARCH: "HTTP/1.1 200 OK" with CACHE-CONTROL, DATE, EXT, LOCATION,
 * SERVER, ST and USN (the UUID alone when the search target is the UUID, else uuid::ST).
 */
public class SSDPMSearchResponse extends SSDPRequest {
	public SSDPMSearchResponse(String ST, String uuid, String location, int maxAge, String server, String ext)
			throws SSDPException {
		setStatusLine(SSDP.STATUS_LINE_HTTP_OK);
		setParam(SSDP.HEADER_CACHE_CONTROL, SSDP.HEADER_VALUE_CACHE_CONTROL_MAX_AGE + "=" + maxAge);
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		setParam(SSDP.HEADER_DATE, fmt.format(new Date()));
		setParam(SSDP.HEADER_EXT, ext);
		setParam(SSDP.HEADER_LOCATION, location);
		setParam(SSDP.HEADER_SERVER, server);
		setParam(SSDP.HEADER_ST, ST);
		setParam(SSDP.HEADER_USN, ST.equalsIgnoreCase(uuid) ? uuid : uuid + "::" + ST);
	}
}
