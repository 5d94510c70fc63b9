package com.torletro.dms.spark.upnp.xml;

import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.dms.spark.xml.Node;

import java.util.HashMap;

/**
 * A DIDL-Lite item: &lt;item id parentID restricted="1"&gt; with its upnp:class, one &lt;res&gt;
 * per resource type, and properties. Property values from the media store are escaped here,
 * once, so the item is well-formed DIDL-Lite.
 */
public class CDSItemNode extends Node {
	private HashMap<String, Node> mRes = new HashMap<String, Node>();

	public CDSItemNode(String id, String parentID) {
		super("item");
		addAttribute("id", id);
		addAttribute("parentID", parentID);
		addAttribute("restricted", "1");
	}

	public void setClass(String upnpClass) {
		Node classNode = new Node("upnp", "class");
		classNode.addValue(upnpClass);
		addNode(classNode);
	}

	public void addRes(String resType) {
		Node res = new Node("res");
		mRes.put(resType, res);
		addNode(res);
	}

	public void setContentURL(String resType, String url) {
		Node res = mRes.get(resType);
		if (res != null)
			res.addValue(escape(url));
	}

	public void setProtocolInfo(String resType, String protocolInfo) {
		Node res = mRes.get(resType);
		if (res != null)
			res.setAttribute("protocolInfo", protocolInfo);
	}

	/**
	 * With a resource type, "res@attr" becomes an attribute of that res; without one, the name
	 * is a child element (dc:title, upnp:albumArtURI, ...). A null value is left out.
	 */
	public void setProperty(String resType, String name, String value) {
		if (value == null)
			return;
		if (resType != null) {
			Node res = mRes.get(resType);
			if (res != null)
				res.setAttribute(name.substring(name.indexOf('@') + 1), escape(value));
		} else {
			Node prop = new Node(name);
			prop.addValue(escape(value));
			addNode(prop);
		}
	}

	private static String escape(String value) {
		return StringUtil.xmlFormalize(new StringBuilder(value)).toString();
	}
}
