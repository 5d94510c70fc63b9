/*
 * Sets up a Wi-Fi network with Robolectric's connectivity and Wi-Fi shadows, then opens the
 * network information dialog through the about and settings pages and checks the SSID, IP, MAC and
 * gateway it shows. It then switches the active network to mobile, reopens the dialog and expects
 * the unknown text. Last, it calls the plugin that the page exposes to script directly, with an
 * unknown method name and with arguments that are not JSON.
 */
package com.torletro.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.torletro.huf4android.PageRun;
import com.torletro.network.kernel.UPnPNetworkWrapper;
import com.torletro.powerdvd.HPP130219_01.R;

/** Job 9 (and job 4's network information dialog): HufUPnPNetworkPlugin's Wi-Fi IP, MAC, SSID and gateway, none on a mobile network. */
@RunWith(RobolectricTestRunner.class)
public class UPnPNetworkWrapperTest {
    /**
     * Reads the text of the dialog's TextView with this id; the cast fails if the id names another
     * kind of view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsPageShowsTheWifiDetails() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as Wi-Fi here; the second half of the test changes only
        // this, leaving the Wi-Fi details in place.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[] {127, 0, 0, 2}));
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(info).setSSID("LoopNet");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);

        // The try/finally destroys the page even when an assertion fails.
        PageRun run = new PageRun(null);
        try {
            // The three taps follow the user's path: about, its settings page, then the network
            // information button.
            run.tap(R.id.imageButtonAbout);
            run.tap(R.id.AboutPageDMSSettingButton);
            run.tap(R.id.NetworkInformationButton);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The expected text keeps double quotes around the SSID set above.
            assertEquals("\"LoopNet\"", text(dialog, R.id.network_info_dialog_current_connection));
            assertEquals("127.0.0.2", text(dialog, R.id.network_info_dialog_ip_address));
            assertEquals("02:00:00:00:00:01", text(dialog, R.id.network_info_dialog_mac_address));
            assertEquals("127.0.0.1", text(dialog, R.id.network_info_dialog_gateway));
            dialog.findViewById(R.id.network_info_dialog_closeButton).performClick();
            assertFalse(dialog.isShowing());

            // On a mobile network the Wi-Fi details are empty: the dialog shows them unknown.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // The Wi-Fi info still holds the values set above, so the unknown text shows that the
            // type of the active network decides what is shown.
            run.tap(R.id.NetworkInformationButton);
            dialog = ShadowDialog.getLatestDialog();
            // Compares against the string resource rather than a literal, so the check holds for
            // any translation.
            String unknown = run.page.getString(R.string.Unknown);
            assertEquals(unknown, text(dialog, R.id.network_info_dialog_ip_address));
            assertEquals(unknown, text(dialog, R.id.network_info_dialog_current_connection));

            // Names the plugin doesn't know, and arguments that aren't JSON, get null.
            UPnPNetworkWrapper plugin = (UPnPNetworkWrapper) run.js("HufUPnPNetworkPlugin");
            assertNull(plugin.callNativeUPnPMethod("getNothing", "[]"));
            assertNull(plugin.callNativeUPnPMethod("getIpAddress", "not json"));
        } finally {
            run.destroy();
        }
    }
}
