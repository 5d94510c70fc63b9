/*
 * Checked exception SSDPRequest.setParam throws for a header it refuses.
 */
package com.torletro.dms.spark.upnp.ssdp;

public class SSDPException extends Exception {
	public SSDPException(String message) {
		super(message);
	}
}
