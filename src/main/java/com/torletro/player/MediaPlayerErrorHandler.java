package com.torletro.player;

import android.content.Context;

/**
 * Turns a player error (what, extra) into the error code that VideoPlayer hands to the page.
 */
public class MediaPlayerErrorHandler {

    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_SERVER_DIED = 100;
    public static final int ERROR_BUFFER_TIMEOUT = 10008;
    public static final int ERROR_RELAY = 10009;

    /**
     * The page gets the player's own code; url and extra only go to the debug text.
     */
    public static int checkError(Context host, String url, int what, int extra) {
        return what;
    }

    public static String errorToString(int errorCode) {
        switch (errorCode) {
            case ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case ERROR_SERVER_DIED:
                return "ERROR_SERVER_DIED";
            case ERROR_BUFFER_TIMEOUT:
                return "ERROR_BUFFER_TIMEOUT";
            case ERROR_RELAY:
                return "ERROR_RELAY";
            default:
                return String.valueOf(errorCode);
        }
    }
}
