package com.torletro.dmc.kernel;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A request of the control point to a device: GET of a description, POST of a SOAP action.
 */
class ControlPointRequest extends HTTPRequest {
	private final String mHost;
	private final int mPort;

	/**
	 * @param url an absolute http URL
	 */
	ControlPointRequest(String method, String url, String body) throws MalformedURLException {
		URL u = new URL(url);
		mHost = u.getHost();
		mPort = u.getPort() == -1 ? 80 : u.getPort();
		this.method = method;
		this.uri = u.getFile().length() == 0 ? "/" : u.getFile();
		if (body != null) {
			try {
				content = body.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				content = body.getBytes();
			}
		}
	}

	HTTPResponse post() {
		return post(mHost, mPort);
	}
}
