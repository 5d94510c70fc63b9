/*
 * Holds the Content-Type header value for UTF-8 HTML responses.
 */
package com.torletro.dms.spark.http;

public class HTML {
	public static final String CONTENT_TYPE = "text/html; charset=\"utf-8\"";

}
