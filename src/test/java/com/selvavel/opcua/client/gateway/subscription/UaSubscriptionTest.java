/*
 * Checks that a subscription device type's absolute deadband of 2.5 filters what reaches the
 * platform. Once at least three c8y_Tick measurements have arrived for the source device, they are
 * ordered by time, and every step between neighbours must be at least 3.
 */
package com.selvavel.opcua.client.gateway.subscription;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A device type with subscription type "Subscription" monitors its nodes in a UA
 * subscription; the monitored items take the type's parameters (here an absolute deadband).
 */
class UaSubscriptionTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    @Test
    void monitoredItemsReportChangesBeyondTheDeadband() {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        String deviceTypeId = DeviceTypes.post(serverId, "Subscribed", "\"subscriptionType\":{\"type\":\"Subscription\","
                + "\"subscriptionParameters\":{\"samplingRate\":200,\"deadbandType\":\"Absolute\",\"deadbandValue\":2.5}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Tick\",\"fragmentName\":\"c8y_Tick\",\"series\":\"t\"}}]");
        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "Simulation");

        List<JsonNode> measurements = new ArrayList<>(
                DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Tick&source=" + deviceId, "measurements", 3));
        // Time strings are compared as text, which orders them correctly as long as they share one
        // format.
        measurements.sort(Comparator.comparing(m -> m.get("time").asText()));

        for (int i = 1; i < measurements.size(); i++) {
            // With a deadband of 2.5 and integer values, any reported change is at least 3. For
            // example, 10 to 12 is filtered out while 10 to 13 passes. A falling value gives a
            // negative step and would also fail.
            long step = measurements.get(i).at("/c8y_Tick/t/value").asLong() - measurements.get(i - 1).at("/c8y_Tick/t/value").asLong();
            assertTrue(step >= 3, "a change within the deadband was reported: " + measurements);
        }
    }
}
