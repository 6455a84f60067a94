package com.selvavel.opcua.client.gateway.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Standalone: credentials polled with the bootstrap user once the request is accepted,
 * kept locally, and the gateway device created with its external id and owner.
 */
class StandaloneBootstrapTest extends GatewayTest {

    @Autowired
    private GatewayLocalDatabase localDatabase;

    @Test
    void createsGatewayDeviceWithIssuedCredentials() {
        JsonNode device = api.get("/inventory/managedObjects/" + gatewayId());

        assertEquals("c8y_OPCUA_Device_Agent", device.get("type").asText());
        assertEquals("device_" + IDENTIFIER, device.get("owner").asText());
        assertNotNull(localDatabase.getCredentials());
        assertEquals("device_" + IDENTIFIER, localDatabase.getCredentials().getUsername());
    }
}
