/*
 * Exposes device, network, camera, media-scanner and preference helpers to a JavaScript host
 * through IHufJS, with results handed back either as return values or by calling a named JS
 * function. Asynchronous operations (settings screens, camera, media scans, HTTP status checks)
 * first store or capture the callback name, then fire it later from a completion hook. The
 * MediaScannerConnection is opened in the constructor and closed by uninit, so scanMedia only
 * works between the two. Results sent to JS are built by hand as JSON strings, with values escaped
 * through JSONObject.quote.
 */
package com.torletro.spark.powercinema.kernel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;
import com.torletro.wonton.PreferencesMeneger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class SysUtil {
    private static final String TAG = "SysUtil";
    /**
     * Keys of the JSON object passed to the scan-completion callback; TAG_THUMB carries the
     * thumbnail file path.
     */
    static final String TAG_PATH = "path";
    static final String TAG_THUMB = "albumArtURI";
    static final String TAG_URI = "uri";

    /**
     * Names of pending JS callbacks, each set by its start method and read when the matching
     * result arrives; null means no callback is called.
     */
    private String mJSCbOnWifiSettinsResult = null;
    private String mJSCbOnMiracastSettinsResult = null;   
    private String mJsCbOnCameraFinish = null;
    private String mOnScanMediaCompleted = null;
        
    private final Activity mActivity;
    
    private final IHufJS mHufJS;
    private final MediaScannerConnection mMediaScannerConnection;

    public SysUtil(Activity activity, IHufJS hufjs)
    {
        mActivity = activity;
        mHufJS = hufjs;
        
        // The scanner client forwards each completed scan to onScanMediaCompleted, which builds
        // and sends the JS result.
        mMediaScannerConnection = new MediaScannerConnection(activity,
            new MediaScannerConnection.MediaScannerConnectionClient() {

                public void onMediaScannerConnected() {
                    Logger.debug(TAG,
                        "Connected to Media Scanner Service");
                }

                public void onScanCompleted(String path, Uri uri) {
                    Logger.debug(TAG,
                        "Scanned file= " + path);
                    Logger.debug(TAG,
                                "Scanned URI= " + uri);
                    onScanMediaCompleted(path, uri);
                }
        });
        
        // Connecting here is asynchronous, so a scanMedia call made before onMediaScannerConnected
        // has fired finds the connection closed and is dropped.
        mMediaScannerConnection.connect();
    }

    public void uninit()
    {
        // Disconnects only when connected, so calling uninit twice, or before the connection came
        // up, does nothing.
        if (mMediaScannerConnection.isConnected())
            mMediaScannerConnection.disconnect();
    }

    /**
     * Builds a JSON array string of all host addresses, such as ["a","b"] for two; with no
     * addresses the result is "[]".
     */
    public String getLocalIPList()
    {
        String str = "[";

        int nHostAddrs = HostInterface.getNHostAddresses();
        for (int n = 0; n < nHostAddrs; n++)
        {
            // A comma goes before every element but the first, so no trailing comma is produced.
            if (n > 0)
                str += ",";
            String ip = HostInterface.getHostAddress(n);

            str += "\"" + ip + "\"";
            Logger.debug(TAG, ip);
        }
        str += "]";
        Logger.debug(TAG, str);
        return str;
    }
    
    public boolean isMediaScannerRunning()
    {
        return MiscUtils.isMediaScannerScanning(mActivity.getContentResolver());
    }

    public int getWifiState()
    {
        WifiManager wifiMgr =
            (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.getWifiState();
    }

    public boolean isWifiEnabled()
    {
        WifiManager wifiMgr =
            (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }
    
    public boolean isNetworkConnected()
    {    	
    	ConnectivityManager connectivityManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// No active network yields null, which counts as not connected.
    	return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean pingSupplicant()
    {
        WifiManager wifiMgr =
            (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.pingSupplicant();
    }
    
    public void startWifiSettings(String cbOnWifiSettinsResult)
    {
        // The callback name is stored before launching, so onWifiSettingsResult can find it once
        // the settings screen returns.
        mJSCbOnWifiSettinsResult = cbOnWifiSettinsResult;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        mActivity.startActivityForResult(intent, 102);
    }

    /**
     * Ignores request code, result code and data; it only calls the stored callback with no
     * arguments.
     */
    public void onWifiSettingsResult(int requestCode, int resultCode, Intent data)
    {
        if (mJSCbOnWifiSettinsResult != null)
            mHufJS.CallJSFunction(mJSCbOnWifiSettinsResult, null);
    }

    public void startMiracastSettings(String cbOnMiracastSettinsResult)
    {
        // If the Miracast settings activity cannot be started, the error is logged and nothing
        // else happens, but the callback name has already been stored.
        try
        {
            mJSCbOnMiracastSettinsResult = cbOnMiracastSettinsResult;
            Intent intent = new Intent("com.nvidia.settings.MIRACAST_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mActivity.startActivityForResult(intent, 104);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Error: startMiracastSettings: ", t);
        }
    }

    public void onMiracastSettingsResult(int requestCode, int resultCode, Intent data)
    {
        if (mJSCbOnMiracastSettinsResult != null)
            mHufJS.CallJSFunction(mJSCbOnMiracastSettinsResult, null);
    }

    public boolean isWifiConnected()
    {
        final ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo.isConnected();
    }

    /**
     * Looks up isWifiApEnabled on the WifiManager by reflection; if the lookup or the call fails
     * in any of the caught ways, the stack trace is printed and false is returned.
     */
    public boolean isWifiApEnabled()
    {
        boolean isWifiApEnabled = false;
        WifiManager wifiMgr =
            (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);

        try
        {
            Method isWifiApEnabledMethod = wifiMgr.getClass().getMethod("isWifiApEnabled", null);
            if (isWifiApEnabledMethod != null)
            {
                isWifiApEnabled =
                    ((Boolean)isWifiApEnabledMethod.invoke(wifiMgr, null)).booleanValue();

            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        return isWifiApEnabled;
    }
    
    /**
     * Only stores the name; invokeOnCameraFinishCallback must be called later for the JS side to
     * be told.
     */
    public void setOnCameraFinishCallback(String jsCbOnCameraFinish)
    {
        mJsCbOnCameraFinish = jsCbOnCameraFinish;
    }
    
    public void invokeOnCameraFinishCallback()
    {
        if (mJsCbOnCameraFinish != null)
            mHufJS.CallJSFunction(mJsCbOnCameraFinish, null);
    }
        
    /**
     * All camera launches use request code 100, so the result cannot tell photo from video
     * capture.
     */
    private void startCaptureIntent(Intent intent)
    {
        mActivity.startActivityForResult(intent, 100);
    }
    
    public boolean captureImage()
    {
        Logger.debug(TAG, "Launching photo camera...");
        boolean launched = capture();
        return launched;
    }
    
    /**
     * Tries the video camera first and falls back to the still camera; returns false only when
     * neither intent has a handler.
     */
    public boolean captureVideo()
    {
        Logger.debug(TAG, "Launcing video camera...");
        boolean launched = false;
        Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        if (MiscUtils.checkIsActionSupported(mActivity, intent))
        {
            startCaptureIntent(intent);
            launched = true;
        }
        else
        {
            launched = captureImage();
        }
        return launched;
    }
    
    /**
     * Returns true as soon as the still camera activity is started, not when a picture has been
     * taken.
     */
    public boolean capture()
    {
        Logger.debug(TAG, "Launcing camera...");
        boolean launched = false;
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (MiscUtils.checkIsActionSupported(mActivity, intent))
        {
            startCaptureIntent(intent);
            launched = true;
        }
        return launched;
    }
    
    public boolean isPhotoCameraAvailable()
    {
        Logger.debug(TAG, "Checking photo camera availability...");
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        return MiscUtils.checkIsActionSupported(mActivity, intent);
    }
    
    public boolean isVideoRecorderAvailable()
    {
        Logger.debug(TAG, "Checking video recorder availability...");
        Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        return MiscUtils.checkIsActionSupported(mActivity, intent);
    }
    
    /**
     * The callback is stored before scanning and cleared after its first use, so if a second scan
     * is requested before the first finishes, it replaces the pending name and only one completion
     * is reported.
     */
    public void scanMedia(String path, String cbOnScanMediaCompleted)
    {
        mOnScanMediaCompleted = cbOnScanMediaCompleted;
        if (mMediaScannerConnection.isConnected()) {
        	// MIME type is left null so the scanner determines it from the file
			mMediaScannerConnection.scanFile(path, null);
		} else {
		    // When not connected the request is dropped, though the callback name stays stored for
		    // a later scan.
		    Logger.error(TAG, "Media Scanner Connection has not been established");
		}             
    }
        
    /**
     * First corrects a future DATE_TAKEN on scanned images, then finds or makes a micro thumbnail,
     * then reports path, uri and thumbnail path to the stored JS callback.
     */
    private void onScanMediaCompleted(String path, Uri uri)
    {
        //update date taken
        if (uri != null && uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            // Only uris under the external images table get this step; other media skip straight
            // to the thumbnail lookup.
            String projectction[] = new String[] {MediaStore.Images.ImageColumns.DATE_TAKEN};
            Cursor c = mActivity.getContentResolver().query(uri, projectction, null, null, null);
            if (c == null) {
                return;
            }
            
            int colDateTaken = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            long currentTime = System.currentTimeMillis();
            if (c.moveToFirst()) {
                long dateTaken = c.getLong(colDateTaken);
                // Clamps a taken-date that lies ahead of the clock: with currentTime 1000 and
                // dateTaken 1500 the row is rewritten to 1000, while dateTaken 900 is left alone.
                if (dateTaken > currentTime) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTime);
                    mActivity.getContentResolver().update(uri, values, null, null);
                    Logger.debug(TAG, "Updated dateTaken "+dateTaken+" -> "+currentTime);
                }
            }
            c.close();
        }
        String thumbPath = "";
        // A null uri gives mediaId -1, which matches no thumbnail row.
        long mediaId = uri != null ? ContentUris.parseId(uri) : -1;
        ContentResolver cr = mActivity.getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // Any exception while querying or generating leaves thumbPath as the empty string, so the
        // callback still fires with an empty thumbnail.
        try {
            //Try to query thumbnail
            Cursor c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Thumbnails.IMAGE_ID+"="+mediaId, null, null);
            //If thumbnail doesn't exist generate one
            if (uri == null) {
                // Without a uri there is no media id, so no thumbnail is produced
                thumbPath = "";
            } else if (c == null || !c.moveToFirst()) {
                // No existing thumbnail row, so ThumbnailCacheService is asked for a micro-kind
                // thumbnail path for this id and file.
                thumbPath = ThumbnailCacheService.getThumbnailPath(cr, mediaId, path, MediaStore.Images.Thumbnails.MICRO_KIND);
            } else {
                thumbPath = c.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Nothing is sent, and the callback is not cleared, when no callback name is pending.
        if (mHufJS!=null && mOnScanMediaCompleted != null) {
            StringBuilder sb = new StringBuilder(1024);
            // Produces {"path":…,"uri":…,"albumArtURI":…}; a null uri is sent as an empty string.
            sb.append("{\"").append(TAG_PATH).append("\":").append(JSONObject.quote(path)).append(",");
            sb.append("\"").append(TAG_URI).append("\":").append(JSONObject.quote(uri != null ? uri.toString() : "")).append(",");
            sb.append("\"").append(TAG_THUMB).append("\":").append(JSONObject.quote(thumbPath.toString())).append("}");
            String[] params = new String[1];
            params[0] = sb.toString();
            mHufJS.CallJSFunction(mOnScanMediaCompleted, params);
            mOnScanMediaCompleted = null;
        }
    }
   
    /**
     * Takes the id after the last underscore, so "x_y_42" gives 42; with no underscore the whole
     * string is parsed, and a non-numeric part throws NumberFormatException.
     */
    public void deleteImageThumbnail(String objectId)
    {
        String sId = objectId.substring(objectId.lastIndexOf('_') + 1);
        long origId = Long.valueOf(sId);
        ThumbnailCacheService.deleteThumbnail(mActivity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND);
    }
    
    public String getDeviceModelName()
    {
        return Build.MODEL;
    }

    /**
     * Keys of the JSON object passed to the HTTP status callback.
     */
    final String TAG_TICKET = "ticket";
    final String TAG_URL = "url";
    final String TAG_STATUS_CODE = "statusCode";
    final String TAG_STATUS = "status";

    
    /**
     * Runs the GET on a new thread and always reports back through jsGetHTTPStatusCallback, on
     * that thread, with ticket, url, status code and status line.
     */
    public void getHTTPStatus(final String ticket, final String url, final String jsGetHTTPStatusCallback)
    {
        new Thread() {
            @Override
            public void run() {
                HttpGet httpGet = null;
                int statusCode = 0;
                String status = "";
                try
                {
                    BasicHttpParams params = new BasicHttpParams();
                    // Both connecting and waiting for data are limited to 10000 ms; a timeout
                    // surfaces as an IOException and so as status code -2.
                    HttpConnectionParams.setConnectionTimeout(params, 10000);
                    HttpConnectionParams.setSoTimeout(params, 10000);
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

                    HttpClient client = new DefaultHttpClient(cm, params);
                    httpGet = new HttpGet(url);
                    HttpResponse response = client.execute(httpGet);
                    statusCode = response.getStatusLine().getStatusCode();
                    status = response.getStatusLine().toString();
                    // Aborting after the status line is read releases the connection without
                    // reading the body.
                    if (!httpGet.isAborted())
                        httpGet.abort();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                    statusCode = -1;
                    status = e.getLocalizedMessage();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    statusCode = -2;
                    status = e.getLocalizedMessage();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    statusCode = -3;
                    status = e.getLocalizedMessage();
                }
                finally
                {
                    // Runs after success and after every failure, so the callback is always
                    // called; if an Error escapes the catches, it reports statusCode 0 with an
                    // empty status.
                    StringBuilder sb = new StringBuilder(512);
                    sb.append("{\"").append(TAG_TICKET).append("\":").append(JSONObject.quote(ticket)).append(",");
                    sb.append("\"").append(TAG_URL).append("\":").append(JSONObject.quote(url)).append(",");
                    sb.append("\"").append(TAG_STATUS_CODE).append("\":").append(statusCode).append(",");
                    sb.append("\"").append(TAG_STATUS).append("\":").append(JSONObject.quote(status)).append("}");
                    String[] params = new String[1];
                    params[0] = sb.toString();
                    mHufJS.CallJSFunction(jsGetHTTPStatusCallback, params);
                }
            }
        }.start();
    }

    /**
     * Each preference helper below creates a new PreferencesMeneger on the activity and delegates
     * to it, keeping no state in this class.
     */
    public void deleteResumePoint(String filePath, int duration)
    {
        PreferencesMeneger preMeneger = new PreferencesMeneger(mActivity);
        preMeneger.deleteResumePoint(filePath, duration);
    }
    
    public void deletePlayedPath(String type)
    {
        PreferencesMeneger preMeneger = new PreferencesMeneger(mActivity);
        preMeneger.deletePlayedPath( type);
    }
    
    public String getPlayedPath(String type) {
        PreferencesMeneger preMeneger = new PreferencesMeneger(mActivity);
        return preMeneger.getPlayedPath( type);
    }
    
    public String getPlayedFolderKey() {
        PreferencesMeneger preMeneger = new PreferencesMeneger(mActivity);
        return preMeneger.getPlayedFolderKey();
    }
    
    public String getPlayedFileKey() {
        PreferencesMeneger preMeneger = new PreferencesMeneger(mActivity);
        return preMeneger.getPlayedFileKey();
    }

    /**
     * Parses the string as a Uri and lets MiscUtils resolve it to a file path through the
     * activity.
     */
    public String getFilePathByUri(String contentUri) {
        Log.i(TAG,"getFilePathByUri: "+contentUri);
        Uri uri = android.net.Uri.parse(contentUri);
        return MiscUtils.getFilePathByUri(mActivity, uri);
    }
    
    public boolean isFileExist(String filepath) {
        Log.i(TAG,"isFileExist: "+filepath);
        return MiscUtils.isFileExist(filepath);
    }
    
    public boolean isUnmountedExternalStoragePath(String filepath) {
        Log.i(TAG,"isUnmountedExternalStoragePath: "+filepath);
        return MiscUtils.isUnmountedExternalStoragePath(filepath);
    }
}
