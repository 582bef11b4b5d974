package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IFileService {

	/**
	 * Multipart: POST /restful/service/demo/IFileService/upload with a file part "file" and a
	 * text part "note".
	 */
	Map<String, Object> upload(DWFile file, String note) throws IOException;

	/**
	 * Multipart: POST /restful/service/demo/IFileService/uploadAll with one or more file parts
	 * "files"; answers their names.
	 */
	List<String> uploadAll(List<DWFile> files);
}
