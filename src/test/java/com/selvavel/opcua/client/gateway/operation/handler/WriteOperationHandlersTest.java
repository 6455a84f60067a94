package com.selvavel.opcua.client.gateway.operation.handler;

import static com.selvavel.opcua.client.gateway.operation.handler.ReadOperationHandlersTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Writes, each followed by a read of the same nodes. The written nodes are the test's
 * own, added to the device stand-in.
 */
class WriteOperationHandlersTest extends GatewayTest {

    private static String serverId;

    /** One server for this class, added by its first test (a @BeforeAll would run before the gateway starts). */
    @BeforeEach
    void server() {
        if (serverId == null) {
            serverId = addConnectedServer(clientConfig());
        }
    }

    /** A refused node does not fail the operation; its status is in the result. */
    @Test
    void writeValueWritesTheValueOfEachNode() throws Exception {
        String first = standIns.device.addNode("write-value-1");
        String second = standIns.device.addNode("write-value-2");

        JsonNode write = runOperation(serverId, "c8y_ua_command_WriteValue", Map.of("values", Map.of(
                first, Map.of("value", "123"),
                second, Map.of("value", "-7"),
                "ns=2;s=Variables/ReadOnly", Map.of("value", "1"))));

        assertEquals("SUCCESSFUL", write.get("status").asText());
        List<Long> statuses = new ArrayList<>();
        result(write).get("results").forEach(status -> statuses.add(status.asLong()));
        statuses.sort(null);
        assertEquals(List.of(0L, 0L, 0x803B0000L), statuses);
        JsonNode read = runOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", List.of(first, second)));
        assertEquals(123, value(read, first));
        assertEquals(-7, value(read, second));
    }

    @Test
    void writeAttributeWritesTheGivenAttributeOfEachNode() throws Exception {
        String node = standIns.device.addNode("write-attribute");

        JsonNode write = runOperation(serverId, "c8y_ua_command_WriteAttribute",
                Map.of("values", Map.of(node, Map.of("attribute", "13", "value", "77"))));

        assertEquals("SUCCESSFUL", write.get("status").asText());
        assertEquals(0, result(write).get("results").get(0).asLong());
        JsonNode read = runOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", List.of(node)));
        assertEquals(77, value(read, node));
    }

    private static int value(JsonNode operation, String node) {
        return result(operation).get("results").get(node).get("13").get("value").get("value").asInt();
    }
}
