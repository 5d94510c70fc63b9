/*
 * Holds the Content-Type header value used for HTML responses, declaring UTF-8.
 */
package com.torletro.dmr.spark.http;

public class HTML {
	public final static String CONTENT_TYPE = "text/html; charset=\"utf-8\"";
}
