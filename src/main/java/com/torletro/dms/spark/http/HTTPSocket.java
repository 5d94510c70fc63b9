package com.torletro.dms.spark.http;

import java.net.Socket;

/**
 * The connection a request came in on; responses are written to it.
 */
public class HTTPSocket {
	private Socket mSocket;

	HTTPSocket(Socket socket) {
		mSocket = socket;
	}

	public Socket getSocket() {
		return mSocket;
	}

	public boolean isOpened() {
		return mSocket != null && !mSocket.isClosed();
	}
}
