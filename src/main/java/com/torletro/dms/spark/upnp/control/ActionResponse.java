package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;

/**
 * The reply to an action: &lt;u:NameResponse xmlns:u="serviceType"&gt; with one element per output
 * argument. Values are written as given (callers escape them).
 */
public class ActionResponse extends ControlResponse {
	public void setResponse(String actionName, String serviceType, ArgumentList argList) {
		setStatusCode(200);
		StringBuilder sb = new StringBuilder();
		sb.append("<u:").append(actionName).append("Response xmlns:u=\"").append(serviceType).append("\">");
		for (int n = 0; n < argList.size(); n++) {
			Argument arg = argList.getArgument(n);
			sb.append('<').append(arg.getName()).append('>').append(arg.getValue())
				.append("</").append(arg.getName()).append('>');
		}
		sb.append("</u:").append(actionName).append("Response>");
		setEnvelope(sb.toString());
	}
}
