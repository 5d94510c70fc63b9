/*
 * Holds the status, headers and body source of an outgoing response, and through read parses one
 * that arrives from a peer. The content-type and DLNA setters go through setHeader, which
 * overwrites a header of the same name ignoring case, while addHeader always appends.
 * getBodyLength and openBody together give the writer the size and the bytes to send, and read
 * fills statusCode, headers and content from a stream.
 */
package com.torletro.dms.spark.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An HTTP response. The body is the content bytes, an input stream, or the file named by
 * setReindexFilePath; HTTPRequest.post writes it, whole or the part a Range header asks for.
 */
public class HTTPResponse {
	/**
	 * Defaults to 200, so a response whose status is never set counts as successful.
	 */
	int statusCode = 200;
	Vector<HTTPHeader> headers = new Vector<HTTPHeader>();
	byte[] content = new byte[0];
	/**
	 * -1 means no explicit length was set, so getBodyLength falls back to the size of the content
	 * array.
	 */
	long contentLength = -1;
	InputStream contentInputStream = null;
	String reindexFilePath = null;

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public void setContent(byte[] data) {
		content = data;
	}

	public void addHeader(String name, String value) {
		headers.add(new HTTPHeader(name, value));
	}

	public boolean isSuccessful() {
		return statusCode >= 200 && statusCode < 300;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContentLength(long length) {
		contentLength = length;
	}

	public void setContentInputStream(InputStream is) {
		contentInputStream = is;
	}

	public void setContentFeatures(String features) {
		setHeader("contentFeatures.dlna.org", features);
	}

	public void setTransferMode(String mode) {
		setHeader("transferMode.dlna.org", mode);
	}

	/**
	 * The body is read from the MP4 file at this path, as it is: the MP4ReindexAPI members known
	 * here (Init, GetFileSize, Release) hand out no re-indexed bytes.
	 */
	public void setReindexFilePath(String path) {
		reindexFilePath = path;
	}

	/**
	 * Overwrites the first header whose name matches ignoring case, so setting "content-type"
	 * after "Content-Type" changes the existing value; a new header is appended only when none
	 * matches.
	 */
	void setHeader(String name, String value) {
		for (HTTPHeader h : headers) {
			if (h.name.equalsIgnoreCase(name)) {
				h.value = value;
				return;
			}
		}
		addHeader(name, value);
	}

	long getBodyLength() {
		return contentLength >= 0 ? contentLength : content.length;
	}

	/**
	 * The file path takes precedence over the stream, and the stream over the byte array; the file
	 * and array cases open a new stream on each call, but a set stream is returned as the same
	 * object every time.
	 */
	InputStream openBody() throws IOException {
		if (reindexFilePath != null)
			return new FileInputStream(reindexFilePath);
		if (contentInputStream != null)
			return contentInputStream;
		return new ByteArrayInputStream(content);
	}

	/**
	 * Reason phrase for the status line; any code not listed gets an empty phrase.
	 */
	static String statusText(int code) {
		switch (code) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		case 406: return "Not Acceptable";
		case 412: return "Precondition Failed";
		case 416: return "Requested Range Not Satisfiable";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		default: return "";
		}
	}

	/**
	 * Reads a response (status line, headers, body) from a peer.
	 */
	void read(InputStream in) throws IOException {
		String statusLine = HTTPRequest.readLine(in);
		if (statusLine == null)
			throw new IOException("no response");
		String[] parts = statusLine.split(" ");
		// The code is the second space-separated field, so "HTTP/1.1 404 Not Found" gives 404; a
		// line with no space gives 0, and a non-numeric field throws NumberFormatException.
		statusCode = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
		String line;
		// Headers end at the first empty line or at end of stream; a line with no colon, or one
		// that starts with a colon, is dropped.
		while ((line = HTTPRequest.readLine(in)) != null && line.length() > 0) {
			int idx = line.indexOf(':');
			if (idx > 0)
				addHeader(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
		}
		long length = -1;
		for (HTTPHeader h : headers) {
			// If Content-Length appears more than once, the last one wins.
			if (h.name.equalsIgnoreCase("Content-Length"))
				length = Long.parseLong(h.value);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Without Content-Length, left stays -1 and the loop reads until end of stream; otherwise
		// it stops after exactly that many bytes or at an earlier end of stream. Each read is
		// capped at the remaining count, so bytes after the body stay in the stream.
		long left = length;
		while (left != 0) {
			int n = in.read(buf, 0, (int) (left < 0 ? buf.length : Math.min(buf.length, left)));
			if (n < 0)
				break;
			body.write(buf, 0, n);
			if (left > 0)
				left -= n;
		}
		content = body.toByteArray();
	}
}
