package com.drarenor.app.service;

import java.io.InputStream;

/**
 * A file uploaded with a multipart request: its submitted name and its unread content.
 */
public class DWFile {

	private String fileName;
	private InputStream inputStream;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
