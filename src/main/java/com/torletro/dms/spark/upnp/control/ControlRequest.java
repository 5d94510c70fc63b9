package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HTTPRequest;

/**
 * A SOAP control request received on a service's control URL.
 */
public class ControlRequest extends HTTPRequest {
	protected ControlRequest(HTTPRequest httpReq) {
		super(httpReq);
	}
}
