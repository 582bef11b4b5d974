/*
 * upload reads a part's whole stream to report its byte count together with its file name and the
 * text note, while uploadAll answers only the names of the given parts.
 */
package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FileService implements IFileService {

	@Override
	public Map<String, Object> upload(DWFile file, String note) throws IOException {
		Map<String, Object> result = new HashMap<>();
		// try-with-resources closes the stream even when readAllBytes throws; a part holding
		// "hello" yields size 5.
		try (InputStream input = file.getInputStream()) {
			result.put("size", input.readAllBytes().length);
		}
		result.put("fileName", file.getFileName());
		result.put("note", note);
		return result;
	}

	@Override
	public List<String> uploadAll(List<DWFile> files) {
		return files.stream().map(DWFile::getFileName).collect(Collectors.toList());
	}
}
