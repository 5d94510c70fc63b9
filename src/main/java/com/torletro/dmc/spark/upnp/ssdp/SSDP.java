package com.torletro.dmc.spark.upnp.ssdp;

/**
 * Constants for SSDP discovery and advertisement messages, sent as UDP datagrams to the multicast
 * group and port below.
 */
public class SSDP {

  // UDP
  public static final String MULTICAST_GROUP = "239.255.255.250";

  public static final int PORT = 1900;

  /**
   * Byte size for SSDP datagram buffers.
   */
  public static final int MAX_BUF = 2048;

  // Status-Line
  public static final String STATUS_LINE_MSEARCCH = "M-SEARCH * HTTP/1.1";

  public static final String STATUS_LINE_NOTIFY = "NOTIFY * HTTP/1.1";

  public static final String STATUS_LINE_HTTP_OK = "HTTP/1.1 200 OK";

  // Header (Notification and Discovery)
  public static final String HEADER_HOST = "HOST"; // Value: 239.255.255.250:1900

  public static final String HEADER_NT = "NT"; // notification type : NOTIFY

  public static final String HEADER_ST = "ST"; // search target, response-fileds : M-SEARCH

  public static final String HEADER_VALUE_ST_SSDPALL = "ssdp:all";

  // Header (Notification and Discovery) Device Descriptor
  public static final String UPNP_ROOTDEVICE = "upnp:rootdevice";
  
  /**
   * Ends with ':' so a device version is appended, e.g. UPNP_MEDIA_RENDERER + "1" gives
   * "urn:schemas-upnp-org:device:MediaRenderer:1".
   */
  public static final String UPNP_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";
  
  public static final String UPNP_MEDIA_SERVER =  "urn:schemas-upnp-org:device:MediaServer:";
  
  // Header (Notification and Discovery) Multicast search behavior
  public static final String HEADER_MAN = "MAN"; // Value: "ssdp:discover" : M-SEARCH

  public static final String HEADER_MX = "MX"; // MX search delay, searching-fileds : M-SEARCH

  /**
   * The value keeps its double quotes, because the MAN header carries a quoted string; compare and
   * send it with the quotes.
   */
  public static final String HEADER_VALUE_MAN_SSDPDISCOVER = "\"ssdp:discover\"";

  // Header (Unicast message and Response)
  public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL"; // The lifetime of
                                                                     // NOTIFY/M-SEARCH

  public static final String HEADER_VALUE_CACHE_CONTROL_MAX_AGE = "max-age"; // max= live
                                                                              // time(second)

  public static final String HEADER_LOCATION = "LOCATION"; // Device reponse in M-SEARCH

  public static final String HEADER_NTS = "NTS"; // "ssdp:alive", "ssdp:byebye",
                                                 // "ssdp:update"

  public static final String HEADER_EXT = "EXT";

  public static final String HEADER_SERVER = "SERVER";

  // Header (Notification and Discovery) Advertisement
  public static final String HEADER_USN = "USN"; // Unique Service Name

  public static final String HEADER_VALUE_NTS_SSDP_ALIVE = "ssdp:alive";
  public static final String HEADER_VALUE_NTS_SSDP_BYEBYE = "ssdp:byebye";
  public static final String HEADER_VALUE_NTS_SSDP_UPDATE = "ssdp:update";

  public SSDP() {

  }
}
