package com.selvavel.opcua.client.gateway.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the executor and the handler base decide before and around a handler.
 */
class OperationExecutorTest extends GatewayTest {

    private static final Map<String, Object> READ = Map.of("nodeAttrs", Map.of("ns=2;s=Variables/ReadOnly", Map.of("13", "")));

    private static String serverId;

    /** One server for this class, added by its first test (a @BeforeAll would run before the gateway starts). */
    @BeforeEach
    void server() {
        if (serverId == null) {
            serverId = addConnectedServer(clientConfig());
        }
    }

    @Test
    void failsAnOperationThatNoHandlerSupports() {
        JsonNode operation = runOperation(serverId, "c8y_Restart", Map.of());

        assertEquals("FAILED", operation.get("status").asText());
        assertEquals("Operation is not supported!", operation.get("failureReason").asText());
    }

    /** Only a type marked as expiring takes an expiration time. */
    @Test
    void failsAnExpiredOperation() {
        Map<String, Object> expired = new HashMap<>(READ);
        expired.put("expirationTime", "2020-01-01T00:00:00.000Z");
        JsonNode readComplex = runOperation(serverId, "c8y_ua_command_ReadComplex", expired);
        JsonNode readValue = runOperation(serverId, "c8y_ua_command_ReadValue",
                Map.of("nodes", List.of("ns=2;s=Variables/ReadOnly"), "expirationTime", "2099-01-01T00:00:00.000Z"));

        assertEquals("FAILED", readComplex.get("status").asText());
        assertEquals("Operation expired", readComplex.get("failureReason").asText());
        assertEquals("FAILED", readValue.get("status").asText());
        assertEquals("Expiration not supported for this operation type", readValue.get("failureReason").asText());
    }

    /** An operation that ran is not run again when it comes back as PENDING. */
    @Test
    void doesNotRunAnOperationTwice() throws Exception {
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadComplex", READ);
        assertEquals("SUCCESSFUL", operation.get("status").asText());

        String id = operation.get("id").asText();
        api.put("/devicecontrol/operations/" + id, PlatformApi.json("{\"status\":\"PENDING\"}"));
        // Both the notification and the next short poll deliver it again.
        Thread.sleep(3000);

        assertEquals("PENDING", api.get("/devicecontrol/operations/" + id).get("status").asText());
    }

    /**
     * The short poll hands over all pending operations of a server at once; those that find the
     * queue (100) full are failed. 201 fill it even if the queue is drained once meanwhile.
     */
    @Test
    void failsOperationsThatFindTheQueueFull() {
        String server = ServerLinkedLater.create(api, "Busy server", clientConfig());
        List<String> ids = IntStream.range(0, 201).parallel()
                .mapToObj(i -> api.createOperation(server, "c8y_Restart", Map.of())).collect(Collectors.toList());

        ServerLinkedLater.link(api, gatewayId(), server);

        Set<String> reasons = ids.stream()
                .map(id -> api.awaitOperation(id, TIMEOUT).get("failureReason").asText()).collect(Collectors.toSet());
        assertEquals(Set.of("Agent operation queue is full!", "Operation is not supported!"), reasons);
    }
}
