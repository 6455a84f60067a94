// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * User name and password, sent as HTTP basic authentication with the user written as
 * "&lt;tenant&gt;/&lt;user&gt;" when a tenant is given.
 */
@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SelvavelBasicCredentials implements SelvavelCredentials {

    private String tenantId;
    private String username;
    private String password;
    private String applicationKey;
    private String requestOrigin;

    @Override
    public String getAuthenticationString() {
        String user = tenantId == null || tenantId.isEmpty() ? username : tenantId + "/" + username;
        String pair = user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethod.HEADER;
    }

    @Override
    public SelvavelCredentials copy() {
        return toBuilder().build();
    }

    @Override
    public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Leaves the password out.
     */
    @Override
    public String toString() {
        return "SelvavelBasicCredentials{tenantId=" + tenantId + ", username=" + username + "}";
    }
}
