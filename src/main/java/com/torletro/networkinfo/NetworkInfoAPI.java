/*
 * Reports the device's current IP address, MAC address, SSID and default gateway as strings,
 * picking a lookup by the active connection type. Each public getter first calls GetNetworkType;
 * Wi-Fi answers come from WifiManager, and Ethernet answers come from the eth0 interface or from
 * the output of the "ip route" command. The only shared state is the Context given to the
 * constructor. Each getter starts from an empty string and returns it unchanged when the type
 * matches no branch or a lookup comes back null.
 */
package com.torletro.networkinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkInfoAPI
{

    /**
     * Context used to reach the connectivity and Wi-Fi system services; it may be null, which
     * GetNetworkType checks before any service lookup.
     */
    Context m_context = null;

    public NetworkInfoAPI(Context context)
    {
        m_context = context;
    }

    /**
     * Get Network type
     * @return NetworkType define in ConnectivityManager
     */
    private int GetNetworkType()
    {
        // With no context, mobile is reported, so every getter falls into neither branch and
        // returns an empty string.
        if (m_context == null)
            return ConnectivityManager.TYPE_MOBILE;

        // Mobile also stays the answer when there is no active network, which again makes the
        // getters return an empty string.
        int networkType = ConnectivityManager.TYPE_MOBILE;

        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (null != networkInfo)
        {
            networkType = networkInfo.getType();

            Logger.debug("", "network name:" + networkInfo.getTypeName());
        }

        Logger.debug("", "networktype:" + networkType);

        return networkType;
    }

    /**
     * Get IP address, For Wifi Case
     * 
     * @param none
     * @return IP address
     */
    public String getIpAddress()
    {
        String ipAddress = "";

        int networkType = GetNetworkType();

        if (networkType == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager)
                return ipAddress;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null == wifiInfo)
                return ipAddress;

            // WifiInfo packs the IPv4 address into an int with the first octet in the lowest byte,
            // so shifting by 0, 8, 16 and 24 reads the octets in order; for example, 0x0100A8C0
            // becomes 192.168.0.1.
            int ip = wifiInfo.getIpAddress();
            ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        }
        // Ethernet: first non-loopback IPv4 address of eth0
        else if (networkType == ConnectivityManager.TYPE_ETHERNET)
        {
            try
            {
                NetworkInterface eth0 = null;
                eth0 = NetworkInterface.getByName("eth0");
 
                if (eth0 == null)
                    return ipAddress;

                // Only IPv4 addresses that are not loopback count, and the first one found is
                // returned; IPv6 addresses are skipped, and if none qualify the empty string is
                // returned.
                for (Enumeration<InetAddress> enumIpAddr = eth0.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
               }
            }
            catch(SocketException ex) 
            {
                // On a socket failure the empty string is returned.
                ex.printStackTrace();
            }
        }

        return ipAddress;
    }

    /**
     * Get MAC address, For Wifi Case
     * 
     * @param none
     * @return MAC address
     */
    public String getMacAddress()
    {
        String macAddress = "";

        int networkType = GetNetworkType();

        if (networkType == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager)
                return macAddress;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null == wifiInfo)
                return macAddress;

            macAddress = wifiInfo.getMacAddress();
        }
        // Ethernet: hardware address of eth0
        else if (networkType == ConnectivityManager.TYPE_ETHERNET)
        {
            try {
                NetworkInterface eth0 = null;
                eth0 = NetworkInterface.getByName("eth0");

                if (eth0 == null)
                    return macAddress;

	            // The hardware address is null when the interface has none or it cannot be read,
	            // and the empty string is then returned.
	            byte[] mac = eth0.getHardwareAddress();
                if (mac == null)
                    return macAddress;
                
			    StringBuilder strMAC = new StringBuilder();
			    if (strMAC == null)
			        return macAddress;

			    // Each byte becomes two lowercase hex digits, with a colon between bytes but none
			    // after the last; the bytes 0x00, 0x1A and 0xFF give "00:1a:ff".
			    for (int i = 0; i < mac.length; i++) {
			        strMAC.append(String.format("%02x", mac[i]));
			        if (i != mac.length -1)
			            strMAC.append(":");
			    }

			    macAddress = strMAC.toString();
            }
            catch(SocketException ex)
            {
                ex.printStackTrace();
            }
        }
        return macAddress;
    }

    /**
     * Get SSID, For Wifi Case
     * 
     * @param none
     * @return SSID
     */
    public String getSSID()
    {
        String ssid = "";

        int networkType = GetNetworkType();

        if (networkType == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager)
                return ssid;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null == wifiInfo)
                return ssid;

            // The SSID is looked up only on Wi-Fi; Ethernet and any other type return an empty
            // string.
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Get Default Gateway, For Wifi Case
     * 
     * @param none
     * @return Default gateway address
     */
    public String getDefaultGateway()
    {
        String defaultGateway = "";

        int networkType = GetNetworkType();

        if (networkType == ConnectivityManager.TYPE_WIFI)
        {
        	WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
	        if (null == wifiManager)
	            return defaultGateway;
	
	        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
	        if (null == dhcpInfo)
	            return defaultGateway;
	
	        // The DHCP gateway int uses the same low-byte-first order as the Wi-Fi IP, so
	        // 0x0101A8C0 formats as 192.168.1.1.
	        int nDhcpGateway = dhcpInfo.gateway;
	        
	        defaultGateway = String.format("%d.%d.%d.%d", (nDhcpGateway & 0xff), (nDhcpGateway >> 8 & 0xff), (nDhcpGateway >> 16 & 0xff), (nDhcpGateway >> 24 & 0xff));
        }
        // Ethernet: parse the default route from "ip route"
        else if (networkType == ConnectivityManager.TYPE_ETHERNET)
        {
            try
            {   
                // Runs the route command and reads its standard output one line at a time.
                Process process = Runtime.getRuntime().exec("ip route");
                
                if (null == process)
                    return defaultGateway;

                BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                
                if (null == output)
                    return defaultGateway;

                String line = output.readLine(); 
                while (line != null) { 
                	Logger.debug("", "ip route cmd:" + line);
                    if (line.startsWith(ip_route_start)) {
                    	defaultGateway = line.substring(ip_route_start.length(), line.indexOf(ip_route_dev));
                    	break;
                    }
                    line = output.readLine();
                }
            }
            catch(IOException ex)
            {
                // On a read or launch failure, whatever gateway was set so far is returned, which
                // is the empty string unless a default line was already parsed.
                ex.printStackTrace();
            }	
            
        }

        return defaultGateway;
    }

    /**
     * The prefix that marks the default route line and the delimiter that ends the gateway address
     * within it, both used by getDefaultGateway.
     */
    static String ip_route_start = "default via ";
    static String ip_route_dev = " dev";
}
