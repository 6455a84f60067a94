/*
 * One test adds a connected server and then polls the platform REST API for the gateway's started
 * event, its firmware fragment and each monitoring measurement type. awaitMeasurement does the
 * polling for a single measurement type.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * On bootstrap the gateway reports its start and firmware version, and every
 * gateway.monitoring.interval the figures of its queues, threads, cyclic reads, memory, server
 * response times and connected servers.
 */
class GatewayMonitoringServiceTest extends GatewayTest {

    @Test
    void reportsStartVersionAndMonitoringMeasurements() {
        // Waits until the gateway is registered on the platform and returns its id.
        String gatewayId = gatewayId();
        // Without a connected server there would be no response times to report and the connected
        // count would stay at zero.
        String serverId = addConnectedServer(clientConfig());

        JsonNode started = PlatformApi.await(() -> api.list("/event/events?source=" + gatewayId + "&type=c8y_ua_GatewayStarted", "events"),
                events -> events.size() == 1, TIMEOUT, "the started event").get(0);
        // The started event's text names the gateway by its IDENTIFIER.
        assertEquals("Gateway [" + IDENTIFIER + ", OPC UA gateway] started", started.get("text").asText());
        JsonNode firmware = PlatformApi.await(() -> api.get("/inventory/managedObjects/" + gatewayId),
                gateway -> gateway.has("c8y_Firmware"), TIMEOUT, "the firmware fragment").get("c8y_Firmware");
        assertEquals("1.0.0", firmware.get("version").asText());

        // Each of these types must carry at least three series in its fragment.
        for (String type : List.of("c8y_gatewayRepositoryQueues", "c8y_gatewayActiveThreads", "c8y_gatewayCyclicReads", "c8y_gatewayMemory")) {
            JsonNode measurement = awaitMeasurement(gatewayId, type);
            assertTrue(measurement.get(type).size() >= 3, type + ": " + measurement);
        }
        assertTrue(awaitMeasurement(gatewayId, "c8y_gatewayMemory").get("c8y_gatewayMemory").get("max").get("value").asLong() > 0);
        // The newest report can predate the connect, so awaitMeasurement is repeated until one
        // counts at least one connected server.
        JsonNode connected = PlatformApi.await(() -> awaitMeasurement(gatewayId, "c8y_connectedServers"),
                m -> m.get("c8y_connectedServers").get("connected servers").get("value").asInt() >= 1, TIMEOUT, "a connected server");
        assertTrue(connected.get("c8y_connectedServers").has("disconnected servers"));
        // Response times are also written with the server device as their source, in milliseconds.
        assertEquals("ms", awaitMeasurement(serverId, "c8y_serverResponseTime").get("c8y_serverResponseTime").get("response_time").get("unit").asText());
        // The gateway device must also hold at least one response-time measurement with a series.
        PlatformApi.await(() -> api.list("/measurement/measurements?source=" + gatewayId + "&type=c8y_serverResponseTime", "measurements"),
                all -> all.stream().anyMatch(m -> m.get("c8y_serverResponseTime").size() >= 1), TIMEOUT, "the gateway's response times");
    }

    /** The newest measurement of the type from the source. */
    private static JsonNode awaitMeasurement(String source, String type) {
        // Fails after TIMEOUT if the source has no measurement of the type yet.
        List<JsonNode> all = PlatformApi.await(() -> api.list("/measurement/measurements?source=" + source + "&type=" + type, "measurements"),
                measurements -> !measurements.isEmpty(), TIMEOUT, type + " of " + source);
        // Takes the last element, in the order the platform lists the measurements.
        return all.get(all.size() - 1);
    }
}
