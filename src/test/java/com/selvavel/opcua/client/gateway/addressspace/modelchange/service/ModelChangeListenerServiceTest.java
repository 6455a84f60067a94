/*
 * Checks that, with subscribeModelChangeEvent on, the gateway follows nodes added and removed on
 * the server at run time. After a scan of the Dynamic subtree, the test adds a node on the test
 * device and waits until it is in both the inventory and the local address space store. It then
 * removes the node and waits until both places no longer hold it. The stored helper reads both
 * places on each poll.
 */
package com.selvavel.opcua.client.gateway.addressspace.modelchange.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import c8y.ua.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * With subscribeModelChangeEvent set, a node added on the server and then removed is added
 * to and removed from the stored address space (inventory and local file).
 */
class ModelChangeListenerServiceTest extends GatewayTest {

    @Autowired
    private AddressSpaceDataStoreService addressSpaceDataStoreService;

    @Test
    void addedAndRemovedNodesFollowTheServer() throws Exception {
        String serverId = addConnectedServer(clientConfig().put("subscribeModelChangeEvent", true));
        // The scan gives the gateway a stored address space under Dynamic, which the added node
        // then joins.
        JsonNode scan = runOperation(serverId, "c8y_ua_command_ScanAddressSpace", Map.of("nodeIds", List.of("ns=2;s=Dynamic")));
        assertEquals("SUCCESSFUL", scan.get("status").asText(), scan.toString());

        // The name is unique per run, so a node left over from an earlier run cannot satisfy the
        // waits.
        String name = "node" + System.nanoTime();
        String nodeId = standIns.device.addNode(name);
        String stored = "nsu=urn:standin:opcua:device;s=Dynamic/" + name;
        // Waits for [true, true], meaning both the inventory and the local file hold the node.
        PlatformApi.await(() -> stored(serverId, stored), List.of(true, true)::equals, TIMEOUT, stored + " to be stored");

        standIns.device.removeNode(nodeId);
        PlatformApi.await(() -> stored(serverId, stored), List.of(false, false)::equals, TIMEOUT, stored + " to be removed");
    }

    /** Whether the node is in the inventory, and whether it is in the local file. */
    private List<Boolean> stored(String serverId, String nodeId) {
        // Filters by type, server id and node id to find exactly this node's managed object.
        List<JsonNode> objects = api.list("/inventory/managedObjects?query=" + PlatformApi.enc("$filter=type eq 'c8y_OpcuaNode' and "
                + "c8y_OpcuaServerId eq '" + serverId + "' and c8y_ua_NodeId eq '" + nodeId + "'"), "managedObjects");
        // orElseThrow relies on the scan above having stored an address space for this server.
        boolean inFile = addressSpaceDataStoreService.fetchFromDataStore(serverId).orElseThrow().stream()
                .map(Node::getNodeId).anyMatch(nodeId::equals);
        return List.of(!objects.isEmpty(), inFile);
    }
}
