package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPRequest;

import java.util.Vector;

/**
 * SUBSCRIBE (new or renewal) or UNSUBSCRIBE, with its SID, CALLBACK, NT and TIMEOUT headers.
 */
public class SubscriptionRequest extends HTTPRequest {
	public SubscriptionRequest(HTTPRequest httpReq) {
		super(httpReq);
	}

	public boolean hasSID() {
		return hasHeader("SID");
	}

	public boolean hasCallback() {
		return hasHeader("CALLBACK");
	}

	public boolean hasNT() {
		return hasHeader("NT");
	}

	public String getSID() {
		return getHeaderValue("SID");
	}

	/**
	 * Seconds of "TIMEOUT: Second-N"; -1 for "Second-infinite" or no TIMEOUT header.
	 */
	public long getTimeout() {
		String value = getHeaderValue("TIMEOUT").trim();
		if (!value.regionMatches(true, 0, "Second-", 0, 7))
			return -1;
		try {
			return Long.parseLong(value.substring(7).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setTimeout(long timeOut) {
		setHeader("TIMEOUT", timeOut < 0 ? "Second-infinite" : "Second-" + timeOut);
	}

	/**
	 * Every URL of "CALLBACK: &lt;url&gt;&lt;url&gt;...".
	 */
	public String[] getCallback() {
		String value = getHeaderValue("CALLBACK");
		Vector<String> urls = new Vector<String>();
		int begin = value.indexOf('<');
		while (begin != -1) {
			int end = value.indexOf('>', begin);
			if (end == -1)
				break;
			urls.add(value.substring(begin + 1, end).trim());
			begin = value.indexOf('<', end);
		}
		return urls.toArray(new String[urls.size()]);
	}
}
