/*
 * Binds a listening socket with open; start then runs run on a new accept thread, which starts one
 * thread per accepted socket to execute serve. serve parses requests from its socket one after
 * another and passes each to every listener in registration order. mAcceptThread and mClients are
 * shared by these threads and by close: clearing mAcceptThread ends the accept loop, and close
 * shuts the listening socket and every client socket still tracked.
 */
package com.torletro.dms.spark.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A small HTTP server: one thread accepts, one thread per connection reads its requests and hands
 * each to the listeners. A connection ends when the client closes it, when a read times out, when
 * a response closes it, or on close().
 */
public class HTTPServer implements Runnable {
	private ServerSocket mServerSocket = null;
	private Thread mAcceptThread = null;
	private final Vector<HTTPRequestListener> mListeners = new Vector<HTTPRequestListener>();
	private final Vector<Socket> mClients = new Vector<Socket>();

	public boolean open(String addr, int port) {
		try {
			mServerSocket = new ServerSocket();
			// Set before bind so that the port can be bound again soon after an earlier socket on
			// it was closed.
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(new InetSocketAddress(addr, port));
			return true;
		} catch (IOException e) {
			// Leaves the server unopened, so a later start returns false.
			mServerSocket = null;
			return false;
		}
	}

	public void addRequestListener(HTTPRequestListener listener) {
		// Adding the same listener twice has no effect, so it is never called twice for one
		// request.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public boolean start() {
		if (mServerSocket == null)
			return false;
		mAcceptThread = new Thread(this, "HTTPServer " + getBindAddress() + ":" + getBindPort());
		mAcceptThread.start();
		return true;
	}

	public boolean close() {
		// Clearing mAcceptThread makes the loop's thread check fail, and closing the socket below
		// makes a blocked accept throw, so the loop ends either way.
		Thread accept = mAcceptThread;
		mAcceptThread = null;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
			}
			mServerSocket = null;
		}
		// The port is released only once the accept thread has left accept().
		if (accept != null && accept != Thread.currentThread()) {
			try {
				accept.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Closing the sockets of connections still being served makes their blocked reads fail,
		// which ends each serve thread.
		synchronized (mClients) {
			for (Socket s : mClients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			mClients.clear();
		}
		return true;
	}

	public boolean isOpened() {
		return mServerSocket != null && !mServerSocket.isClosed();
	}

	public String getBindAddress() {
		if (mServerSocket == null)
			return "";
		return mServerSocket.getInetAddress().getHostAddress();
	}

	public int getBindPort() {
		if (mServerSocket == null)
			return 0;
		return mServerSocket.getLocalPort();
	}

	@Override
	public void run() {
		ServerSocket server = mServerSocket;
		// Comparing with mAcceptThread lets close, or a later start that replaces the thread, stop
		// this loop after its current accept.
		while (server != null && Thread.currentThread() == mAcceptThread) {
			final Socket client;
			try {
				client = server.accept();
			} catch (IOException e) {
				break;
			}
			// Added before the connection thread starts, so close can reach this socket even
			// before serve has begun.
			mClients.add(client);
			new Thread("HTTPServer connection " + client.getRemoteSocketAddress()) {
				public void run() {
					serve(client);
				}
			}.start();
		}
	}

	private void serve(Socket client) {
		HTTPSocket sock = new HTTPSocket(client);
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			HTTPRequest req;
			// When HTTPRequest.read returns null the loop ends, and the finally block closes the
			// socket and drops it from mClients.
			while ((req = HTTPRequest.read(in, sock)) != null) {
				for (int i = 0; i < mListeners.size(); i++)
					mListeners.get(i).httpRequestRecieved(req);
			}
		} catch (IOException e) {
		} catch (RuntimeException e) {
			// An IOException ends the connection silently; a runtime exception from a listener or
			// the parser is printed and also ends it.
			e.printStackTrace();
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
			mClients.remove(client);
		}
	}
}
