/*
 * Checks the ReadAttribute, ReadComplex and ReadNodeAttributes commands, plus a ReadValue that
 * includes an unknown node, against one server shared by the class. Each command stores its answer
 * as JSON text in the command result, which result() parses. Per-node answers are keyed by node
 * id, then by attribute key, with the read value nested under value.value.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The read operations other than ReadValue, and a read that the server refuses.
 */
class ReadOperationHandlersTest extends GatewayTest {

    /**
     * Static so the server outlives the per-test instances JUnit creates; null until the first
     * test runs.
     */
    private static String serverId;

    /** One server for this class, added by its first test (a @BeforeAll would run before the gateway starts). */
    @BeforeEach
    void server() {
        if (serverId == null) {
            serverId = addConnectedServer(clientConfig());
        }
    }

    @Test
    void readAttributeReadsTheAttributeOfEachNode() {
        // One attribute key, 14, is read for each listed node. The expected answers are data type
        // ids: i=11 for the Double node and i=6 for the Int32 node.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadAttribute",
                Map.of("nodes", List.of("ns=2;s=Variables/Double", "ns=2;s=Variables/Int32"), "attribute", "14"));

        assertEquals("SUCCESSFUL", operation.get("status").asText());
        JsonNode results = result(operation).get("results");
        assertEquals("i=11", results.get("ns=2;s=Variables/Double").get("14").get("value").get("value").asText());
        assertEquals("i=6", results.get("ns=2;s=Variables/Int32").get("14").get("value").get("value").asText());
    }

    @Test
    void readComplexReadsTheAttributesAndRangesGivenPerNode() {
        // Each node gets its own attribute map. An empty string asks for the whole value, while
        // 1:2 selects indices 1 to 2 inclusive, which yields ["b","c"] here.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadComplex", Map.of("nodeAttrs", Map.of(
                "ns=2;s=Variables/ReadOnly", Map.of("13", "", "14", ""),
                "ns=2;s=Variables/StringArray", Map.of("13", "1:2"))));

        assertEquals("SUCCESSFUL", operation.get("status").asText());
        JsonNode results = result(operation).get("results");
        assertEquals(42, results.get("ns=2;s=Variables/ReadOnly").get("13").get("value").get("value").asInt());
        assertEquals("i=6", results.get("ns=2;s=Variables/ReadOnly").get("14").get("value").get("value").asText());
        assertEquals("[\"b\",\"c\"]", results.get("ns=2;s=Variables/StringArray").get("13").get("value").get("value").toString());
    }

    @Test
    void readNodeAttributesReadsAllAttributesOfTheNode() {
        // Only a node id is given. The result is a flat object of named attributes rather than the
        // per-key map of the other reads.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadNodeAttributes", Map.of("node", "ns=2;s=Variables/ReadOnly"));

        assertEquals("SUCCESSFUL", operation.get("status").asText());
        JsonNode attributes = result(operation);
        assertEquals("ReadOnly", attributes.get("displayName").asText());
        assertEquals(42, attributes.get("value").get("value").asInt());
        assertEquals("i=6", attributes.get("dataType").asText());
        // The ReadOnly node reports access level 1.
        assertEquals(1, attributes.get("accessLevel").asInt());
    }

    /** The first bad status fails the operation with its text; the result still holds every node. */
    @Test
    void readOfAnUnknownNodeFailsWithTheStatus() {
        // The unknown node is listed first, and the readable node after it must still appear in
        // the results.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadValue",
                Map.of("nodes", List.of("ns=2;s=Variables/Nope", "ns=2;s=Variables/ReadOnly")));

        assertEquals("FAILED", operation.get("status").asText());
        assertTrue(operation.get("failureReason").asText().startsWith("Bad_NodeIdUnknown"), operation.toString());
        // result() checks no status, so the partial results of a FAILED operation can still be
        // read.
        assertEquals(42, result(operation).get("results").get("ns=2;s=Variables/ReadOnly").get("13").get("value").get("value").asInt());
    }

    /**
     * Package-visible so MethodOperationHandlersTest can import it statically. Unlike the helper
     * in DeviceTypeOperationsTest, it does not assert SUCCESSFUL.
     */
    static JsonNode result(JsonNode operation) {
        try {
            return PlatformApi.JSON.readTree(operation.get("c8y_Command").get("result").asText());
        } catch (Exception e) {
            throw new AssertionError(operation.toString(), e);
        }
    }
}
