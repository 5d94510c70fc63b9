/*
 * Holds constants for the connection manager service: the source protocol list that
 * GetProtocolInfo reports, and the service's error codes with a translator to message text. The
 * numbers overlap the content directory ones, since 701 here means an invalid protocolInfo string
 * and there a missing object. So each service keeps its own code2String, and a status must be
 * translated by the class of the service that raised it.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class CMSConst {
	
    /**
     * A comma-separated list of protocolInfo entries, each in the form
     * protocol:network:contentType:additionalInfo, all using http-get with a wildcard network. The
     * first entries add DLNA profile names and flags for specific formats; the later ones name
     * plain MIME types carrying only DLNA.ORG_OP. Commas split entries and semicolons split the
     * parameters inside one entry, so a new entry cannot contain a bare comma without being read
     * as two.
     */
    public final static String SourceProtocolInfo = "http-get:*:video/3gpp:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000;DLNA.ORG_CI=1,http-get:*:image/png:DLNA.ORG_PN=PNG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_TN;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00D00000000000000000000000000000,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000;DLNA.ORG_CI=1,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000;DLNA.ORG_CI=1,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000,http-get:*:video/3gpp:DLNA.ORG_OP=01,http-get:*:video/mp4:DLNA.ORG_OP=01,http-get:*:image/png:DLNA.ORG_OP=01,http-get:*:image/bmp:DLNA.ORG_OP=01,http-get:*:image/jpeg:DLNA.ORG_OP=01,http-get:*:audio/mp4:DLNA.ORG_OP=01,http-get:*:audio/mpeg:DLNA.ORG_OP=01,http-get:*:audio/wav:DLNA.ORG_OP=01";
	
	public static class ErrorCode {
		public final static int INCOMPATIBLE_PROTOCOL_INFO = 701;
		public final static int INCOMPATIBLE_DIRECTIONS = 702;
		public final static int INSUFFICIENT_NETWORK_RESOURCES = 703;
		public final static int LOCAL_RESTRICTIONS = 704;
		public final static int ACCESS_DENIED = 705;
		public final static int INVALID_CONNECTION_REFERENCE = 706;
		public final static int NOT_IN_NETWORK = 707;
		/**
		 * Unlike the other codes, this one sits outside the 7xx range.
		 */
		public final static int UNINTENDED_LOGIC_ERROR = 800;
		
		/**
		 * Maps the eight codes above to this service's messages and passes any other value to
		 * UPnPStatus.code2String. For example, 706 gives the invalid connection reference text,
		 * while 402 falls to the default branch.
		 */
		public static final String code2String(int errorCode){
	    	String val;
	    	switch(errorCode) {
				case INCOMPATIBLE_PROTOCOL_INFO:
					val = "Invalid protocolInfo string specified.";
					break;
				case INCOMPATIBLE_DIRECTIONS:
					val = "The direction of the stream is not compatible with the specified protocolInfo string.";
					break;
				case INSUFFICIENT_NETWORK_RESOURCES:
					val = "Cannot allocate the connection for network reasons.";
					break;
				case LOCAL_RESTRICTIONS:
					val = "Current settings or state prevent the connection from being created.";
					break;
				case ACCESS_DENIED:
					val = "Current settings/configuration do not allow the caller to call this method.";
					break;
				case INVALID_CONNECTION_REFERENCE:
					val = "Invalid connection reference.";
					break;
				case NOT_IN_NETWORK:
					val = "The specified network in the protocolInfo string is not accessible by this desvice.";
					break;
				case UNINTENDED_LOGIC_ERROR:
					val = "Not a UPnP-AV standard error - indicates an unintended logic error.";
					break;
				default:
					val = UPnPStatus.code2String(errorCode);
			}
			
	    	return val;
	    }
	}
}
