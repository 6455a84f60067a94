// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.authentication.jwt;

import com.selvavel.model.JSONBase;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Map;

/**
 * A JSON web token as received from the platform, with the claims the gateway reads: sub (user
 * name), ten (tenant), and the times iat, nbf and exp in epoch seconds. The signature is not
 * checked; the platform does that.
 */
public class JwtToken {

    private final String jwtToken;
    private final Map<String, Object> claims;

    /**
     * Throws IllegalArgumentException when the text is not header.payload.signature with a JSON
     * payload.
     */
    @SuppressWarnings("unchecked")
    public JwtToken(String jwtToken) {
        this.jwtToken = jwtToken.trim();
        String[] parts = this.jwtToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JWT: " + jwtToken);
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Object parsed = JSONBase.getJSONParser().parse(payload);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("JWT payload is not a JSON object");
        }
        this.claims = (Map<String, Object>) parsed;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public String getUsername() {
        return (String) claims.get("sub");
    }

    public String getTenant() {
        return (String) claims.get("ten");
    }

    /**
     * Expiration time in epoch seconds, 0 when the token has none.
     */
    public long getExpirationTime() {
        return seconds("exp");
    }

    public ZonedDateTime getExpirationTimeDateTime() {
        return dateTime("exp");
    }

    public ZonedDateTime getIssuedAtDateTime() {
        return dateTime("iat");
    }

    public ZonedDateTime getNotBeforeDateTime() {
        return dateTime("nbf");
    }

    private long seconds(String claim) {
        Object value = claims.get(claim);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private ZonedDateTime dateTime(String claim) {
        return claims.containsKey(claim) ? ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds(claim)), ZoneOffset.UTC) : null;
    }

    @Override
    public String toString() {
        return "JwtToken{sub=" + getUsername() + ", ten=" + getTenant() + ", exp=" + getExpirationTime() + "}";
    }
}
