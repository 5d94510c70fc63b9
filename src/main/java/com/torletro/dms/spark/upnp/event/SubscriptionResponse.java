package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPResponse;

/**
 * The answer to SUBSCRIBE/UNSUBSCRIBE: SID and TIMEOUT headers, or an error status.
 */
public class SubscriptionResponse extends HTTPResponse {
	public void setErrorResponse(int code) {
		setStatusCode(code);
	}

	public void setSID(String sid) {
		addHeader("SID", sid);
	}

	public void setTimeout(long timeOut) {
		addHeader("TIMEOUT", timeOut < 0 ? "Second-infinite" : "Second-" + timeOut);
	}
}
