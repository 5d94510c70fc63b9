package com.torletro.dms.spark.soap;

import com.torletro.dms.spark.http.HTTPResponse;

/**
 * An HTTP response carrying a SOAP envelope.
 */
public class SOAPResponse extends HTTPResponse {
	public SOAPResponse() {
		setContentType("text/xml; charset=\"utf-8\"");
		addHeader("EXT", "");
	}
}
