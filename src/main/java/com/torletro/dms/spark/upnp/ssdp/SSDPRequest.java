package com.torletro.dms.spark.upnp.ssdp;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * An SSDP message: a start line and "NAME: value" header lines, ended by an empty line.
 */
public class SSDPRequest {
	private String mStatusLine = "";
	private Vector<String[]> mParams = new Vector<String[]>();

	public void setStatusLine(String statusLine) {
		mStatusLine = statusLine;
	}

	String getStatusLine() {
		return mStatusLine;
	}

	/**
	 * Replaces the header's value, or adds it. A null or empty name, or a null value, is refused.
	 */
	public void setParam(String name, String value) throws SSDPException {
		if (name == null || name.length() == 0 || value == null)
			throw new SSDPException("bad SSDP header: " + name + "=" + value);
		for (String[] param : mParams) {
			if (param[0].equalsIgnoreCase(name)) {
				param[1] = value;
				return;
			}
		}
		mParams.add(new String[] {name, value});
	}

	/**
	 * The header's value (names match ignoring case), or null.
	 */
	public String getParam(String name) {
		for (String[] param : mParams) {
			if (param[0].equalsIgnoreCase(name))
				return param[1];
		}
		return null;
	}

	public String getData() {
		StringBuilder sb = new StringBuilder(mStatusLine).append("\r\n");
		for (String[] param : mParams)
			sb.append(param[0]).append(": ").append(param[1]).append("\r\n");
		return sb.append("\r\n").toString();
	}

	/**
	 * Parses a received packet.
	 */
	static SSDPRequest parse(byte[] data, int offset, int length) {
		SSDPRequest req = new SSDPRequest();
		String text;
		try {
			text = new String(data, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(data, offset, length);
		}
		String[] lines = text.split("\r?\n");
		req.mStatusLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			int idx = lines[i].indexOf(':');
			if (idx > 0)
				req.mParams.add(new String[] {lines[i].substring(0, idx).trim(), lines[i].substring(idx + 1).trim()});
		}
		return req;
	}
}
