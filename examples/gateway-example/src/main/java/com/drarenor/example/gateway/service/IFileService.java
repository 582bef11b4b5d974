package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWFile;

import java.io.IOException;
import java.util.Map;

public interface IFileService {

	/**
	 * Multipart: POST /restful/service/demo/IFileService/upload with a file part "file" and a
	 * text part "note".
	 */
	Map<String, Object> upload(DWFile file, String note) throws IOException;
}
