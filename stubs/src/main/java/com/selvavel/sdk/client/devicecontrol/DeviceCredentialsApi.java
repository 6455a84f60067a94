// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.rest.representation.devicebootstrap.DeviceCredentialsRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;

import jakarta.ws.rs.core.MediaType;

/**
 * Device bootstrap: a device asks, with the bootstrap user, for the credentials the platform
 * issues once its registration request was accepted.
 */
public class DeviceCredentialsApi {

    private static final String DEVICE_CREDENTIALS = "/devicecontrol/deviceCredentials";

    private final RestConnector rest;

    public DeviceCredentialsApi(RestConnector rest) {
        this.rest = rest;
    }

    /**
     * One request for the device's credentials. Raises SDKException with status 404 while there
     * is no accepted request for the id.
     */
    public DeviceCredentialsRepresentation pollCredentials(String id) throws SDKException {
        DeviceCredentialsRepresentation request = new DeviceCredentialsRepresentation();
        request.setId(id);
        return rest.post(DEVICE_CREDENTIALS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, request,
                DeviceCredentialsRepresentation.class);
    }
}
