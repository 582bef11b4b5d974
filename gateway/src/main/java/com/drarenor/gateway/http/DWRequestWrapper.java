/*
 * Lets the request body be read more than once. The first getBody() call drains the container's
 * stream into memory; after that, getInputStream() and getReader() serve those bytes instead.
 * Before that call, both pass straight through to the wrapped request.
 */
package com.drarenor.gateway.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the request body only when getBody() is first called, and from then on replays it to
 * whoever reads the stream. Until then the stream is the request's own, so multipart parts still
 * parse.
 */
public class DWRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Stays null until getBody() runs, and every override checks it to choose between passing
	 * through and replaying.
	 */
	private byte[] body;

	public DWRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public byte[] getBody() throws IOException {
		if (body == null) {
			// Reads whatever the request stream still holds, so the body should be taken before
			// anyone else reads the stream.
			body = IOUtils.toByteArray(super.getInputStream());
		}
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null) {
			return super.getInputStream();
		}
		// Each call builds a new stream over the same array, so every reader starts again at byte
		// 0.
		ByteArrayInputStream input = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return input.read();
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				return input.read(buffer, offset, length);
			}

			@Override
			public boolean isFinished() {
				// Finished once every buffered byte has been read; an empty body counts as
				// finished at once.
				return input.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Bytes already in memory need no non-blocking notification, so asynchronous
				// reading is refused here.
				throw new UnsupportedOperationException("the body has already been read");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (body == null) {
			return super.getReader();
		}
		// The replayed reader decodes with the request's declared encoding and falls back to UTF-8
		// when none is declared.
		String encoding = getCharacterEncoding();
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		return new BufferedReader(new InputStreamReader(getInputStream(), charset));
	}
}
