/*
 * Checks the method commands against one shared server: describing the Add method's arguments,
 * calling Add and a type-level Multiply, and calling a method that does not exist. Descriptions
 * and outputs give node and data type ids in nsu= namespace-URI form, while calls accept both
 * plain i= ids and that form. Results are parsed with the static helper from
 * ReadOperationHandlersTest.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static com.selvavel.opcua.client.gateway.operation.handler.ReadOperationHandlersTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Method descriptions and method calls, with data types given as namespace-URI ids.
 */
class MethodOperationHandlersTest extends GatewayTest {

    /**
     * The same data type id as the plain i=6, written in namespace-URI form. Descriptions and
     * outputs use this form, and calls accept it as input.
     */
    private static final String INT32 = "nsu=http://opcfoundation.org/UA/;i=6";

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
    void getMethodDescriptionDescribesTheArguments() {
        JsonNode operation = runOperation(serverId, "c8y_ua_command_GetMethodDescriptionOperation", Map.of("nodeId", "ns=2;s=Methods/Add"));

        assertEquals("SUCCESSFUL", operation.get("status").asText());
        JsonNode description = result(operation);
        // The ns=2 ids given in requests come back with the server's namespace URI in place of the
        // index.
        assertEquals("nsu=urn:standin:opcua:device;s=Methods/Add", description.get("nodeId").asText());
        assertEquals("nsu=urn:standin:opcua:device;s=Methods", description.get("parentNodeId").asText());
        assertEquals("a", description.get("inputArguments").get(0).get("name").asText());
        assertEquals("b", description.get("inputArguments").get(1).get("name").asText());
        assertEquals(INT32, description.get("inputArguments").get(1).get("dataTypeId").asText());
        assertEquals("sum", description.get("outputArguments").get(0).get("name").asText());
    }

    @Test
    void callMethodPassesTheArgumentsAndReturnsTheOutputs() {
        // The two Add arguments name the same type in different id forms, so the call shows both
        // forms are accepted.
        JsonNode add = runOperation(serverId, "c8y_ua_command_CallMethodOperation", Map.of("request", Map.of(
                "objectNodeId", "ns=2;s=Methods", "nodeId", "ns=2;s=Methods/Add",
                "arguments", List.of(Map.of("dataTypeId", "i=6", "value", "2"), Map.of("dataTypeId", INT32, "value", "3")))));
        // Multiply is declared only on Machine's type.
        JsonNode multiply = runOperation(serverId, "c8y_ua_command_CallMethodOperation", Map.of("request", Map.of(
                "objectNodeId", "ns=2;s=Machine", "nodeId", "ns=2;s=MachineType/Multiply",
                "arguments", List.of(Map.of("dataTypeId", "i=11", "value", "2.5"), Map.of("dataTypeId", "i=11", "value", "4")))));

        assertEquals("SUCCESSFUL", add.get("status").asText());
        // Outputs sit in a list under result; the first output of Add carries name, data type and
        // value.
        JsonNode sum = result(add).get("result").get(0);
        assertEquals("sum", sum.get("name").asText());
        assertEquals(INT32, sum.get("dataTypeId").asText());
        // Values travel as strings, so 2 + 3 is compared as the text 5.
        assertEquals("5", sum.get("value").asText());
        assertEquals("SUCCESSFUL", multiply.get("status").asText());
        // The arguments 2.5 and 4 give 10.0, which comes back as text with its decimal point.
        assertEquals("10.0", result(multiply).get("result").get(0).get("value").asText());
    }

    @Test
    void callOfAnUnknownMethodFails() {
        JsonNode operation = runOperation(serverId, "c8y_ua_command_CallMethodOperation", Map.of("request", Map.of(
                "objectNodeId", "ns=2;s=Methods", "nodeId", "ns=2;s=Methods/Nope", "arguments", List.of())));

        assertEquals("FAILED", operation.get("status").asText());
        // Only the part naming the missing node must appear in the reason; any surrounding text is
        // ignored.
        assertTrue(operation.get("failureReason").asText().contains("Couldn't get node from address space: ns=2;s=Methods/Nope"),
                operation.toString());
    }
}
