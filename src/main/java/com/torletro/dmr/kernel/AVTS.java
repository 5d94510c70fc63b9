/*
 * Holds the exact string values that the AV transport service uses for play mode, storage medium,
 * transport state, status and status detail, along with its numeric error codes.
 * ErrorCode.code2String turns a code into a readable message for the codes it lists and passes
 * every other code to UPnPStatus.code2String, so the transport's own meanings win for the numbers
 * it defines. PlayStatusDetailErrorCode is a separate numeric set that code2String does not
 * translate. No state is kept; every member is a constant or a pure lookup.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.spark.upnp.UPnPStatus;

class AVTS {
	/**
	 * The nested value classes have no access modifier, and neither does AVTS, so these strings
	 * can only be reached from inside com.torletro.dmr.kernel.
	 */
	class CurrentPlayMode {
		public static final String NORMAL = "NORMAL";
		public static final String REPEAT_ALL = "REPEAT_ALL";
		public static final String REPEAT_ONE = "REPEAT_ONE";
		public static final String RANDOM = "RANDOM";
	}

	class PlaybackStorageMedium {
		public static final String None = "NONE";
		public static final String Network = "NETWORK";
	}

	class RecordStorageMedium {
		public static final String None = "NONE";
		public static final String Network = "NETWORK";
	}

	class TransportState {
		public static final String STOPPED = "STOPPED";
		public static final String PLAYING = "PLAYING";
		public static final String TRANSITIONING = "TRANSITIONING";
		public static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
		public static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
	}

	class TransportStatus {
		public static final String OK = "OK";
		public static final String ERROR_OCCURRED = "ERROR_OCCURRED";
	}

	/**
	 * Field names and values differ in case (Connection_timeout holds "Connection_Timeout"), so
	 * code that matches an incoming string must compare it against the value, not the field name.
	 */
	class StatusDetail {
		public static final String OK = "OK";
		public static final String Connection_timeout = "Connection_Timeout";
		public static final String Wifi_disabled = "Wifi_Disabled";
		public static final String Unsupported_file_format = "Unsupported_File_Format";
		public static final String File_not_found = "File_Not_Found";
		public static final String Decode_error = "Decode_Error";
		public static final String DMS_disconnected = "DMS_Disconnected";
		public static final String Access_denied = "Access_Denied";
	}

	/**
	 * These 7xx numbers overlap the ones in CMS.ErrorCode and RCS.ErrorCode: 701 here means a
	 * refused transition, but in CMS it means an incompatible protocolInfo. A code must therefore
	 * be translated by the class of the service that raised it.
	 */
	public static class ErrorCode {
		public static final int TRANSITION_NOT_AVAILABLE = 701;
		public static final int NO_CONTENTS = 702;
		public static final int READ_ERROR = 703;
		public static final int FORMAT_NOT_SUPPORTED_PLAYBACK = 704;
		public static final int TRANSPORT_IS_LOCKED = 705;
		public static final int TRANSPORT_WRITE_ERROR = 706;
		public static final int TRANSPORT_NOT_WRITABLE = 707;
		public static final int FORMAT_NOT_SUPPORTED_RECORDING = 708;
		public static final int MEDIA_FULL = 709;
		public static final int SEEK_MODE_NOT_SUPPORTED = 710;
		public static final int ILLEGAL_SEEK_TARGET = 711;
		public static final int PLAY_MODE_NOT_SUPPORTED = 712;
		public static final int ILLEGAL_MIME_TYPE = 714;
		public static final int CONTENT_BUSY = 715;
		public static final int RESOURCE_NOT_FOUND = 716;
		public static final int PLAY_SPEED_NOT_SUPPORTED = 717;
		public static final int INVALID_INSTANCE_ID = 718;

		/**
		 * Codes 810 and 899 lie outside the 701-718 block, but code2String below still gives them
		 * their own messages.
		 */
		public static final int CUSTOM_URI_TOO_LONG = 810;
		public static final int LOGIC_ERROR = 899;

		/**
		 * The switch maps each listed code to a fixed message, and the order of the cases has no
		 * effect. A number with no case, such as 713 (between 712 and 714) or 800, reaches the
		 * default branch and returns whatever UPnPStatus.code2String gives.
		 */
		public static final String code2String(int code) {
			String msg = null;
			switch (code) {
			case TRANSITION_NOT_AVAILABLE:
				msg = "Immediate transition from current transport state to desired transport state is not supported.";
				break;

			case NO_CONTENTS:
				msg = "Media does not contain any content that can be played.";
				break;

			case FORMAT_NOT_SUPPORTED_PLAYBACK:
				msg = "The storage format is not supported by this device for playback.";
				break;

			case READ_ERROR:
				msg = "The media cannot be read because of dust/scratch.";
				break;

			case TRANSPORT_IS_LOCKED:
				msg = "The transport is \"hold locked\".";
				break;

			case TRANSPORT_WRITE_ERROR:
				msg = "The media cannot be written because of dust/scratch.";
				break;

			case TRANSPORT_NOT_WRITABLE:
				msg = "The media is write protected or not writable.";
				break;

			case FORMAT_NOT_SUPPORTED_RECORDING:
				msg = "The storage format is not supported by this device for recording.";
				break;

			case MEDIA_FULL:
				msg = "No free space on media.";
				break;

			case SEEK_MODE_NOT_SUPPORTED:
				msg = "Seek mode not supported.";
				break;

			case ILLEGAL_SEEK_TARGET:
				msg = "Illegal seek target.";
				break;

			case PLAY_MODE_NOT_SUPPORTED:
				msg = "Unsupported play mode.";
				break;

			case ILLEGAL_MIME_TYPE:
				msg = "The specified resource has a mime-type that is unsupported.";
				break;

			case CONTENT_BUSY:
				msg = "Resources is already being played by other means.";
				break;

			case RESOURCE_NOT_FOUND:
				msg = "The specified resource could not be found on the UPNP network.";
				break;

			case PLAY_SPEED_NOT_SUPPORTED:
				msg = "The specified play speed is not supported.";
				break;

			case CUSTOM_URI_TOO_LONG:
				msg = "The specified URI is exceeds the URI length supported by this device.";
				break;

			case INVALID_INSTANCE_ID:
				msg = "Specified instance ID does not exist.";
				break;

			case LOGIC_ERROR:
				msg = "Logic error encountered in implementation.";
				break;

			default:
				msg = UPnPStatus.code2String(code);
			}
			return msg;
		}

	}

	/**
	 * ErrorCode does not include these detail codes, so passing 918 to ErrorCode.code2String ends
	 * in the UPnPStatus fallback rather than a streaming message.
	 */
	public static class PlayStatusDetailErrorCode {
		public static final int MR_Status_ERROR = 1;
		public static final int MR_Status_ERR_STREAMING_FAIL_SERVER_OFFLINE = 918;
		public static final int MR_Status_ERR_STREAMING_FAIL_INTERNET = 946;
		public static final int MR_Status_ERR_RENDER_GRAPH_FAIL = 948;
		public static final int MR_Status_ERR_STREAMING_RESPONSE_TIMEOUT = 949;
		public static final int MR_Status_ERR_SERVER_RESPONSE_ERROR = 950;
		public static final int MR_Status_ERR_SERVER_NOT_SUPPORT = 951;
	}
}
