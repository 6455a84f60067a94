/*
 * Puts a connected server's inventory device through a settings change, a disable and re-enable,
 * and a cascading delete. After each change it checks that the gateway's connections, events,
 * pending operations and local address space file follow. The helpers count platform events by
 * source and type, read the client's session id, and ask ConnectionManager whether a server is
 * connected. The tests change the server only through platform REST calls and then wait for the
 * gateway to react.
 */
package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The gateway's connections follow its server child devices in the inventory, a
 * disconnected server is cleaned up, a deleted server's address space goes with it.
 */
class ServerInventoryTest extends GatewayTest {

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private GatewayManager gatewayManager;

    /**
     * The gateway's database directory, used below to find a server's address space file.
     */
    @Value("${gateway.db.baseDir}")
    private String dbDir;

    private static int count(String source, String type) {
        return api.list("/event/events?source=" + source + "&type=" + type, "events").size();
    }

    /**
     * Reads the current session id; a different id after a change shows that a new session was
     * opened.
     */
    private NodeId session(String serverId) throws Exception {
        return connectionManager.getClient(serverId).getSessionId().orElseThrow();
    }

    private boolean connected(String serverId) {
        return connectionManager.isServerConnected(ServerIdentifier.of(serverId));
    }

    @Test
    void reconnectsServerWhenItsSettingsChange() throws Exception {
        String serverId = addConnectedServer(clientConfig());
        NodeId before = session(serverId);

        // Sets a new security mode with targetUpdateState true. The checks below expect a
        // reconnect, the new mode kept, and targetUpdateState reset to false.
        api.put("/inventory/managedObjects/" + serverId, Map.of("c8y_ua_ClientConfig",
                clientConfig().put("securityMode", "BASIC256SHA256_SIGN").put("targetUpdateState", true)));

        // Two connect events are expected: one from addConnectedServer and one from the reconnect.
        PlatformApi.await(() -> count(serverId, "c8y_ua_ServerConnected"), n -> n == 2, TIMEOUT, "the reconnect");
        assertTrue(connected(serverId));
        assertNotEquals(before, session(serverId));
        // Exactly one disconnect event, so the change caused a single reconnect cycle.
        assertEquals(1, count(serverId, "c8y_ua_ServerDisconnected"));
        JsonNode config = api.get("/inventory/managedObjects/" + serverId).get("c8y_ua_ClientConfig");
        assertFalse(config.get("targetUpdateState").asBoolean());
        assertEquals("BASIC256SHA256_SIGN", config.get("securityMode").asText());
    }

    @Test
    void disconnectsDisabledServerAndStopsTakingItsOperations() throws Exception {
        String serverId = addConnectedServer(clientConfig());

        // Disables the server through targetConnectionState. Besides disconnecting, it must drop
        // out of the gateway's list of server identifiers.
        api.put("/inventory/managedObjects/" + serverId,
                Map.of("c8y_ua_ClientConfig", clientConfig().put("targetConnectionState", "disabled")));
        PlatformApi.await(() -> count(serverId, "c8y_ua_ServerDisconnected"), n -> n == 1, TIMEOUT, "the disconnect");
        assertFalse(connected(serverId));
        assertFalse(gatewayManager.getGatewayDetails().getServerIdentifiers().contains(ServerIdentifier.of(serverId)));
        // An operation for the disabled server must still be PENDING after a 5 second wait,
        // because no connection takes it.
        String operationId = api.createOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", Set.of("ns=2;s=Variables/Double")));
        Thread.sleep(5000);
        assertEquals("PENDING", api.get("/devicecontrol/operations/" + operationId).get("status").asText());

        // Putting back the base config re-enables the server; the waiting operation is then run
        // and must end SUCCESSFUL.
        api.put("/inventory/managedObjects/" + serverId, Map.of("c8y_ua_ClientConfig", clientConfig()));
        assertEquals("SUCCESSFUL", api.awaitOperation(operationId, TIMEOUT).get("status").asText());
        assertTrue(connected(serverId));
    }

    @Test
    void removesDeletedServerWithItsAddressSpace() {
        String serverId = addConnectedServer(clientConfig());
        // Scans only the Variables subtree, so the gateway creates node objects in the inventory
        // and an address space file.
        JsonNode scan = runOperation(serverId, "c8y_ua_command_ScanAddressSpace", Map.of("nodeIds", List.of("ns=2;s=Variables")));
        assertEquals("SUCCESSFUL", scan.get("status").asText(), scan.toString());
        String nodes = "/inventory/managedObjects?query="
                + PlatformApi.enc("type eq 'c8y_OpcuaNode' and c8y_OpcuaServerId eq '" + serverId + "'");
        // Requires at least 18 node objects; this is a lower bound, not an exact count.
        assertTrue(api.list(nodes, "managedObjects").size() >= 18);
        // The file name contains the server id, so the test can check that this file goes away
        // with the server.
        File addressSpace = new File(dbDir, "selvavel-opcua-server-" + serverId + "-address-space-pv4.bin");
        assertTrue(addressSpace.exists());

        // cascade=true deletes the server device together with its children; DELETE is sent with
        // no body.
        api.call("DELETE", "/inventory/managedObjects/" + serverId + "?cascade=true", null);

        PlatformApi.await(() -> connected(serverId), c -> !c, TIMEOUT, "the disconnect");
        PlatformApi.await(() -> api.list(nodes, "managedObjects"), List::isEmpty, TIMEOUT, "the address space nodes to go");
        PlatformApi.await(addressSpace::exists, e -> !e, TIMEOUT, "the address space file to go");
        // The disconnect event is raised on the gateway, not on the deleted server, and its text
        // names the server as inventoryIdentifier. The trailing comma stops one id from matching a
        // longer id that starts with it.
        assertTrue(api.list("/event/events?source=" + gatewayId() + "&type=c8y_ua_ServerDisconnected", "events").stream()
                .anyMatch(e -> e.get("text").asText().contains("inventoryIdentifier=" + serverId + ",")));
    }
}
