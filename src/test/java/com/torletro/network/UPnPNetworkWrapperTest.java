package com.torletro.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.torletro.network.kernel.UPnPNetworkWrapper;

/** HufUPnPNetworkPlugin: the page asks for the Wi-Fi IP, MAC, SSID and gateway. */
@RunWith(RobolectricTestRunner.class)
public class UPnPNetworkWrapperTest {
    @Test
    public void answersWifiDetailsAndNullForUnknownNames() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(info).setSSID("LoopNet");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);

        UPnPNetworkWrapper plugin = new UPnPNetworkWrapper(ctx);
        assertEquals("127.0.0.1", plugin.callNativeUPnPMethod("getIpAddress", "[]"));
        assertEquals("02:00:00:00:00:01", plugin.callNativeUPnPMethod("getMacAddress", "[]"));
        assertEquals("\"LoopNet\"", plugin.callNativeUPnPMethod("getSSID", "[]"));
        assertEquals("127.0.0.1", plugin.callNativeUPnPMethod("getDefaultGateway", "[]"));
        assertNull(plugin.callNativeUPnPMethod("getNothing", "[]"));
        assertNull(plugin.callNativeUPnPMethod("getIpAddress", "not json"));
    }

    @Test
    public void mobileNetworkGivesEmptyWifiDetails() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UPnPNetworkWrapper plugin = new UPnPNetworkWrapper(ctx);
        assertEquals("", plugin.callNativeUPnPMethod("getIpAddress", "[]"));
        assertEquals("", plugin.callNativeUPnPMethod("getSSID", "[]"));
    }
}
