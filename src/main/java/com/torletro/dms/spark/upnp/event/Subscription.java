/*
 * Creates event subscription IDs: a fresh random UUID with the "uuid:" prefix.
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.upnp.UPnP;

public class Subscription {
	public static String createSID() {
		return "uuid:" + UPnP.createUUID();
	}
}
