/*
 * Fills an outgoing NOTIFY from a subscriber and a list of variables: the request goes to the
 * subscriber's delivery path, and the headers carry its SID and current sequence number. The
 * single-variable form wraps its value in a one-element list. The SEQ value is only read here, so
 * it changes only when incrementNotifyCount is called on the subscriber.
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;

import java.io.UnsupportedEncodingException;

/**
 * The event message to a subscriber: NOTIFY with a propertyset body. Values are written as given
 * (callers escape them).
 */
public class NotifyRequest extends HTTPRequest {
	public void setRequest(Subscriber sub, String varName, String value) {
		StateVariableList varList = new StateVariableList();
		// The same name is passed as both the event name and the argument name; only the event
		// name is written into the body.
		varList.add(new StateVariable(varName, varName, value));
		setRequest(sub, varList);
	}

	public void setRequest(Subscriber sub, StateVariableList varList) {
		method = "NOTIFY";
		uri = sub.getDeliveryPath();
		setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		setHeader("NT", "upnp:event");
		setHeader("NTS", "upnp:propchange");
		setHeader("SID", sub.getSID());
		// The first event after subscribing therefore carries SEQ 0.
		setHeader("SEQ", Long.toString(sub.getNotifyCount()));
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		for (int n = 0; n < varList.size(); n++) {
			StateVariable var = varList.get(n);
			String name = var.getVariableName();
			// Each variable becomes its own e:property element, named after the variable.
			sb.append("<e:property><").append(name).append('>').append(var.getValue())
				.append("</").append(name).append("></e:property>");
		}
		sb.append("</e:propertyset>");
		try {
			content = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	}
}
