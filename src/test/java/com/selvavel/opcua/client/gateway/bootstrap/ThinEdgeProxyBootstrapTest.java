/*
 * Runs one gateway in thin-edge proxy mode against the shared StandIns, with the base URL ending
 * in /c8y. It then checks the device the gateway creates: the owner of its c8y_Serial id, its
 * owner name and its first parent.
 */
package com.selvavel.opcua.client.gateway.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Thin-edge proxy mode: without credentials, through the local proxy path, the gateway
 * creates its device as a child of the thin-edge device.
 */
class ThinEdgeProxyBootstrapTest {

    private static final String IDENTIFIER = "proxy-gateway";

    @Test
    void createsDeviceUnderThinEdgeDeviceThroughProxy() throws Exception {
        StandIns standIns = StandIns.get();
        PlatformApi api = standIns.api;
        // The /c8y suffix on the base URL together with useHttpProxy sends the gateway's platform
        // calls through the proxy path. No user or password is set.
        Map<String, String> settings = Map.of("C8Y.baseUrl", standIns.baseUrl() + "/c8y",
                "gateway.thinEdge.enabled", "true", "gateway.thinEdge.useHttpProxy", "true",
                "gateway.thinEdge.deviceId", StandIns.THIN_EDGE_DEVICE_ID, "gateway.identifier", IDENTIFIER,
                "gateway.db.baseDir", Files.createTempDirectory("gateway-db").toString());

        // try-with-resources closes the gateway even when an assertion fails, so it does not keep
        // running into later tests.
        try (GatewayRun run = new GatewayRun(settings)) {
            String deviceId = run.awaitReady().getId().getValue();

            assertEquals(deviceId, api.externalIdOwner("c8y_Serial", IDENTIFIER));
            JsonNode device = api.get("/inventory/managedObjects/" + deviceId);
            assertEquals("device_" + StandIns.THIN_EDGE_DEVICE_ID, device.get("owner").asText());
            assertEquals(api.externalIdOwner("c8y_Serial", StandIns.THIN_EDGE_DEVICE_ID),
                    device.get("deviceParents").get("references").get(0).get("managedObject").get("id").asText());
        }
    }
}
