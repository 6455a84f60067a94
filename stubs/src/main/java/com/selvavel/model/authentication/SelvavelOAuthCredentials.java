// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.authentication;

/**
 * Token credentials, sent as "Authorization: Bearer &lt;token&gt;". Subclasses may take the token
 * and user from elsewhere (see SelvavelMqttJwtProviderAuthentication).
 */
public class SelvavelOAuthCredentials implements SelvavelCredentials {

    private final String tenantId;
    private final String username;
    private final String token;
    private String applicationKey;
    private String requestOrigin;

    public SelvavelOAuthCredentials(String tenantId, String username, String token, String applicationKey,
            String requestOrigin) {
        this.tenantId = tenantId;
        this.username = username;
        this.token = token;
        this.applicationKey = applicationKey;
        this.requestOrigin = requestOrigin;
    }

    /**
     * Null while there is no token.
     */
    @Override
    public String getAuthenticationString() {
        return token == null ? null : "Bearer " + token;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    @Override
    public String getRequestOrigin() {
        return requestOrigin;
    }

    @Override
    public void setRequestOrigin(String requestOrigin) {
        this.requestOrigin = requestOrigin;
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethod.HEADER;
    }

    @Override
    public SelvavelCredentials copy() {
        return new SelvavelOAuthCredentials(tenantId, username, token, applicationKey, requestOrigin);
    }

    @Override
    public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
