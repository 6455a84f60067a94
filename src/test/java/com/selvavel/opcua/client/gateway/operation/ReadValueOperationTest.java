/*
 * Checks that a ReadValue operation on a connected server reads two nodes in one call. Each value
 * is reported under its node id and then under attribute key 13, inside a JSON string stored as
 * the command result.
 */
package com.selvavel.opcua.client.gateway.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A ReadValue operation on a server reads the values of its nodes.
 */
class ReadValueOperationTest extends GatewayTest {

    @Test
    void readsValuesOfSeveralNodes() throws Exception {
        String serverId = addConnectedServer(clientConfig());

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadValue",
                Map.of("nodes", Set.of("ns=2;s=Variables/Double", "ns=2;s=Variables/String")));

        assertEquals("SUCCESSFUL", operation.get("status").asText());
        // The command result is JSON text, so it is parsed a second time before the per-node
        // results can be walked.
        JsonNode results = PlatformApi.JSON.readTree(operation.get("c8y_Command").get("result").asText()).get("results");
        assertEquals(6.25, results.get("ns=2;s=Variables/Double").get("13").get("value").get("value").asDouble());
        assertEquals("hello", results.get("ns=2;s=Variables/String").get("13").get("value").get("value").asText());
    }
}
