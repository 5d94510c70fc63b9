/*
 * Models an HTTP request for both server replies and outgoing calls. On the server side, read
 * parses the request line, headers and a Content-Length body from a connection's stream.
 * post(HTTPResponse) then writes the reply on that same socket, handling byte ranges, HEAD and
 * keep-alive. For outgoing calls, post(host, port) opens its own socket, sends the request with
 * Connection: close and reads the answer into an HTTPResponse. Header lookups ignore case.
 */
package com.torletro.dms.spark.http;

import com.torletro.dms.spark.upnp.UPnP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An HTTP request: one read by HTTPServer from a client (answered with post(HTTPResponse)), or
 * one this side sends to a peer with post(host, port).
 */
public class HTTPRequest {
	/**
	 * Milliseconds, applied both to connecting and to each read of an outgoing request.
	 */
	private static final int CLIENT_TIMEOUT = 10000;

	protected String method = "";
	protected String uri = "";
	protected String version = "HTTP/1.1";
	protected Vector<HTTPHeader> headers = new Vector<HTTPHeader>();
	protected byte[] content = new byte[0];
	private HTTPSocket httpSocket = null;

	public HTTPRequest() {
	}

	/**
	 * A view of the same request (same headers, body and connection) under a subclass.
	 */
	protected HTTPRequest(HTTPRequest req) {
		method = req.method;
		uri = req.uri;
		version = req.version;
		// The header list and body array are shared, so a header set through either view shows in
		// both.
		headers = req.headers;
		content = req.content;
		httpSocket = req.httpSocket;
	}

	/**
	 * Reads the next request of a connection; null at the end of the stream.
	 */
	static HTTPRequest read(InputStream in, HTTPSocket sock) throws IOException {
		String requestLine = readLine(in);
		// Blank lines before the request line are skipped, and only end of stream gives null.
		while (requestLine != null && requestLine.length() == 0)
			requestLine = readLine(in);
		if (requestLine == null)
			return null;
		HTTPRequest req = new HTTPRequest();
		req.httpSocket = sock;
		String[] parts = requestLine.split(" ");
		req.method = parts[0];
		req.uri = parts.length > 1 ? parts[1] : "";
		// A request line without a version, such as "GET /", is treated as HTTP/1.0, which turns
		// keep-alive off unless the client asks for it.
		req.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int idx = line.indexOf(':');
			// Lines without a colon, or starting with one, are dropped.
			if (idx > 0)
				req.headers.add(new HTTPHeader(line.substring(0, idx).trim(), line.substring(idx + 1).trim()));
		}
		String length = req.getHeaderValue("Content-Length");
		if (length.length() > 0) {
			int size = Integer.parseInt(length);
			if (size < 0)
				throw new IOException("bad Content-Length");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[64 * 1024];
			int left = size;
			while (left > 0) {
				// Reads no more than the bytes still owed, so a following request on the same
				// connection stays in the stream.
				int n = in.read(buf, 0, Math.min(buf.length, left));
				if (n < 0)
					throw new IOException("body cut short");
				body.write(buf, 0, n);
				left -= n;
			}
			req.content = body.toByteArray();
		}
		return req;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time so nothing past the newline is consumed. ISO-8859-1 then maps
		// each byte to one char.
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		// A last line without a newline is still returned; null comes only when the stream ends
		// before any byte.
		if (c == -1 && line.size() == 0)
			return null;
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	public String getURI() {
		return uri;
	}

	public boolean hasHeader(String name) {
		return getHeader(name) != null;
	}

	public HTTPHeader getHeader(String name) {
		for (HTTPHeader h : headers) {
			if (h.name.equalsIgnoreCase(name))
				return h;
		}
		return null;
	}

	/**
	 * "" when the header is absent.
	 */
	public String getHeaderValue(String name) {
		HTTPHeader h = getHeader(name);
		return h == null ? "" : h.value;
	}

	public void setHeader(String name, String value) {
		HTTPHeader h = getHeader(name);
		if (h != null)
			h.value = value;
		else
			headers.add(new HTTPHeader(name, value));
	}

