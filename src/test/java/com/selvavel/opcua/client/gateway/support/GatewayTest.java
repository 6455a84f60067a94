/*
 * Base class for the gateway tests. It starts the gateway with short intervals and auto scanning
 * switched off, points it at the platform from StandIns, and provides helpers that build a default
 * client config, add a connected server and run an operation to its end. The gateway's device
 * request is accepted while the context is being built, so the gateway can register when it boots.
 * Servers get distinct names from a running number.
 */
package com.selvavel.opcua.client.gateway.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.GatewayApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The gateway as the program starts it (standalone mode), against the two stand-ins. All test
 * classes extending this share one gateway; each adds its own servers.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = {
        "commandline.enabled=false",
        "gateway.identifier=" + GatewayTest.IDENTIFIER,
        "gateway.bootstrap.delay=300",
        "gateway.childrenAddedOrRemoveCheck.interval=1000",
        "gateway.shortPolling.fixedDelay=2000",
        "gateway.subscriptionUpdate.interval=2000",
        "gateway.monitoring.interval=5000",
        "gateway.valueMap.lifeTime=2",
        "gateway.operation.autoScanAddressSpace=false"})
public abstract class GatewayTest {

    public static final String IDENTIFIER = "test-gateway";
    // The common upper bound for every wait in the tests.
    public static final Duration TIMEOUT = Duration.ofSeconds(60);

    // Static, so the server names "Server n" stay distinct across all subclasses in the same JVM.
    private static final AtomicInteger SERVERS = new AtomicInteger();

    protected static final StandIns standIns = StandIns.get();
    protected static final PlatformApi api = standIns.api;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws IOException {
        api.acceptDeviceRequest(IDENTIFIER);
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        registry.add("C8Y.baseUrl", standIns::baseUrl);
        registry.add("gateway.db.baseDir", () -> dbDir);
    }

    /** The gateway device, once the bootstrap has created it. */
    protected static String gatewayId() {
        return api.awaitExternalIdOwner("c8y_Serial", IDENTIFIER, TIMEOUT);
    }

    /** A client config for the device stand-in, anonymous, without security. */
    protected static ObjectNode clientConfig() {
        return PlatformApi.json("{\"serverUrl\":\"" + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\","
                + "\"userIdentityMode\":\"Anonymous\",\"timeout\":30,\"statusCheckInterval\":1,\"autoReconnect\":true,"
                + "\"targetConnectionState\":\"enabled\",\"autoScanAddressSpace\":false}");
    }

    /** Adds a server to the gateway and waits until it is connected (namespace table stored). */
    protected static String addConnectedServer(ObjectNode clientConfig) {
        String serverId = api.addServer(gatewayId(), "Server " + SERVERS.incrementAndGet(), clientConfig);
        // The c8y_ua_NamespaceTable fragment is taken as the sign that the connection is up. A
        // server that never connects fails the wait after TIMEOUT.
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                mo -> mo.has("c8y_ua_NamespaceTable"), TIMEOUT, "server " + serverId + " to connect");
        return serverId;
    }

    protected static JsonNode runOperation(String deviceId, String fragment, Object command) {
        // Returns once the operation is SUCCESSFUL or FAILED, so callers must check the status
        // themselves.
        return api.awaitOperation(api.createOperation(deviceId, fragment, command), TIMEOUT);
    }

    protected static String tempDir() {
        try {
            // Creates a new, distinct directory on each call.
            return Files.createTempDirectory("gateway-test").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
