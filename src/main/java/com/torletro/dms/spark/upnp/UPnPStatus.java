package com.torletro.dms.spark.upnp;

/** The generic UPnP error texts (shared by the media server and the renderer). */
public class UPnPStatus
{
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;
    public static final int OUT_OF_SYNC = 403;
    public static final int INVALID_VAR = 404;
    public static final int PRECONDITION_FAILED = 412;
    public static final int ACTION_FAILED = 501;

    /** The generic UPnP text of a code; other codes get their HTTP status text, else "". */
    public static final String code2String(int code)
    {
        switch (code) {
            case INVALID_ACTION: return "Invalid Action";
            case INVALID_ARGS: return "Invalid Args";
            case OUT_OF_SYNC: return "Out of Sync";
            case INVALID_VAR: return "Invalid Var";
            case PRECONDITION_FAILED: return "Precondition Failed";
            case ACTION_FAILED: return "Action Failed";
            case 200: return "OK";
            case 400: return "Bad Request";
            case 406: return "Not Acceptable";
            case 416: return "Requested Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "";
        }
    }
}
