package com.torletro.dms.spark.http;

/**
 * Receives every request that an HTTPServer reads. The response may be posted later, from any
 * thread: the connection stays open after this call returns.
 */
public interface HTTPRequestListener {
	public void httpRequestRecieved(HTTPRequest httpReq);
}
