/*
 * Declares the formats and transports this renderer's connection manager says it can receive,
 * together with the connection manager's error codes and their messages. SinkProtocolInfo is a
 * single comma-joined constant. ErrorCode.code2String translates the connection-manager codes it
 * lists and hands any other number to UPnPStatus.code2String. Nothing here holds state.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class CMS {
	/**
	 * Each comma-separated entry has four colon-separated fields: protocol, network, MIME type and
	 * extra info, where * means any. For example, http-get:*:audio/wav:* accepts WAV fetched by
	 * HTTP GET from any network with any profile, while http-get:*:audio/mpeg:DLNA.ORG_PN=MP3
	 * accepts MPEG audio only under the MP3 profile. The blank lines between groups are only
	 * source layout, because all the pieces are concatenated into one string at compile time.
	 */
	public static final String SinkProtocolInfo = "rtsp-rtp-udp:*:audio/aac:DLNA.ORG_PN=AAC_ISO_320,"
			+ "rtsp-rtp-udp:*:video/vnd.dlna.mpeg-tts:*,"
			+ "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,"
			+ "http-get:*:audio/wav:*,"
			+ "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,"
			+ "http-get:*:image/bmp:*,"
			+

			"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO,"
			+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM_ICO,"
			+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,"
			+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,"
			+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,"
			+ "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,"
			+

			"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,"
			+ "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO,"
			+ "http-get:*:image/png:DLNA.ORG_PN=PNG_TN,"
			+ "http-get:*:video/mp4:*,"
			+ "http-get:*:video/3gpp:*,"

			+ "http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AAC,"
			+ "http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_HEAAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC_350,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_940,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_MULT5,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_HEAAC_L2,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_MPEG1_L3,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2_350,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAACv2,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L2_CIF30_AAC,"

			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L32_HD_AAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_HEAAC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3_SD_AAC,"

			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_LC,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L2,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L4,"
			+ "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_MPEG1_L3,";

	/**
	 * The same numbers mean different things in each service: 701 here is an incompatible
	 * protocolInfo, whereas AVTS.ErrorCode uses 701 for a refused transition. Translate a code
	 * with the class of the service that raised it.
	 */
	public static class ErrorCode {
		public static final int INCOMPATIBLE_PROTOCOL_INFO = 701;
		public static final int INCOMPATIBLE_DIRECTIONS = 702;
		public static final int INSUFFICIENT_NETWORK_RESOURCES = 703;
		public static final int LOCAL_RESTRICTIONS = 704;
		public static final int ACCESS_DENIED = 705;
		public static final int INVALID_CONNECTION_REFERENCE = 706;
		public static final int NOT_IN_NETWORK = 707;

		public static final int UNINTENDED_LOGIC_ERROR = 800;

		/**
		 * Works as a switch lookup: 800 gets a message marking it as a non-standard logic error.
		 * Any number outside 701-707 and 800, such as 708, goes to UPnPStatus.code2String instead.
		 */
		public static final String code2String(int code) {
			String msg = null;
			switch (code) {
			case INCOMPATIBLE_PROTOCOL_INFO:
				msg = "Invalid protocolInfo string specified.";
				break;

			case INCOMPATIBLE_DIRECTIONS:
				msg = "The direction of the stream is not compatible with the specified protocolInfo string.";
				break;

			case INSUFFICIENT_NETWORK_RESOURCES:
				msg = "Cannot allocate the connection for network reasons.";
				break;

			case LOCAL_RESTRICTIONS:
				msg = "Current settings or state prevent the connection from being created.";
				break;

			case ACCESS_DENIED:
				msg = "Current settings/configuration do not allow the caller to call this method.";
				break;

			case INVALID_CONNECTION_REFERENCE:
				msg = "Invalid connection reference.";
				break;

			case NOT_IN_NETWORK:
				msg = "The specified network in the protocolInfo string is not accessible by this desvice.";
				break;

			case UNINTENDED_LOGIC_ERROR:
				msg = "Not a UPnP-AV standard error - indicates an unintended logic error.";
				break;

			default:
				msg = UPnPStatus.code2String(code);
			}
			return msg;
		}

	}

}
