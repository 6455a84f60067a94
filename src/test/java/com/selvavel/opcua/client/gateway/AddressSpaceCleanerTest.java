package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J38: when a scanned server is removed from the platform, the gateway deletes its c8y_OpcuaNode
 * objects and its local address-space file.
 */
class AddressSpaceCleanerTest extends GatewayTest {

    @Autowired
    private AddressSpaceDataStoreService addressSpaceDataStoreService;

    @Test
    void removedServerLosesItsAddressSpace() {
        String serverId = addConnectedServer(clientConfig());
        JsonNode scan = runOperation(serverId, "c8y_ua_command_ScanAddressSpace", Map.of("nodeIds", List.of("ns=2;s=Methods")));
        assertEquals("SUCCESSFUL", scan.get("status").asText(), scan.toString());
        String nodes = "/inventory/managedObjects?query=" + PlatformApi.enc("$filter=type eq 'c8y_OpcuaNode' and c8y_OpcuaServerId eq '" + serverId + "'");
        assertFalse(api.list(nodes, "managedObjects").isEmpty());
        assertFalse(addressSpaceDataStoreService.fetchFromDataStore(serverId).isEmpty());

        api.call("DELETE", "/inventory/managedObjects/" + serverId + "?cascade=true", null);

        PlatformApi.await(() -> api.list(nodes, "managedObjects").size() + addressSpaceDataStoreService.fetchFromDataStore(serverId)
                .map(List::size).orElse(0), left -> left == 0, TIMEOUT, "the address space of server " + serverId + " to go");
    }
}
