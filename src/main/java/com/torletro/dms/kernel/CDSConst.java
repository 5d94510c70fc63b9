/*
 * Holds constants for the content directory service: the properties it accepts for sorting, a
 * search capability string, its error codes with their messages, and the two browse mode names.
 * code2String gives this service's own text for its five codes and hands every other code to
 * UPnPStatus.code2String, so generic UPnP errors still get a message.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class CDSConst {
	
	/**
	 * Comma-separated property names; a property missing from this list is one the sort capability
	 * does not advertise.
	 */
	public final static String SortCaps = "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration";
	public final static String SearchCaps = "";
	
	public static class ErrorCode {
		public final static int CANNOT_PROCESS_THE_REQUEST = 720;
		public final static int NO_SUCH_CONTAINER = 710;
		public final static int NO_SUCH_OBJECT = 701;
		public final static int INVALID_SEARCH_CRITERIA = 708;
		public final static int INVALID_SORT_CRITERIA = 709;
		/**
		 * For example, 709 gives the sort criteria message here, while 402 falls to the default
		 * branch.
		 */
		public final static String code2String(int errorCode){
	    	String val;
	    	switch(errorCode) {
				case NO_SUCH_OBJECT:
					val = "The specified ObjectID is invalid.";
					break;
				case NO_SUCH_CONTAINER:
					val = "The specified ContainerID is invalid or identifies an object that is not a container.";
					break;
				case CANNOT_PROCESS_THE_REQUEST:
					val = "Cannot process the request.";
					break;
				case INVALID_SEARCH_CRITERIA:
					val = "The search criteria specified is not supported or is invalid";
					break;
				case INVALID_SORT_CRITERIA:
					val = "The sort criteria specified is not supported or is invalid";
					break;
				default:
					val = UPnPStatus.code2String(errorCode);
			}
			
	    	return val;
	    }
	}
	
	public static class BrowseFlag {
		public final static String METADATA = "BrowseMetadata";
		public final static String DIRECTCHILDREN = "BrowseDirectChildren";
	}
}
