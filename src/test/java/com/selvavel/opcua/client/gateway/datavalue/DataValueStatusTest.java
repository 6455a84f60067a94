/*
 * Connects a scanned server, posts a cyclic-read device type for one UInt16 node and waits for a
 * first measurement. It then sets a bad status on that node in the device. It expects a WARNING
 * alarm on the server, with the alarm's id listed under the node in
 * c8y_ua_DataValueAbnormalAlarms. Setting the status back to 0 must clear that alarm, and the
 * server must then list no active alarm.
 */
package com.selvavel.opcua.client.gateway.datavalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A value read with an abnormal status raises an alarm on the server, listed in the
 * server's active abnormal alarms, and the alarm is cleared when the value is good again.
 */
class DataValueStatusTest extends GatewayTest {

    /**
     * Device types posted by this class are disabled once all its tests have run.
     */
    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    private static final String NODE = "ns=2;s=Variables/UInt16";

    @Test
    void abnormalStatusRaisesAnAlarmThatAGoodValueClears() throws Exception {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        String dt = DeviceTypes.post(serverId, "Status watch", "\"subscriptionType\":{\"type\":\"CyclicRead\",\"cyclicReadParameters\":{\"rate\":500}},"
                + "\"mappings\":[{\"browsePath\":[\"2:UInt16\"],\"measurementCreation\":{\"type\":\"c8y_UInt16\"}}]");
        String deviceId = DeviceTypes.sourceDevice(serverId, dt, "Variables");
        // Waiting for one measurement makes sure the cyclic reads are running before the status
        // changes.
        DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_UInt16&source=" + deviceId, "measurements", 1);
        // The long is appended in decimal, so the type ends in _Bad_SensorFailure_2156658688 after
        // the node id.
        String type = "c8y_ua_DataValueAbnormal_" + NODE + "_Bad_SensorFailure_" + 0x808C0000L;

        standIns.device.setStatus(NODE, 0x808C0000L);
        List<JsonNode> alarms;
        try {
            alarms = DeviceTypes.awaitAtLeast("/alarm/alarms?source=" + serverId + "&type=" + PlatformApi.enc(type), "alarms", 1);
            assertEquals("WARNING", alarms.get(0).get("severity").asText());
            assertEquals("ACTIVE", alarms.get(0).get("status").asText());
            String alarmId = alarms.get(0).get("id").asText();
            PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                    mo -> mo.at("/c8y_ua_DataValueAbnormalAlarms").path(NODE).asText().equals(alarmId), DeviceTypes.TIMEOUT,
                    "the active alarm in the server");
        } finally {
            // The status is reset in finally, so a failed assertion does not leave the node bad
            // for later tests.
            standIns.device.setStatus(NODE, 0);
        }

        // The alarm is fetched again by the id found above. It must turn CLEARED and still name
        // Bad_SensorFailure in its text.
        JsonNode cleared = PlatformApi.await(() -> api.get("/alarm/alarms/" + alarms.get(0).get("id").asText()),
                alarm -> alarm.get("status").asText().equals("CLEARED"), DeviceTypes.TIMEOUT, "the alarm to be cleared");
        assertTrue(cleared.get("text").asText().contains("Bad_SensorFailure"), cleared.toString());
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                mo -> mo.at("/c8y_ua_DataValueAbnormalAlarms").isEmpty(), DeviceTypes.TIMEOUT, "no active alarm in the server");
    }
}
