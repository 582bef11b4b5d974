/*
 * Records everything a response writes while still sending it to the client. Bytes written to
 * getOutputStream() go both to the real stream and to an in-memory copy. getWriter() encodes its
 * characters into that same stream, so text and binary writes end up in one copy, and getContent()
 * reads it afterwards.
 */
package com.drarenor.gateway.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Passes what is written on to the response, so it reaches the client, and keeps a copy of it
 * that getContent() returns.
 */
public class DWResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Holds every byte of the response body in memory for as long as the wrapper lives.
	 */
	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public DWResponseWrapper(ServletResponse response) {
		super((HttpServletResponse) response);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// The tee stream is built on first use and cached, so later calls and the writer all share
		// one stream and one copy.
		if (outputStream == null) {
			ServletOutputStream original = super.getOutputStream();
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					// The client gets each byte first; if that write throws, the byte never
					// reaches the copy.
					original.write(b);
					copy.write(b);
				}

				@Override
				public void write(byte[] bytes, int offset, int length) throws IOException {
					original.write(bytes, offset, length);
					copy.write(bytes, offset, length);
				}

				@Override
				public void flush() throws IOException {
					// Only the real stream is flushed, since the in-memory copy has no buffer to
					// empty.
					original.flush();
				}

				@Override
				public boolean isReady() {
					return original.isReady();
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					original.setWriteListener(writeListener);
				}
			};
		}
		return outputStream;
	}

	/**
	 * Encodes each write at once into the output stream, so nothing waits in a buffer.
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new Writer() {
				@Override
				public void write(char[] chars, int offset, int length) throws IOException {
					// Encoding with the response's character encoding means the copy holds the
					// exact bytes sent; under UTF-8, "é" becomes two bytes in both places.
					getOutputStream().write(new String(chars, offset, length).getBytes(getCharacterEncoding()));
				}

				@Override
				public void flush() throws IOException {
					getOutputStream().flush();
				}

				@Override
				public void close() throws IOException {
					// Closing the writer calls close on the shared tee stream rather than on any
					// separate stream of its own.
					getOutputStream().close();
				}
			});
		}
		return writer;
	}

	public byte[] getContent() {
		// Each call returns a new array with everything written so far, so later writes never
		// change an array already returned.
		return copy.toByteArray();
	}
}
