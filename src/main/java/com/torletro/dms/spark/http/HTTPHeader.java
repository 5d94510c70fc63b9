package com.torletro.dms.spark.http;

/**
 * One header line of an HTTP request or response.
 */
public class HTTPHeader {
	String name;
	String value;

	HTTPHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
