/*
 * Wraps an InputStream and passes reads, skip, mark, reset and close straight to it. It reports a
 * fixed length, supplied by the caller, in place of the wrapped stream's own available().
 */
package com.nd.smartcan.datatransfer.assist;

import java.io.IOException;
import java.io.InputStream;

/**
 * 带有content length 的 输入流包装
 *
 *
 */
public class ContentLengthInputStream extends InputStream {

	private final InputStream	stream;
	private final long			length;

	public ContentLengthInputStream(InputStream in, long length) {
		super();
		this.stream = in;
		this.length = length;
	}

	public int read() throws IOException {
		return stream.read();
	}

	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		return stream.skip(n);
	}

	public int available() {
		// The value stays the same as bytes are read. The int cast truncates lengths above
		// Integer.MAX_VALUE, and availableLong() returns the full value.
		return (int) length;
	}
	public long availableLong() {
		return length;
	}
	public void close() throws IOException {
		stream.close();
	}

	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	public void reset() throws IOException {
		stream.reset();
	}

	public boolean markSupported() {
		return stream.markSupported();
	}

}
