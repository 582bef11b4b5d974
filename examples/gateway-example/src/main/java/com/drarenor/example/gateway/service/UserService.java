/*
 * Checks a user id and password against a fixed map holding one account. On success it answers a
 * map whose "token" entry the constructor's TokenService signs over a profile of the fixed tenant
 * and that user id.
 */
package com.drarenor.example.gateway.service;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.gateway.token.JwtTokenBean;
import com.drarenor.gateway.token.TokenService;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in the example's one user and hands out a gateway token for it.
 */
public class UserService implements IUserService {

	private static final String TENANT_ID = "tenant01";
	private static final Map<String, String> PASSWORDS = Map.of("user01", "password01");

	private final TokenService tokenService;

	public UserService(TokenService tokenService) {
		this.tokenService = tokenService;
	}

	@Override
	public Map<String, Object> login(String userId, String password) {
		// A null password fails at once, and an unknown userId makes the lookup null so equals
		// fails; both throw the same DWException.
		if (password == null || !password.equals(PASSWORDS.get(userId))) {
			throw new DWException("wrong user or password");
		}
		Map<String, Object> profile = new HashMap<>();
		profile.put("tenantId", TENANT_ID);
		profile.put("userId", userId);
		Map<String, Object> result = new HashMap<>();
		result.put("token", tokenService.generateToken(new JwtTokenBean<>(profile, userId)));
		return result;
	}
}
