package com.selvavel.opcua.client.gateway.cyclicreader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A device type with subscription type "CyclicRead" reads its nodes at the given rate,
 * whether they changed or not.
 */
class CyclicReadTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    @Test
    void readsAtTheRateEvenWithoutChange() {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        String deviceTypeId = DeviceTypes.post(serverId, "Read cyclically", "\"subscriptionType\":{\"type\":\"CyclicRead\","
                + "\"cyclicReadParameters\":{\"rate\":250}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Read\",\"fragmentName\":\"c8y_Read\",\"series\":\"t\"}}]");
        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "Simulation");

        List<JsonNode> measurements = DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Read&source=" + deviceId, "measurements", 6);

        // The stand-in changes the value once a second, so reads four times a second see it repeat.
        long distinct = measurements.stream().map(m -> m.at("/c8y_Read/t/value").asLong()).distinct().count();
        assertTrue(distinct < measurements.size(), "no value was read twice: " + measurements);
    }
}
