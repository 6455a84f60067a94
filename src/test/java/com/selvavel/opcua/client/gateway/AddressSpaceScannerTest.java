/*
 * Checks that a forced scan of a server whose config enables auto scan and a partial scan from two
 * start nodes returns nodes from both subtrees. The scanner and connection manager are injected
 * from the test's Spring context. The test looks up the live client for the id that
 * addConnectedServer returns, and only then scans.
 */
package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import c8y.ua.Node;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A forced scan of a server configured for a partial scan from several nodes returns the nodes
 * of every start node's subtree, not only the last one's.
 */
class AddressSpaceScannerTest extends GatewayTest {

    @Autowired
    private AddressSpaceScanner addressSpaceScanner;

    @Autowired
    private ConnectionManager connectionManager;

    @Test
    void forcedScanReturnsTheSubtreesOfAllConfiguredStartNodes() throws Exception {
        ObjectNode config = clientConfig().put("autoScanAddressSpace", true).put("partialAddressScan", true);
        // With two start nodes, a scan that kept only the last start node's result would lack
        // Variables/Double, and the assertion below would fail.
        config.putArray("partialAddressScanNodeIds").add("ns=2;s=Variables").add("ns=2;s=Methods");
        String serverId = addConnectedServer(config);
        OpcuaClient client = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId))).orElseThrow();

        // Node ids go into a set, so the check below ignores order and any node reached twice.
        Set<String> scanned = addressSpaceScanner.scan(client, serverId, true, true).stream()
                .map(Node::getNodeId).collect(Collectors.toSet());

        // The check uses containsAll rather than equality, because other nodes of both subtrees
        // may be returned too. The scanned set is the failure message, so a miss shows what was
        // found.
        assertTrue(scanned.containsAll(Set.of("nsu=urn:standin:opcua:device;s=Variables/Double",
                "nsu=urn:standin:opcua:device;s=Methods/Add")), scanned.toString());
    }
}
