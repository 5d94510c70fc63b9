package com.torletro.dms.spark.upnp.event;

import java.util.Vector;

public class SubscriberList extends Vector<Subscriber> {
	/**
	 * null when n is out of range.
	 */
	public Subscriber getSubscriber(int n) {
		try {
			return get(n);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
}
