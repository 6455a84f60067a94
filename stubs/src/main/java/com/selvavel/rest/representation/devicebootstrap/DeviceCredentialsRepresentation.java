// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.devicebootstrap;

import com.selvavel.rest.representation.BaseResourceRepresentation;

import org.svenson.JSONProperty;

/**
 * Credentials the platform issues to a device whose registration was accepted:
 * {"id", "tenantId", "username", "password"}. Also the body of the poll, with only the id.
 */
public class DeviceCredentialsRepresentation extends BaseResourceRepresentation {

    private String id;
    private String tenantId;
    private String username;
    private String password;

    @JSONProperty(ignoreIfNull = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
