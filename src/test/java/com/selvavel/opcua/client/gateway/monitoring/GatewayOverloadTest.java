/*
 * The test runs against the separate platform process of OwnPlatformGatewayTest, with a queue
 * capacity of 3. Once a server is connected and monitoring has started, it freezes that process
 * and pushes measurements straight into the gateway's MeasurementRepository until more than
 * MAXIMUM_CAPACITY are waiting. It then resumes the process in a finally block. It expects the
 * overload alarm to end up cleared, a second ServerConnected event and the GatewayManager's OPC UA
 * connection flag back off.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.platform.repository.MeasurementRepository;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * While the platform stand-in is stopped the measurements wait to be flushed; once more wait
 * than gateway.repositories.maximumCapacity the gateway raises the overload alarm and closes its
 * OPC UA connections, and when the queues have drained it clears the alarm and connects again.
 */
class GatewayOverloadTest extends OwnPlatformGatewayTest {

    /**
     * Beans of the gateway running in this JVM, so the test can fill its queue and read its state
     * directly.
     */
    @Autowired
    private MeasurementRepository measurementRepository;

    @Autowired
    private GatewayManager gatewayManager;

    @Test
    void stopsOpcuaCommunicationWhileQueuesOverflowAndResumesWhenTheyDrain() throws Exception {
        String gatewayId = gatewayId();
        // The server points at the shared device, with autoReconnect on and a one-second status
        // check.
        String serverId = api.addServer(gatewayId, "Overload server", PlatformApi.json("{\"serverUrl\":\""
                + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\",\"userIdentityMode\":\"Anonymous\","
                + "\"timeout\":30,\"statusCheckInterval\":1,\"autoReconnect\":true,\"targetConnectionState\":\"enabled\"}"));
        // The query is reused: it returns 1 event before the overload and 2 or more after the
        // reconnect.
        String connectedEvents = "/event/events?source=" + serverId + "&type=c8y_ua_ServerConnected";
        PlatformApi.await(() -> api.list(connectedEvents, "events").size(), n -> n == 1, TIMEOUT, "the server to connect");
        // The queue check starts together with the monitoring, 20 s after the start.
        PlatformApi.await(() -> api.list("/measurement/measurements?source=" + gatewayId + "&type=c8y_gatewayMemory", "measurements"),
                measurements -> !measurements.isEmpty(), TIMEOUT, "the monitoring to start");

        // SIGSTOP freezes the platform, so flushes cannot finish and queued measurements stay
        // waiting.
        pausePlatform(true);
        try {
            // As the mappings do with each new value: a measurement of the server to the queue.
            PlatformApi.await(() -> {
                measurementRepository.addToQueue(measurement(serverId));
                return measurementRepository.getItemsWaitingToFlush();
            }, waiting -> waiting > MAXIMUM_CAPACITY, TIMEOUT, "measurements to wait for the stopped platform");
            // With checkQueueSizes at 300 ms, the queue check runs several times in this second
            // while the count is over capacity.
            Thread.sleep(1000);
        } finally {
            // Resumes the platform even when the wait fails, since a frozen process would leave
            // every later request hanging.
            pausePlatform(false);
        }

        // The platform is frozen while the overload occurs, so both the raise and the clear reach
        // it only after it resumes; the wait accepts only that final state.
        JsonNode alarm = PlatformApi.await(() -> api.list("/alarm/alarms?source=" + gatewayId + "&type=c8y_ua_GatewayOverload", "alarms"),
                alarms -> alarms.size() == 1 && alarms.get(0).get("status").asText().equals("CLEARED"), TIMEOUT,
                "the overload alarm to be raised and cleared").get(0);
        assertEquals("CRITICAL", alarm.get("severity").asText());
        assertEquals("Measurement Repository overflowed. Disabling OPC UA Server communication", alarm.get("text").asText());
        PlatformApi.await(() -> api.list(connectedEvents, "events").size(), n -> n >= 2, TIMEOUT, "the server to connect again");
        // The gateway must have lifted its disabling of OPC UA connections once the queues
        // drained.
        assertFalse(gatewayManager.isOpcuaConnectionDisabled());
    }

    /**
     * A minimal measurement with only a source id, a type and the current time, enough for the
     * repository to queue it.
     */
    private static MeasurementRepresentation measurement(String serverId) {
        MeasurementRepresentation measurement = new MeasurementRepresentation();
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(new GId(serverId));
        measurement.setSource(source);
        measurement.setType("c8y_Load");
        measurement.setDateTime(DateTime.now());
        return measurement;
    }
}
