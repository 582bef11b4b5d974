package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWAllowAnonymous;

public interface ILogService {

	/**
	 * Where DwLogAppender posts each event: POST /restful/service/DWSys/ILogService/post
	 */
	@DWAllowAnonymous
	int post(String time, String level, String loggerName, String app, String source, Object message);
}
