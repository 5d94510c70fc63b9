package com.torletro.dms.spark.upnp;

import java.util.UUID;

public class UPnP {
	/**
	 * A random UUID, without the "uuid:" prefix.
	 */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The SERVER header value: "OS/version UPnP/1.0 product/version".
	 */
	public static String getServerName() {
		return System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.0 spark/1.0";
	}
}
