// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.authentication;

/**
 * Credentials of a platform connection. The SDK sends {@link #getAuthenticationString()} as the
 * Authorization header of every request, or no header when it is null.
 */
public interface SelvavelCredentials {

    /**
     * The full Authorization header value, e.g. "Basic dDEvdTpw" or "Bearer eyJ...", or null.
     */
    String getAuthenticationString();

    String getUsername();

    String getTenantId();

    String getApplicationKey();

    void setApplicationKey(String applicationKey);

    String getRequestOrigin();

    void setRequestOrigin(String requestOrigin);

    AuthenticationMethod getAuthenticationMethod();

    SelvavelCredentials copy();

    <T> T accept(SelvavelCredentialsVisitor<T> visitor);

    /**
     * Visitor over the kinds of credentials.
     */
    interface SelvavelCredentialsVisitor<T> {

        T visit(SelvavelBasicCredentials credentials);

        T visit(SelvavelOAuthCredentials credentials);
    }
}
