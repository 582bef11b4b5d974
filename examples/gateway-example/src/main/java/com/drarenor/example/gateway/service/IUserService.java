/*
 * Publishes login, which DWAllowAnonymous lets callers reach without a token.
 */
package com.drarenor.example.gateway.service;

import com.drarenor.app.service.DWAllowAnonymous;

import java.util.Map;

public interface IUserService {

	/**
	 * POST /restful/service/demo/IUserService/login {"userId": "user01", "password": "password01"}
	 */
	@DWAllowAnonymous
	Map<String, Object> login(String userId, String password);
}
