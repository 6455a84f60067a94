/*
 * Runs a partial ScanAddressSpace operation against a newly connected server and checks three
 * things it produces: the c8y_OpcuaNode managed objects in the inventory, the node list in the
 * local address-space data store, and an AddressSpaceUpdatedEvent published in the Spring context.
 * The start nodes are given in ns=index form, but the stored ids come back in nsu=namespace-URI
 * form, so the assertions compare against expanded ids built from NS. A second case checks that an
 * unknown start node fails the operation and reports a reason.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c8y.ua.Node;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.connection.model.AddressSpaceUpdatedEvent;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A ScanAddressSpace operation from given start nodes stores their subtrees and ancestors
 * as c8y_OpcuaNode objects with external ids and in the local file, and announces the update.
 */
class ScanAddressSpaceHandlerTest extends GatewayTest {

    /**
     * Namespace-URI prefix that the stored node ids carry in place of the ns=2 index given in the
     * command.
     */
    private static final String NS = "nsu=urn:standin:opcua:device;";

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private AddressSpaceDataStoreService addressSpaceDataStoreService;

    @Test
    void partialScanStoresSubtreesOfAllStartNodes() {
        String serverId = addConnectedServer(clientConfig());
        JsonNode operation;
        List<AddressSpaceUpdatedEvent> updates;
        // The event list is copied inside the try block, before the recorder is closed.
        try (PublishedEvents<AddressSpaceUpdatedEvent> events = PublishedEvents.record(context, AddressSpaceUpdatedEvent.class)) {
            operation = runOperation(serverId, "c8y_ua_command_ScanAddressSpace",
                    Map.of("nodeIds", List.of("ns=2;s=Variables", "ns=2;s=Methods")));
            updates = List.copyOf(events.events());
        }

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        // The results are keyed by node id, so toMap would throw if two objects shared a
        // c8y_ua_NodeId. The filter limits the query to this server's nodes.
        Map<String, JsonNode> objects = api.list("/inventory/managedObjects?query=" + PlatformApi.enc(
                        "$filter=type eq 'c8y_OpcuaNode' and c8y_OpcuaServerId eq '" + serverId + "'"), "managedObjects")
                .stream().collect(Collectors.toMap(mo -> mo.get("c8y_ua_NodeId").asText(), Function.identity()));
        // The two subtrees must be stored, and so must their ancestors, from i=84 down through
        // StandIn. containsAll still allows further nodes.
        assertTrue(objects.keySet().containsAll(Set.of("nsu=http://opcfoundation.org/UA/;i=84", NS + "s=StandIn",
                NS + "s=Variables", NS + "s=Variables/Double", NS + "s=Methods", NS + "s=Methods/Add")), objects.keySet().toString());

        JsonNode dbl = objects.get(NS + "s=Variables/Double");
        assertEquals("Double", dbl.get("c8y_ua_DisplayName").asText());
        assertEquals("urn:standin:opcua:device:Double", dbl.get("c8y_ua_BrowseName").asText());
        assertEquals("http://opcfoundation.org/UA/:Root/http://opcfoundation.org/UA/:Objects/urn:standin:opcua:device:StandIn"
                + "/urn:standin:opcua:device:Variables/urn:standin:opcua:device:Double", dbl.get("c8y_ua_AbsolutePaths").asText());
        // Ancestor ids are joined with '/' from the root down to the direct parent, without the
        // node itself.
        assertEquals("nsu=http://opcfoundation.org/UA/;i=84/nsu=http://opcfoundation.org/UA/;i=85/" + NS + "s=StandIn/"
                + NS + "s=Variables", dbl.get("c8y_ua_AncestorNodeIds").asText());
        assertEquals(NS + "s=Variables/Double", dbl.get("c8y_ua_Node").get("nodeId").asText());
        // Because the server id is a prefix of the external id, the same node id on different
        // servers leads to different objects.
        assertEquals(dbl.get("id").asText(), api.externalIdOwner("c8y_OpcuaNodeId", "sId=" + serverId + ";" + NS + "s=Variables/Double"));

        Set<String> stored = addressSpaceDataStoreService.fetchFromDataStore(serverId).orElseThrow()
                .stream().map(Node::getNodeId).collect(Collectors.toSet());
        // This checks equality, not containment: the data store holds exactly the node ids that
        // the inventory holds for this server.
        assertEquals(objects.keySet(), stored);
        // Other test classes share the gateway, so only an event whose server id matches this
        // server counts.
        assertTrue(updates.stream().anyMatch(u -> serverId.equals(u.getServerId().getInventoryIdentifier().getValue())));
    }

    @Test
    void partialScanFromUnknownNodeFails() {
        String serverId = addConnectedServer(clientConfig());

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ScanAddressSpace", Map.of("nodeIds", List.of("ns=2;s=NoSuchNode")));

        assertEquals("FAILED", operation.get("status").asText());
        assertEquals("Cannot start partial scan with node ns=2;s=NoSuchNode because node does not exist",
                operation.get("failureReason").asText());
    }
}
