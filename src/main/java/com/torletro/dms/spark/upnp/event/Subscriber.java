package com.torletro.dms.spark.upnp.event;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One event subscription: where NOTIFY goes, its SID, timeout and event sequence number.
 */
public class Subscriber {
	private String mDeliveryHost = "";
	private int mDeliveryPort = -1;
	private String mDeliveryPath = "/";
	private String mSID = "";
	private long mTimeOut = -1;
	private long mSubscriptionTime = System.currentTimeMillis();
	private long mNotifyCount = 0;

	/**
	 * False when the URL is not an http URL.
	 */
	public boolean setDeliveryURL(String url) {
		try {
			URL u = new URL(url);
			if (!u.getProtocol().equals("http"))
				return false;
			mDeliveryHost = u.getHost();
			mDeliveryPort = u.getPort() == -1 ? 80 : u.getPort();
			mDeliveryPath = u.getFile().length() == 0 ? "/" : u.getFile();
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public String getDeliveryHost() {
		return mDeliveryHost;
	}

	public int getDeliveryPort() {
		return mDeliveryPort;
	}

	String getDeliveryPath() {
		return mDeliveryPath;
	}

	/**
	 * Seconds; -1 is infinite.
	 */
	public void setTimeOut(long timeOut) {
		mTimeOut = timeOut;
	}

	public long getTimeOut() {
		return mTimeOut;
	}

	public void setSID(String sid) {
		mSID = sid;
	}

	public String getSID() {
		return mSID;
	}

	public boolean isExpired() {
		if (mTimeOut < 0)
			return false;
		return System.currentTimeMillis() > mSubscriptionTime + mTimeOut * 1000;
	}

	public void renew() {
		mSubscriptionTime = System.currentTimeMillis();
	}

	long getNotifyCount() {
		return mNotifyCount;
	}

	/**
	 * SEQ runs 0, 1, ... and wraps to 1 after the largest 32-bit value.
	 */
	public void incrementNotifyCount() {
		mNotifyCount = mNotifyCount == 0xFFFFFFFFL ? 1 : mNotifyCount + 1;
	}
}
