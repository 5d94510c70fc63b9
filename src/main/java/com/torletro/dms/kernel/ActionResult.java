package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.ArgumentList;

/**
 * What an action method returns: 200 with its output arguments, or a fault code and description.
 */
public class ActionResult {
	public int statusCode = 200;
	public String description = "";
	public ArgumentList responseArgs = new ArgumentList();
}
