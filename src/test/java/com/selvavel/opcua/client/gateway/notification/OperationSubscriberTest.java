package com.selvavel.opcua.client.gateway.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Operations on the gateway device, which short polling never asks for, reach the gateway by
 * the notification long poll.
 */
class OperationSubscriberTest extends GatewayTest {

    @Test
    void receivesOperationsOfTheGatewayDevice() {
        // The long poll starts where the platform stands when it subscribes, shortly after the
        // bootstrap; a connected server shows that the gateway is that far.
        addConnectedServer(clientConfig());

        JsonNode operation = runOperation(gatewayId(), "c8y_ua_command_ReadValue",
                Map.of("nodes", List.of("ns=2;s=Variables/Byte")));

        // The gateway device is no OPC UA server and has none as parent.
        assertEquals("FAILED", operation.get("status").asText());
        assertEquals("Internal error: UA Server is not resolvable / not connected!", operation.get("failureReason").asText());
    }
}
