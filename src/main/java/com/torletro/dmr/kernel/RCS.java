/*
 * Rendering-control error codes with their messages. code2String answers 701, 402 and 718 itself,
 * so 402 gets the channel message instead of the UPnPStatus.code2String fallback used for every
 * other number.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class RCS {
	public static class ErrorCode {
		public static final int INVALID_PRESET = 701;
		public static final int INVALID_CHANNEL = 402;
		public static final int INVALID_INSTANCE_ID = 718;

		public static final String code2String(int code) {
			String msg = null;
			switch (code) {
			case INVALID_PRESET:
				msg = "Invalid preset name";
				break;

			case INVALID_CHANNEL:
				msg = "Cannot specify unsupported channel.";
				break;

			case INVALID_INSTANCE_ID:
				msg = "Specified instance ID does not exist.";
				break;

			default:
				msg = UPnPStatus.code2String(code);
			}
			return msg;
		}

	}
}
