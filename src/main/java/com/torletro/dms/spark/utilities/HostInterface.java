package com.torletro.dms.spark.utilities;

import com.torletro.util.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's IPv4 addresses for the servers (media server, renderer, control point, SysUtil).
 *
 * Setting: the system property "huf.host" (e.g. -Dhuf.host=127.0.0.1) makes this address the
 * only host address, so that every server binds and announces on it (tests and the start run
 * use 127.0.0.1 to keep all traffic on the machine). Without it, the IPv4 non-loopback
 * addresses of the interfaces that are up are listed.
 */
public final class HostInterface
{
    /** System property naming the one host address to use. */
    public static final String HOST_PROPERTY = "huf.host";

    /** When true (the device is a Wi-Fi hotspot), only class C (192.168.x.x) addresses count. */
    public static boolean USE_ONLY_CLASSC_ADDR = false;

    private HostInterface() {}

    private static List<String> getHostAddresses()
    {
        List<String> list = new ArrayList<String>();
        String fixed = System.getProperty(HOST_PROPERTY);
        if (fixed != null && fixed.length() > 0) {
            list.add(fixed);
            return list;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress())
                        continue;
                    String host = addr.getHostAddress();
                    if (USE_ONLY_CLASSC_ADDR && !host.startsWith("192.168."))
                        continue;
                    list.add(host);
                }
            }
        } catch (Exception e) {
            Logger.warning("HostInterface", e);
        }
        return list;
    }

    public static int getNHostAddresses()
    {
        return getHostAddresses().size();
    }

    /** The n-th host address, "" when there is none. */
    public static String getHostAddress(int n)
    {
        List<String> list = getHostAddresses();
        return (n >= 0 && n < list.size()) ? list.get(n) : "";
    }
}
