/*
 * Declares the contract that ties native Java code to a JavaScript layer: string constants that
 * serve as names on that boundary, plus the operations an implementer must supply. An implementer
 * registers a Java object under a name, exposes the Activity it runs in, and inserts, adds or
 * calls JavaScript functions, each time given one object name together with an array of function
 * names.
 */
package com.torletro.huf;

import android.app.Activity;

// Java <=> JavaScript interface.
public interface IHufJS {
	
	/**
	 * Interface fields are implicitly public static final, so the explicit modifiers change
	 * nothing; values must match exactly wherever they are used, as string comparison is
	 * case-sensitive.
	 */
	public static final String JS_SYS_UTIL                  = "HUFPALSYSUTIL";
	public static final String JS_UPNP_DMR_PLUGIN           = "HufUPnPDMRPlugin";
	public static final String JS_UPNP_DMC_PLUGIN           = "HufUPnPDMCPlugin";
	public static final String JS_UPNP_NETWORK_INFO         = "HufUPnPNetworkPlugin";
	public static final String JS_DMS_PLUGIN                = "HufUPnPDMSPlugin";
	public static final String JS_SSDP_CLIENT               = "HUFPALSSDPCLIENT";
	
	public static final String JS_HOMECONTROLLER            = "HUFHOMECONTROLLER";
	public static final String JS_DMR_CONTROLLER            = "HUFPALDMRCONTROLLER";
	public static final String JS_MUSICPLAYERCONTROLLER     = "HUFMUSICPLAYERCONTROLLER";
	public static final String JS_MUSICBROWSERCONTROLLER    = "HUFMUSICBROWSERCONTROLLER";
	public static final String JS_PHOTOPLAYERCONTROLLER     = "HUFPHOTOPLAYERCONTROLLER";
	public static final String JS_PHOTOBROWSERCONTROLLER    = "HUFPHOTOBROWSERCONTROLLER";
    public static final String JS_PIPE_CONTROLLER           = "HUFPIPECONTROLLER";
	public static final String JS_VIDEOPLAYERDMRCONTROLLER  = "HUFVIDEOPLAYERDMRCONTROLLER";
	public static final String JS_VIDEOBROWSERCONTROLLER    = "HUFVIDEOBROWSERCONTROLLER";
	public static final String JS_VIDEO_CONTROLLER          = "HUFVIDEOCONTROLLER";
	public static final String JS_ABOUTCONTROLLER           = "HUFABOUTCONTROLLER";
	public static final String JS_DMSSETTINGCONTROLLER      = "HUFDMSSETTINGCONTROLLER";
	
	public static final String JS_PREFERENCES_MENEGER       = "HUFPREFERENCESMENEGER";
	public static final String JS_DOWNLOAD_MANAGER          = "HUFDOWNLOADMANAGER";
	public static final String JS_LANGUAGE_SET              = "HUFLANGUAGESET";
	public static final String JS_LAYOUTMANAGER             = "HUFLAYOUTMANAGER";
	public static final String JS_PIPE_MANAGER              = "HUFPIPEMANAGER";
	public static final String JS_PRODUCT_ACTIVATION        = "HUFPRODUCTACTIVATION";
	public static final String JS_UPDATE                    = "HUFUPDATE";
	public static final String JS_BROADCAST_MONITOR         = "HUFBROADCASTMONITOR";
	
	public static final String JS_ANDROID_PROFILE          = "HUFANDROIDPROFILE";
	public static final String JS_AUDIO_PLAYER             = "HUFPALAUDIOPLAYER";
	public static final String JS_HUFPAL_CORE              = "HUFPALCORE";
	public static final String JS_LOCAL_DEVICE_BROWSE       = "HUFPALLOCALDEVICEBROWSE";
	public static final String JS_NATIVE_CALLBACK           = "HUFPALNATIVECALLBACK";
	public static final String JS_PHOTO_PLAYER              = "HUFPHOTOPLAYER";
	public static final String JS_WIDGET                    = "HUFPALWIDGET";
	
	// Function calls 
	public static final String JSCallbackForUI              = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";

	/**
	 * Takes the object to expose and the name to expose it under, the same parameter order as
	 * WebView.addJavascriptInterface.
	 */
	public void addJavascriptInterface(Object object, String name);
	
	public Activity getActivity();
	
	/**
	 * The three function methods share one shape, an object name plus an array of function names;
	 * how insert, add and call differ is left to the implementer.
	 */
	public void InsertJSFunction(String objName, String functName[]);
	public void AddJSFunction(String objName, String functName[]);
	public void CallJSFunction(String objName, String functName[]);
}
