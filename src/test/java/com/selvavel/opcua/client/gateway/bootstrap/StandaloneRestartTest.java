/*
 * Runs the gateway twice in this JVM through GatewayRun on one database directory. The first run
 * waits until its device request shows PENDING_ACCEPTANCE, accepts it, waits for
 * BootstrapReadyEvent and checks that the device owns the serial external id. It then writes a
 * check entry into four stores: the gateway and address space DataStores, and the alarm status and
 * device type mapping ChronicleMaps. The second run gets a wrong bootstrap password, yet must
 * reach the same device with the stored credentials and read every entry back.
 */
package com.selvavel.opcua.client.gateway.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import c8y.ua.Node;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openhft.chronicle.map.ChronicleMap;

import org.junit.jupiter.api.Test;

/**
 * Standalone: the gateway polls with the bootstrap user until its request is
 * accepted and creates its device; after a restart it takes the stored credentials and finds its
 * device again, and every local store still holds what was put in it.
 */
class StandaloneRestartTest {

    private static final String IDENTIFIER = "restart-gateway";

    @Test
    @SuppressWarnings("unchecked")
    void restartReusesStoredCredentialsAndStores() throws Exception {
        StandIns standIns = StandIns.get();
        PlatformApi api = standIns.api;
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        Map<String, String> settings = Map.of("C8Y.baseUrl", standIns.baseUrl(), "gateway.identifier", IDENTIFIER,
                "gateway.db.baseDir", dbDir);

        String deviceId;
        // Try-with-resources closes the first run before the second run opens the same directory.
        try (GatewayRun run = new GatewayRun(settings)) {
            String request = "/devicecontrol/newDeviceRequests/" + IDENTIFIER;
            // Polls the request's status. A failed get shows up as IllegalStateException and
            // counts as not there yet, yielding null.
            PlatformApi.await(() -> {
                try {
                    return api.get(request).get("status").asText();
                } catch (IllegalStateException notYet) {
                    return null;
                }
            }, "PENDING_ACCEPTANCE"::equals, Duration.ofSeconds(60), "the device request");
            // Accepting the request lets the polling gateway get its credentials and finish the
            // bootstrap.
            api.put(request, PlatformApi.json("{\"status\":\"ACCEPTED\"}"));

            // The device id comes from BootstrapReadyEvent; awaitReady waits at most 60 seconds.
            deviceId = run.awaitReady().getId().getValue();
            assertEquals(deviceId, api.externalIdOwner("c8y_Serial", IDENTIFIER));

            // The stores are picked by bean name, and each gets one restart-check entry of the
            // type it holds.
            run.context.getBean("gatewayDataStore", DataStore.class).store("restart-check", "kept");
            run.context.getBean("addressSpaceFileDataStore", DataStore.class)
                    .store("restart-check", new ArrayList<>(List.of(Node.builder().nodeId("ns=2;s=RestartCheck").build())));
            run.context.getBean("alarmStatusStore", ChronicleMap.class).put("restart-check", 42L);
            // A collection with a single mapping, so get(0) below reads that mapping.
            DeviceTypeMappedNodeCollection mappings = new DeviceTypeMappedNodeCollection();
            mappings.addMappedNode(DeviceTypeMappedNode.builder().nodeId("ns=2;s=RestartCheck").deviceTypeId("restart-type").build());
            run.context.getBean("deviceTypeMappingStore", ChronicleMap.class).put("restart-check", mappings);
        }

        // A wrong bootstrap password: the second run gets on only with the stored credentials.
        Map<String, String> restart = new HashMap<>(settings);
        // Only the bootstrap password changes; the identifier and db dir stay the same, so the
        // stored credentials still fit.
        restart.put("gateway.bootstrap.password", "wrong");
        try (GatewayRun run = new GatewayRun(restart)) {
            assertEquals(deviceId, run.awaitReady().getId().getValue());
            // The username read from the local database must be device_ followed by the
            // identifier.
            assertEquals("device_" + IDENTIFIER, run.context.getBean(GatewayLocalDatabase.class).getCredentials().getUsername());

            assertEquals("kept", run.context.getBean("gatewayDataStore", DataStore.class).get("restart-check").orElse(null));
            // DataStore.get returns an untyped value, hence the cast and the method's
            // SuppressWarnings.
            List<Node> nodes = (List<Node>) run.context.getBean("addressSpaceFileDataStore", DataStore.class).get("restart-check").orElseThrow();
            assertEquals("ns=2;s=RestartCheck", nodes.get(0).getNodeId());
            // The expected value is 42L, not 42, because the map holds Long values and
            // assertEquals compares them as boxed objects.
            assertEquals(42L, run.context.getBean("alarmStatusStore", ChronicleMap.class).get("restart-check"));
            DeviceTypeMappedNodeCollection stored = (DeviceTypeMappedNodeCollection) run.context
                    .getBean("deviceTypeMappingStore", ChronicleMap.class).get("restart-check");
            assertEquals("restart-type", stored.getMappings().get(0).getDeviceTypeId());
        }
    }
}
