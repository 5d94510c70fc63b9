/*
 * Collects the fixed strings and numbers used to build and read SSDP discovery messages. These
 * cover the multicast group and port, a datagram buffer size, the three start lines, the header
 * names and their known values.
 */
package com.torletro.dmr.spark.upnp.ssdp;

public class SSDP {
	public final static String MULTICAST_GROUP = "239.255.255.250";
	public final static int PORT = 1900; // Multicast
	/**
	 * A datagram read into a buffer of this many bytes loses anything past that length.
	 */
	public final static int MAX_BUF = 2048; // Max Buffer size
	
	public final static String STATUS_LINE_NOTIFY  = "NOTIFY * HTTP/1.1";
	public final static String STATUS_LINE_MSEARCCH = "M-SEARCH * HTTP/1.1";
	public final static String STATUS_LINE_HTTP_OK = "HTTP/1.1 200 OK";
	
	public final static String HEADER_HOST = "HOST";
	public final static String HEADER_MAN = "MAN";
	public final static String HEADER_MX = "MX";
	public final static String HEADER_EXT = "EXT";
	
	
	public final static String HEADER_CACHE_CONTROL = "CACHE-CONTROL";
	public final static String HEADER_VALUE_CACHE_CONTROL_MAX_AGE = "max-age";
	
    public final static String HEADER_DATE = "DATE";
	
    public final static String HEADER_SERVER = "SERVER";
	
    public final static String HEADER_NTS = "NTS";
    public final static String HEADER_LOCATION = "LOCATION";
    
    public final static String HEADER_USN = "USN";
    public final static String HEADER_NT = "NT";
	
	/**
	 * Device type URNs that can serve as NT or ST values to announce, or search for, a media
	 * server or renderer.
	 */
	public final static String UPNP_ROOTDEVICE = "upnp:rootdevice"; // NT Header value
	public final static String UPNP_MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	public final static String UPNP_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	
	public final static String HEADER_ST   = "ST";
	public final static String HEADER_VALUE_ST_SSDPALL = "ssdp:all";
	
	/**
	 * NTS values telling whether an advertisement announces a device, withdraws it or updates it.
	 */
	public final static String HEADER_VALUE_NTS_SSDP_ALIVE = "ssdp:alive";
	public final static String HEADER_VALUE_NTS_SSDP_BYEBYE = "ssdp:byebye";
	public final static String HEADER_VALUE_NTS_SSDP_UPDATE = "ssdp:update";
	
	/**
	 * Unlike the other values, this one holds its own double quotes, since the MAN header carries
	 * the quoted token as is.
	 */
	public final static String HEADER_VALUE_MAN_SSDPDISCOVER = "\"ssdp:discover\"";
}
