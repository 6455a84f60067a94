/*
 * Credentials placeholder for unauthenticated use: every getter returns null, both setters ignore
 * their argument, and accept returns null without calling the visitor.
 */
package com.selvavel.opcua.client.gateway.platform.model.authentication;

import com.selvavel.model.authentication.AuthenticationMethod;
import com.selvavel.model.authentication.SelvavelCredentials;

public class SelvavelAnonymousCredentials implements SelvavelCredentials {

    @Override
    public String getAuthenticationString() {
        return null;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getTenantId() {
        return null;
    }

    @Override
    public String getApplicationKey() {
        return null;
    }

    /**
     * The argument is discarded, so getApplicationKey stays null after setting.
     */
    @Override
    public void setApplicationKey(String applicationKey) {
    }

    @Override
    public String getRequestOrigin() {
        return null;
    }

    @Override
    public void setRequestOrigin(String requestOrigin) {
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return null;
    }

    @Override
    public SelvavelCredentials copy() {
        // Returns a fresh instance; the object holds no state, so there is nothing to copy.
        return new SelvavelAnonymousCredentials();
    }

    @Override
    public <T> T accept(SelvavelCredentialsVisitor<T> visitor) {
        // The visitor is never called; callers get null whatever T is.
        return null;
    }
}
