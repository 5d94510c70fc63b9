/*
 * Wraps a body in the SOAP envelope and stores it as UTF-8 content; setFaultResponse builds the
 * UPnP fault body with status 500.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.soap.SOAPResponse;
import com.torletro.dms.spark.upnp.UPnPStatus;

import java.io.UnsupportedEncodingException;

/**
 * A SOAP response to a control request; a fault is status 500 with a UPnPError detail.
 */
public class ControlResponse extends SOAPResponse {
	static final String ENVELOPE_BEGIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
	static final String ENVELOPE_END = "</s:Body></s:Envelope>";

	public void setFaultResponse(int errorCode) {
		// Uses the generic text for the code, so 402 gives "Invalid Args", and a code without a
		// text gives an empty errorDescription.
		setFaultResponse(errorCode, UPnPStatus.code2String(errorCode));
	}

	public void setFaultResponse(int errorCode, String errorDescription) {
		setStatusCode(500);
		// The code and description are inserted as given, with no XML escaping.
		setEnvelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + errorCode + "</errorCode>"
				+ "<errorDescription>" + errorDescription + "</errorDescription></UPnPError></detail></s:Fault>");
	}

	void setEnvelope(String body) {
		try {
			setContent((ENVELOPE_BEGIN + body + ENVELOPE_END).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}
}
