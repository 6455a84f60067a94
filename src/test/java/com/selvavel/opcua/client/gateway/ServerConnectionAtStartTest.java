/*
 * Runs two gateways in turn on one temporary database directory to check what a restart keeps and
 * what it reports. The first run bootstraps, gets a server with signed security and a user name,
 * and records the gateway's identity config. Between runs the test writes the crash key into the
 * local MapDB file and adds two servers, one of them disabled. The second run must raise a MAJOR
 * crash alarm, connect the first server and the added one but not the disabled one, and leave the
 * identity config unchanged.
 */
package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.datastore.MapDbHTreeMapDataStore;
import com.selvavel.opcua.client.gateway.datastore.MapDbWrapper;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * After its bootstrap a starting gateway connects the servers listed under it (not the
 * disabled ones; with the password it stored encrypted), keeps its application identity, and
 * raises the crash alarm when the last run did not stop cleanly. Runs gateways of its own, one after the other, on one local database.
 */
class ServerConnectionAtStartTest {

    /**
     * Both runs use this identifier, so the second run finds the device and external id that the
     * first run created.
     */
    private static final String IDENTIFIER = "connect-at-start-gateway";
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private static final StandIns standIns = StandIns.get();
    private static final PlatformApi api = standIns.api;

    /**
     * Starts a full gateway context on the given database directory. The command line and
     * automatic address space scanning are switched off, and the bootstrap delay is 300.
     */
    private static ConfigurableApplicationContext start(String dbDir) {
        return new SpringApplicationBuilder(GatewayApplication.class).run("--commandline.enabled=false",
                "--C8Y.baseUrl=" + standIns.baseUrl(), "--gateway.identifier=" + IDENTIFIER, "--gateway.db.baseDir=" + dbDir,
                "--gateway.bootstrap.delay=300", "--gateway.childrenAddedOrRemoveCheck.interval=1000",
                "--gateway.operation.autoScanAddressSpace=false");
    }

    /**
     * Base config for a server on the test device's endpoint: no security, anonymous user, status
     * check interval 1 and target state enabled. Callers override single fields with put.
     */
    private static ObjectNode clientConfig() {
        return PlatformApi.json("{\"serverUrl\":\"" + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\","
                + "\"userIdentityMode\":\"Anonymous\",\"statusCheckInterval\":1,\"targetConnectionState\":\"enabled\"}");
    }

    /**
     * Counts the platform's ServerConnected events whose source is the given server.
     */
    private static int connectedEvents(String serverId) {
        return api.list("/event/events?source=" + serverId + "&type=c8y_ua_ServerConnected", "events").size();
    }

    /** What a gateway that did not stop cleanly leaves in its local database: the crash key. */
    private static void leaveCrashKey(String dbDir) {
        File file = new File(dbDir, "selvavel-opcua-gateway.db");
        // File locking is disabled and the header checksum check is bypassed, so the file opens
        // here outside a running gateway. The file name must be the one the gateway reads at
        // start, or the second run would see no key.
        DB db = DBMaker.fileDB(file).fileLockDisable().checksumHeaderBypass().make();
        try {
            new MapDbHTreeMapDataStore(new MapDbWrapper(db, file)).store(GatewayManager.GATEWAY_CRASH_DB_KEY, "1");
        } finally {
            // The database is closed in finally, so the file is released before the second gateway
            // opens it.
            db.close();
        }
    }

    @Test
    void connectsListedServersAfterBootstrapAndRaisesCrashAlarmAfterUncleanStop() throws Exception {
        api.acceptDeviceRequest(IDENTIFIER);
        String dbDir = Files.createTempDirectory("gateway-restart").toString();
        String gatewayId;
        String server;
        JsonNode identity;
        try (ConfigurableApplicationContext first = start(dbDir)) {
            // The gateway device id is taken from the owner of the serial external id, which
            // exists once bootstrap has created the device.
            gatewayId = api.awaitExternalIdOwner("c8y_Serial", IDENTIFIER, TIMEOUT);
            // Signed security with a user name and password gives the gateway a password that it
            // is expected to store encrypted.
            server = api.addServer(gatewayId, "Running before", clientConfig().put("securityMode", "BASIC256SHA256_SIGN")
                    .put("userIdentityMode", "UserName").put("userName", "opcua").put("userPassword", "opcua-secret"));
            // The count must be exactly one; a second event would mean the server reconnected
            // during the first run.
            PlatformApi.await(() -> connectedEvents(server), n -> n == 1, TIMEOUT, "the first connect");
            // Waits until passwordEncrypted reads true in the stored client config.
            PlatformApi.await(() -> api.get("/inventory/managedObjects/" + server).get("c8y_ua_ClientConfig"),
                    c -> c.path("passwordEncrypted").asBoolean(), TIMEOUT, "the password to be stored encrypted");
            // Kept so it can be compared with the identity config after the restart.
            identity = api.get("/inventory/managedObjects/" + gatewayId).get("c8y_ua_IdentityConfig");
        }
        // The first run was closed cleanly, so no crash alarm may exist yet. The alarm seen later
        // can then only come from the key written below.
        assertTrue(api.list("/alarm/alarms?source=" + gatewayId + "&type=c8y_ua_GatewayCrash", "alarms").isEmpty());
        // Writes the key that marks the last run as not stopped cleanly.
        leaveCrashKey(dbDir);
        // Both servers are added while no gateway runs, so only the start-up of the second run can
        // pick them up.
        String added = api.addServer(gatewayId, "Added while stopped", clientConfig());
        String disabled = api.addServer(gatewayId, "Disabled", clientConfig().put("targetConnectionState", "disabled"));

        try (ConfigurableApplicationContext second = start(dbDir)) {
            // await hands back the alarm list that met the condition, and its first alarm's
            // severity is checked.
            List<JsonNode> crash = PlatformApi.await(() -> api.list("/alarm/alarms?source=" + gatewayId
                    + "&type=c8y_ua_GatewayCrash", "alarms"), a -> !a.isEmpty(), TIMEOUT, "the crash alarm");
            assertEquals("MAJOR", crash.get(0).get("severity").asText());
            ConnectionManager connections = second.getBean(ConnectionManager.class);
            // The server from the first run must reconnect and the one added while stopped must
            // connect; each gets its own wait.
            for (String serverId : List.of(server, added)) {
                PlatformApi.await(() -> connections.isServerConnected(ServerIdentifier.of(serverId)), c -> c, TIMEOUT,
                        "server " + serverId + " to connect");
            }
            // Checked only after the other servers have connected, so the disabled server had the
            // same chance to be picked up.
            assertFalse(connections.isServerConnected(ServerIdentifier.of(disabled)));
            assertEquals(0, connectedEvents(disabled));
            // The whole identity config node must be equal, so the restart must not have created a
            // new application identity.
            assertEquals(identity, api.get("/inventory/managedObjects/" + gatewayId).get("c8y_ua_IdentityConfig"));
        }
    }
}
