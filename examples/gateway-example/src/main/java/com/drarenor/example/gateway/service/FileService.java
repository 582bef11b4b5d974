package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService implements IFileService {

	@Override
	public Map<String, Object> upload(DWFile file, String note) throws IOException {
		Map<String, Object> result = new HashMap<>();
		try (InputStream input = file.getInputStream()) {
			result.put("size", input.readAllBytes().length);
		}
		result.put("fileName", file.getFileName());
		result.put("note", note);
		return result;
	}
}
