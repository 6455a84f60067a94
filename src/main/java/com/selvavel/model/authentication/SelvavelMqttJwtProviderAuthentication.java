/*
 * Holds the latest JWT token handed to it as a JwtTokenProviderListener, together with an
 * application key and request origin, and presents them as header-based credentials. Each
 * jwtTokenChange replaces the token. getAuthenticationString, getUsername and getTenantId read
 * that token directly, so callers need isJwtTokenAvailable to be true before calling them.
 */
package com.selvavel.model.authentication;

import com.selvavel.model.authentication.jwt.JwtToken;
import com.selvavel.model.authentication.jwt.JwtTokenProviderListener;

import java.util.Objects;

/**
 * JwtTokenProviderListener is mainly used for setting the JWT token in mqtt
 * clients used by the java sdk.
 */

public class SelvavelMqttJwtProviderAuthentication extends SelvavelOAuthCredentials
		implements SelvavelCredentials, JwtTokenProviderListener {

	/**
	 * Volatile so a token written by jwtTokenChange on one thread is seen by getters on another;
	 * it stays null until the first token arrives.
	 */
	private volatile JwtToken currentJwtToken;

	private String applicationKey;

	private String requestOrigin;

	/**
	 * Initializes SelvavelMqttJwtProviderAuthentication with null as
	 * SelvavelOAuthCredentials params.
	 */
	public SelvavelMqttJwtProviderAuthentication() {
		// The parent's OAuth fields are all passed as null; the credential string comes from the
		// JWT instead.
		super(null, null, null, null, null);
	}

	public SelvavelMqttJwtProviderAuthentication(JwtToken currentJwtToken, String applicationKey, String requestOrigin) {
		this();
		this.currentJwtToken = currentJwtToken;
		this.applicationKey = applicationKey;
		this.requestOrigin = requestOrigin;
	}

	@Override
	public void jwtTokenChange(JwtToken jwtToken) {
		currentJwtToken = jwtToken;
	}

	public boolean isJwtTokenAvailable() {
		return Objects.nonNull(currentJwtToken);
	}

	public String getAuthenticationString() {
		// With a token whose text is abc this yields "Bearer abc"; it throws NullPointerException
		// while no token is set.
		return "Bearer " + currentJwtToken.getJwtToken();
	}

	public String getUsername() {
		return currentJwtToken.getUsername();
	}

	public String getTenantId() {
		return currentJwtToken.getTenant();
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getRequestOrigin() {
		return requestOrigin;
	}

	public void setRequestOrigin(String requestOrigin) {
		this.requestOrigin = requestOrigin;
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return AuthenticationMethod.HEADER;
	}

	@Override
	public SelvavelCredentials copy() {
		// The copy points at the same JwtToken object, and a later jwtTokenChange on either
		// instance leaves the other unchanged.
		return new SelvavelMqttJwtProviderAuthentication(currentJwtToken, applicationKey, requestOrigin);
	}

	@Override
	public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
		return visitor.visit(this);
	}
}