	public boolean isGetRequest() {
		return method.equalsIgnoreCase("GET");
	}

	public boolean isHeadRequest() {
		return method.equalsIgnoreCase("HEAD");
	}

	public boolean isPostRequest() {
		return method.equalsIgnoreCase("POST");
	}

	public boolean isSubscribeRequest() {
		return method.equalsIgnoreCase("SUBSCRIBE");
	}

	public boolean isUnsubscribeRequest() {
		return method.equalsIgnoreCase("UNSUBSCRIBE");
	}

	public boolean isSOAPAction() {
		return hasHeader("SOAPACTION");
	}

	/**
	 * The value of a query parameter of the URI; "" when absent.
	 */
	public String getParameterValue(String name) {
		int idx = uri.indexOf('?');
		if (idx == -1)
			return "";
		for (String param : uri.substring(idx + 1).split("&")) {
			int eq = param.indexOf('=');
			String key = eq == -1 ? param : param.substring(0, eq);
			if (key.equals(name)) {
				try {
					// Only the first matching key counts. "?a" gives "" for a, and "?a=x%20y"
					// gives "x y".
					return eq == -1 ? "" : URLDecoder.decode(param.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return param.substring(eq + 1);
				}
			}
		}
		return "";
	}

	public HTTPSocket getSocket() {
		return httpSocket;
	}

	public String getRemoteAddress() {
		if (httpSocket == null)
			return "";
		return httpSocket.getSocket().getInetAddress().getHostAddress();
	}

	public int getRemotePort() {
		if (httpSocket == null)
			return 0;
		return httpSocket.getSocket().getPort();
	}

	public String getContentFeatures() {
		return getHeaderValue("getcontentFeatures.dlna.org");
	}

	public String getTransferMode() {
		return getHeaderValue("transferMode.dlna.org");
	}

	private boolean isKeepAlive() {
		String connection = getHeaderValue("Connection");
		if (connection.equalsIgnoreCase("close"))
			return false;
		// HTTP/1.1 keeps the connection unless Connection: close is sent. HTTP/1.0 keeps it only
		// with Connection: keep-alive.
		return !version.equalsIgnoreCase("HTTP/1.0") || connection.equalsIgnoreCase("keep-alive");
	}

	/**
	 * Writes the response on the request's connection. A "Range: bytes=" header on a 200 response
	 * gets 206 with that part of the body, or 416 when it starts past the end; HEAD gets the
	 * headers only. The connection is closed afterwards unless the client keeps it alive.
	 */
	public boolean post(HTTPResponse res) {
		HTTPSocket sock = httpSocket;
		if (sock == null || !sock.isOpened())
			return false;
		InputStream body = null;
		// Locking the socket keeps two replies on one connection from interleaving.
		synchronized (sock) {
			try {
				long total = res.getBodyLength();
				long start = 0;
				long length = total;
				int status = res.statusCode;
				String contentRange = null;
				String range = getHeaderValue("Range").trim();
				if (status == 200 && range.startsWith("bytes=")) {
					// Only the first range of a list is served. With a total of 1000, "bytes=100-"
					// gives 100-999 and "bytes=-200" gives 800-999, while "bytes=900-1500" is cut
					// to 900-999.
					String[] se = range.substring(6).split(",")[0].split("-", -1);
					long end = total - 1;
					if (se[0].trim().length() == 0) {
						// A suffix longer than the body starts at 0, so "bytes=-5000" on 1000
						// bytes sends all of them.
						start = Math.max(0, total - Long.parseLong(se[1].trim()));
					} else {
						start = Long.parseLong(se[0].trim());
						if (se.length > 1 && se[1].trim().length() > 0)
							end = Math.min(end, Long.parseLong(se[1].trim()));
					}
					if (start >= total || end < start) {
						status = 416;
						contentRange = "bytes */" + total;
						length = 0;
					} else {
						status = 206;
						contentRange = "bytes " + start + "-" + end + "/" + total;
						length = end - start + 1;
					}
				}
				boolean keepAlive = isKeepAlive();

				StringBuilder head = new StringBuilder();
				head.append("HTTP/1.1 ").append(status).append(' ').append(HTTPResponse.statusText(status)).append("\r\n");
				for (HTTPHeader h : res.headers)
					head.append(h.name).append(": ").append(h.value).append("\r\n");
				// This is the length actually sent: 200 for a 206 reply covering 800-999.
				head.append("Content-Length: ").append(length).append("\r\n");
				if (contentRange != null)
					head.append("Content-Range: ").append(contentRange).append("\r\n");
				head.append("Server: ").append(UPnP.getServerName()).append("\r\n");
				head.append("Date: ").append(httpDate()).append("\r\n");
				if (!keepAlive)
					head.append("Connection: close\r\n");
				head.append("\r\n");

				OutputStream out = sock.getSocket().getOutputStream();
				out.write(head.toString().getBytes("UTF-8"));
				// HEAD gets the same headers and Content-Length a GET would, but no body.
				if (!isHeadRequest() && length > 0) {
					body = res.openBody();
					long skip = start;
					// skip may move less than asked, so it loops, and a return of 0 or less is
					// taken as failure rather than looping forever.
					while (skip > 0) {
						long n = body.skip(skip);
						if (n <= 0)
							throw new IOException("cannot skip to " + start);
						skip -= n;
					}
					byte[] buf = new byte[64 * 1024];
					long left = length;
					while (left > 0) {
						int n = body.read(buf, 0, (int) Math.min(buf.length, left));
						// A body shorter than announced ends the loop early.
						if (n < 0)
							break;
						out.write(buf, 0, n);
						left -= n;
					}
				}
				out.flush();
				if (!keepAlive)
					sock.getSocket().close();
				return true;
			} catch (IOException e) {
				return false;
			} catch (NumberFormatException e) {
				return false;
			} finally {
				// Closes the stream opened for the body, or else the response's content stream, so
				// a HEAD or 416 reply still releases it.
				InputStream used = body != null ? body : res.contentInputStream;
				if (used != null) {
					try {
						used.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static String httpDate() {
		// A fresh formatter is made per call, since SimpleDateFormat instances are not
		// thread-safe. The US locale keeps day and month names in English.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date());
	}

	private void postError(int code, String contentType, String text) {
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(code);
		// Without a content type the error goes out with an empty body.
		if (contentType != null) {
			res.setContentType(contentType);
			try {
				res.setContent(text.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		post(res);
	}

	public void returnBadRequest() {
		postError(400, null, null);
	}

	public void returnFileNotFound() {
		postError(404, null, null);
	}

	public void returnNotAcceptableError() {
		postError(406, null, null);
	}

	public void returnInternalServerError(String message) {
		postError(500, HTML.CONTENT_TYPE, "<html><body><h1>500 Internal Server Error</h1><p>" + message + "</p></body></html>");
	}

	/**
	 * Sends this request to a peer and returns its response; a response that is not successful
	 * (status 0) when the peer cannot be reached.
	 */
	public HTTPResponse post(String host, int port) {
		HTTPResponse res = new HTTPResponse();
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(host, port), CLIENT_TIMEOUT);
			sock.setSoTimeout(CLIENT_TIMEOUT);
			// setHeader replaces earlier values, so a request posted twice carries the current
			// host and length.
			setHeader("HOST", host + ":" + port);
			setHeader("Content-Length", Integer.toString(content.length));
			setHeader("Connection", "close");
			StringBuilder head = new StringBuilder();
			head.append(method).append(' ').append(uri).append(' ').append(version).append("\r\n");
			for (HTTPHeader h : headers)
				head.append(h.name).append(": ").append(h.value).append("\r\n");
			head.append("\r\n");
			OutputStream out = sock.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));
			out.write(content);
			out.flush();
			res.read(sock.getInputStream());
		} catch (IOException e) {
			// Status 0 marks a failed call, such as a refused or timed-out connection or a reply
			// that raised one of these exceptions.
			res.setStatusCode(0);
		} catch (NumberFormatException e) {
			res.setStatusCode(0);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
		return res;
	}
}
