/*
 * Relays system media-storage and Wi-Fi network-state broadcasts to a script-side handler through
 * IHufJS. The constructor registers two receivers on the given Context. Each receiver logs the
 * action and calls callbackJSReceiver; media mount and eject also notify MiscUtils first. The
 * handler name is shared state guarded by one lock: the setter methods set and clear it, each
 * broadcast reads it, and uninit drops it. uninit must be called to unregister both receivers.
 */
package com.torletro.wonton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torletro.huf.IHufJS;
import com.torletro.util.Logger;
import com.torletro.util.MiscUtils;

public class BroadcastMonitor {
    private final String TAG = BroadcastMonitor.class.getSimpleName();

    private Context mContext;
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mWifiReceiver;
    /**
     * Guards mJSOnMediaStateUpdateCallback; every read and write of that field happens while
     * holding this object.
     */
    private Object mMediaStateListenerListLock = new Object();
    private IHufJS mHufJS;
    /**
     * Name of the script function to invoke; while it is null, broadcasts are still received and
     * logged but not forwarded.
     */
    private String mJSOnMediaStateUpdateCallback = null;

    public BroadcastMonitor(Context context, IHufJS hufJS) {
        mContext = context;
        mHufJS = hufJS;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String data = intent.getDataString();
                Logger.debug(TAG, "Received " + action);
                // Only eject and mounted update MiscUtils, passing the intent's data URI string;
                // the other media actions go straight to the script callback with no extra
                // argument.
                if (Intent.ACTION_MEDIA_EJECT.equals(action))
                    MiscUtils.externalStorageUnmounted(data);
                else if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
                    MiscUtils.externalStorageMounted(data);
                callbackJSReceiver(action, null);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: data URI, and an IntentFilter with actions but no data
        // scheme does not match intents that have data, so without this line none of them would
        // arrive.
        intentFilter.addDataScheme("file");
        context.registerReceiver(mReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.debug(TAG, "Received " + action);
                WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                StringBuilder args = new StringBuilder(256);
                // Builds a small JSON object such as {"isConnected":true,"wifiState":N}, where N
                // is the integer from WifiManager.getWifiState(); for any other action the string
                // stays empty but is still passed along.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    args.append("{\"isConnected\":").append(networkInfo.isConnected()).append(",");
                    args.append("\"wifiState\":").append(wifiMgr.getWifiState()).append("}");
                }
                callbackJSReceiver(action, args.toString());
            }
        };

        context.registerReceiver(mWifiReceiver, intentFilter);
    }

    public void uninit() {
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mWifiReceiver);
        synchronized (mMediaStateListenerListLock) {
            mJSOnMediaStateUpdateCallback = null;
        }
    }

    /**
     * Sends the action, plus args when non-null, to the registered script function. The call is
     * made while the lock is held, so a concurrent set or unset waits until the script call
     * returns.
     */
    public void callbackJSReceiver(String broadcastAction, String args) {
        String[] callbackFunctionArgs = null;
        synchronized (mMediaStateListenerListLock) {
            if (mJSOnMediaStateUpdateCallback != null) {
                if (args != null)
                    callbackFunctionArgs = new String[]{broadcastAction, args};
                else
                    callbackFunctionArgs = new String[]{broadcastAction};
                mHufJS.CallJSFunction(mJSOnMediaStateUpdateCallback, callbackFunctionArgs);
            }
        }
    }

    public void setBroadcastReceivedCallback(String OnStateUpdateCallback) {
        synchronized (mMediaStateListenerListLock) {
            mJSOnMediaStateUpdateCallback = OnStateUpdateCallback;
        }
    }

    /**
     * Clears the callback whatever name is passed; the argument is not compared with the current
     * one.
     */
    public void unsetBroadcastReceivedCallback(String OnStateUpdateCallback) {
        synchronized (mMediaStateListenerListLock) {
            mJSOnMediaStateUpdateCallback = null;
        }
    }

}
