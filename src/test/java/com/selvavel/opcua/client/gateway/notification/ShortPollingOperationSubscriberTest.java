package com.selvavel.opcua.client.gateway.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.operation.ServerLinkedLater;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Operations that the notification long poll never delivers (created before their server was
 * linked) reach the gateway by short polling, on the server and on its child devices.
 */
class ShortPollingOperationSubscriberTest extends GatewayTest {

    private static final String ROOT = "nsu=urn:standin:opcua:device;s=Variables";

    @Test
    void runsOperationsCreatedBeforeTheServerWasLinked() {
        String serverId = ServerLinkedLater.create(api, "Short polled server", clientConfig());
        String deviceId = api.post("/inventory/managedObjects/" + serverId + "/childDevices",
                PlatformApi.json("{\"name\":\"Mapped device\",\"type\":\"c8y_OpcuaDevice\",\"c8y_IsDevice\":{}}")).get("id").asText();
        api.post("/identity/globalIds/" + deviceId + "/externalIds", PlatformApi.json(
                "{\"type\":\"c8y_OpcuaDevice\",\"externalId\":\"tId:1;sId=" + serverId + ";" + ROOT + "\"}"));
        String onServer = api.createOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", List.of("ns=2;s=Variables/Byte")));
        // On a mapped device the operation runs on its parent server; a node outside the device's
        // root node raises an alarm on the device.
        String onDevice = api.createOperation(deviceId, "c8y_ua_command_ReadValue", Map.of("nodes", List.of("ns=2;s=Simulation/Int32")));

        ServerLinkedLater.link(api, gatewayId(), serverId);

        JsonNode server = api.awaitOperation(onServer, TIMEOUT);
        assertEquals("SUCCESSFUL", server.get("status").asText());
        assertEquals(8, value(server, "ns=2;s=Variables/Byte").asInt());
        JsonNode device = api.awaitOperation(onDevice, TIMEOUT);
        assertEquals("SUCCESSFUL", device.get("status").asText());
        assertTrue(value(device, "ns=2;s=Simulation/Int32").asInt() > 0);
        String alarmType = "c8y_OPCUAOperationNotAncestorNode_nsu=urn:standin:opcua:device;s=Simulation/Int32";
        PlatformApi.await(() -> api.list("/alarm/alarms?source=" + deviceId, "alarms"),
                alarms -> alarms.stream().anyMatch(a -> a.get("type").asText().equals(alarmType)
                        && a.get("severity").asText().equals("WARNING")),
                TIMEOUT, "alarm " + alarmType);
    }

    /**
     * The short poll fails an operation whose command does not fit its class, and resubscribes the
     * long poll that stuck on it, so later operations of the server still run.
     */
    @Test
    void failsAnUnreadableOperationAndRunsTheNextOnes() {
        String serverId = addConnectedServer(clientConfig());

        JsonNode unreadable = runOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", 5));
        JsonNode next = runOperation(serverId, "c8y_ua_command_ReadValue", Map.of("nodes", List.of("ns=2;s=Variables/Byte")));

        assertEquals("FAILED", unreadable.get("status").asText());
        assertEquals("Error parsing operation JSON! This operation is not supported.", unreadable.get("failureReason").asText());
        assertEquals("SUCCESSFUL", next.get("status").asText());
    }

    static JsonNode value(JsonNode operation, String node) {
        try {
            return PlatformApi.JSON.readTree(operation.get("c8y_Command").get("result").asText())
                    .get("results").get(node).get("13").get("value").get("value");
        } catch (Exception e) {
            throw new AssertionError(operation.toString(), e);
        }
    }
}
