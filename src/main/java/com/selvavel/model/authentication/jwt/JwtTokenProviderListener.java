package com.selvavel.model.authentication.jwt;

/**
 *
 * JwtTokenProviderListener receives the JWT tokens obtained by JwtTokenProvider.
 *
 */
public interface JwtTokenProviderListener {

    /**
     * Called from the MQTT message thread each time a token with the 71 prefix arrives.
     */
    void jwtTokenChange(JwtToken jwtToken);
}
