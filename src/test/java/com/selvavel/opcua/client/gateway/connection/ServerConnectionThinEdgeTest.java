/*
 * Starts its own gateway application in thin-edge proxy mode, with the command line off, a fresh
 * database directory, a children check every 1000 and no automatic address-space scan. It then
 * adds a server to the gateway through the platform. The test waits for the server's namespace
 * table as the sign that it connected, and checks that the gateway's private key is flagged as
 * AES-GCM encrypted.
 */
package com.selvavel.opcua.client.gateway.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * In thin-edge proxy mode: without a device password the gateway keeps its application
 * identity encrypted with a local secret and still connects its servers.
 */
class ServerConnectionThinEdgeTest {

    private static final String IDENTIFIER = "thin-edge-connections";
    /**
     * The timeout covers the gateway's start as well as the server's connection.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private static final StandIns standIns = StandIns.get();
    private static final PlatformApi api = standIns.api;

    @Test
    void connectsServerWithoutDevicePassword() throws Exception {
        String dbDir = Files.createTempDirectory("gateway-thin-edge").toString();
        // try-with-resources closes the application context, which shuts the gateway down after
        // the checks, even when one of them fails.
        try (ConfigurableApplicationContext gateway = new SpringApplicationBuilder(GatewayApplication.class).run(
                "--commandline.enabled=false", "--C8Y.baseUrl=" + standIns.baseUrl() + "/c8y",
                "--gateway.thinEdge.enabled=true", "--gateway.thinEdge.useHttpProxy=true",
                "--gateway.thinEdge.deviceId=" + StandIns.THIN_EDGE_DEVICE_ID, "--gateway.identifier=" + IDENTIFIER,
                "--gateway.db.baseDir=" + dbDir, "--gateway.childrenAddedOrRemoveCheck.interval=1000",
                "--gateway.operation.autoScanAddressSpace=false")) {
            // The gateway's id is known only once it registers its c8y_Serial external id, so the
            // test waits for that.
            String gatewayId = api.awaitExternalIdOwner("c8y_Serial", IDENTIFIER, TIMEOUT);
            String serverId = api.addServer(gatewayId, "Behind thin-edge", PlatformApi.json("{\"serverUrl\":\""
                    + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"BASIC256SHA256_SIGN_ENCRYPT\","
                    + "\"userIdentityMode\":\"Anonymous\",\"targetConnectionState\":\"enabled\"}"));

            // The namespace table appears only after a connection, so its presence serves as the
            // connection check.
            PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId), mo -> mo.has("c8y_ua_NamespaceTable"),
                    TIMEOUT, "the server to connect");
            JsonNode identity = api.get("/inventory/managedObjects/" + gatewayId).get("c8y_ua_IdentityConfig");
            assertTrue(identity.get("pkIsAESGCMEncrypted").asBoolean());
        }
    }
}
