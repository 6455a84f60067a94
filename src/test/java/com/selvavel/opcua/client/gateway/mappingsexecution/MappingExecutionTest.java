/*
 * Posts one device type per test, each bound to a server that is created once and shared by all
 * tests of the class. Each test waits for the gateway's source device on the Simulation root, then
 * polls the platform or the sink for the measurements, alarms, events or posts the mapping should
 * produce. Results are queried with the device id as source, so tests whose types map the same
 * nodes do not see each other's output. The types stay enabled until the class ends, when
 * disablePosted turns them off.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Values of mapped nodes become measurements, events, alarms and HTTP posts,
 * historic values too, queued and sent per processing mode.
 */
class MappingExecutionTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    /**
     * Subscription with a 200 ms sampling rate, put in front of the mapping fields by the tests
     * that need values to keep changing.
     */
    private static final String SIMULATION = "\"subscriptionType\":{\"type\":\"Subscription\",\"subscriptionParameters\":{\"samplingRate\":200}},";

    private static String serverId;

    /**
     * Synchronized lazy creation, so tests share one connected and scanned server whatever order
     * they run in, instead of each adding one.
     */
    private static synchronized String server() {
        if (serverId == null) {
            serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        }
        return serverId;
    }

    @Test
    void measurementsCarryFragmentSeriesUnitAndSourceNode() {
        String dt = DeviceTypes.post(server(), "Measurements", SIMULATION + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Count\",\"fragmentName\":\"c8y_Counter\","
                + "\"series\":\"ticks\",\"unit\":\"t\",\"staticFragments\":[\"c8y_FromTest\"]}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        // The exact value depends on when the node was read, so only its sign is checked below.
        JsonNode measurement = DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Count&source=" + deviceId, "measurements", 1).get(0);

        assertTrue(measurement.at("/c8y_Counter/ticks/value").asLong() > 0, measurement.toString());
        assertEquals("t", measurement.at("/c8y_Counter/ticks/unit").asText());
        // The source node id is part of a fragment name; only the fragment's presence is checked.
        assertTrue(measurement.has("c8y_ua_SourceNodeId_ns=2;s=Simulation/Int32"));
        assertTrue(measurement.has("c8y_FromTest"));
    }

    @Test
    void aValueThatIsNoNumberRaisesTheInvalidDataTypeAlarm() {
        String dt = DeviceTypes.post(server(), "Text as measurement", SIMULATION + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:String\"],\"measurementCreation\":{\"type\":\"c8y_Text\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        // A string cannot become a measurement, so the gateway raises a MAJOR alarm that names the
        // node and creates no measurement of the type.
        JsonNode alarm = DeviceTypes.awaitAtLeast("/alarm/alarms?type=opcuaInvalidMappingDataType&source=" + deviceId, "alarms", 1).get(0);

        assertEquals("MAJOR", alarm.get("severity").asText());
        assertTrue(alarm.get("text").asText().contains("nodeId: ns=2;s=Simulation/String"), alarm.toString());
        assertEquals(0, api.list("/measurement/measurements?type=c8y_Text&source=" + deviceId, "measurements").size());
    }

    @Test
    void eventsTakeTheValueInTheirTextAndTheDataValueFragment() {
        String dt = DeviceTypes.post(server(), "Events", SIMULATION + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:String\"],\"eventCreation\":{\"type\":\"c8y_Tick\",\"text\":\"Got ${value}\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        JsonNode event = DeviceTypes.awaitAtLeast("/event/events?type=c8y_Tick&source=" + deviceId, "events", 1).get(0);

        // The data value fragment holds the raw value, while ${value} in the text renders as a
        // whole object starting with a brace that contains that same value.
        String tick = event.at("/c8y_ua_DataValue/value/value").asText();
        assertTrue(tick.startsWith("tick "), event.toString());
        assertTrue(event.get("text").asText().startsWith("Got {"), event.toString());
        assertTrue(event.get("text").asText().contains(tick));
        // Status code 0 is the Good status in OPC UA.
        assertEquals(0, event.at("/c8y_ua_DataValue/statusCode").asInt());
        assertTrue(event.has("c8y_ua_SourceNodeId_ns=2;s=Simulation/String"));
    }

    @Test
    void anAlarmIsRaisedOnTrueAndClearedOnFalse() {
        String dt = DeviceTypes.post(server(), "Alarms", SIMULATION + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Boolean\"],\"alarmCreation\":{\"type\":\"c8y_EvenTick\",\"text\":\"Even tick\",\"severity\":\"MINOR\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        // Waits for a cleared alarm, which shows the alarm was raised on true and cleared on a
        // later false.
        List<JsonNode> alarms = DeviceTypes.await("/alarm/alarms?type=c8y_EvenTick&source=" + deviceId, "alarms",
                list -> list.stream().anyMatch(a -> a.get("status").asText().equals("CLEARED")), "a raised and cleared alarm");

        JsonNode alarm = alarms.get(0);
        assertEquals("MINOR", alarm.get("severity").asText());
        assertEquals("Even tick", alarm.get("text").asText());
        assertTrue(alarm.has("c8y_ua_SourceNodeId_ns=2;s=Simulation/Boolean"));
    }

    @Test
    void customActionsPostTheirBodyAndAFailingEndpointRaisesTheAggregatedAlarm() {
        // The path contains the server id, keeping these records apart from other tests' sink
        // posts.
        String path = "/sink/maps-" + server();
        // Once the placeholders are filled, the body template is a JSON object; ${value} is left
        // unquoted because it renders as an object itself.
        String dt = DeviceTypes.post(server(), "Custom action", SIMULATION + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Int32\"],\"customAction\":{\"endpoint\":\"" + standIns.baseUrl() + path + "\","
                + "\"headers\":{\"X-Source\":\"gateway\"},"
                + "\"bodyTemplate\":\"{\\\"server\\\":\\\"${serverId}\\\",\\\"node\\\":\\\"${nodeId}\\\",\\\"device\\\":\\\"${deviceId}\\\",\\\"value\\\":${value}}\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        // Polls the sink until it has recorded a post on this path, then parses the first body.
        JsonNode post = PlatformApi.await(() -> sinkRecords(path), list -> !list.isEmpty(), DeviceTypes.TIMEOUT, "a post").get(0);
        JsonNode body = PlatformApi.json(post.get("body").asText());
        assertEquals(server(), body.get("server").asText());
        assertEquals("ns=2;s=Simulation/Int32", body.get("node").asText());
        assertEquals(deviceId, body.get("device").asText());
        assertTrue(body.at("/value/value/value").asLong() > 0, body.toString());
        assertEquals("gateway", post.at("/headers/X-source").asText());

        // From here on the sink refuses posts, so the gateway raises one aggregated alarm whose
        // count is at least one.
        api.put("/sink-status", Map.of("status", 500));
        try {
            JsonNode alarm = DeviceTypes.awaitAtLeast("/alarm/alarms?type=opcuaHttpPostError&source=" + deviceId, "alarms", 1).get(0);
            assertEquals("MAJOR", alarm.get("severity").asText());
            assertTrue(alarm.get("text").asText().endsWith("returned status code: 500"), alarm.toString());
            assertTrue(alarm.get("actualCount").asInt() >= 1, alarm.toString());
        } finally {
            // The shared sink status is restored even if the alarm never appears.
            api.put("/sink-status", Map.of("status", 200));
        }
    }

    @Test
    void historicValuesAreMappedWithTheHistoricTag() {
        // No subscription: values come only from the historic read operation below.
        String dt = DeviceTypes.post(server(), "Historic", "\"subscriptionType\":{\"type\":\"None\"},\"mappings\":[{\"browsePath\":[\"2:Historized\"],"
                + "\"measurementCreation\":{\"type\":\"c8y_History\",\"fragmentName\":\"c8y_History\",\"series\":\"h\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");
        // The historic read starts only after the type is applied, so the values read find their
        // mapping.
        DeviceTypes.applied(server(), dt);
        Instant now = Instant.now();

        // Reads the last ten seconds of the node's history with tag TAG; the results arrive as
        // measurements whose type and fragment get the _Historic suffix.
        JsonNode operation = runOperation(server(), "c8y_ua_command_HistoricReadOperation", Map.of("nodeId", "ns=2;s=Simulation/Historized",
                "dateFrom", now.minusSeconds(10).toString(), "dateTo", now.toString(), "tagType", "TAG"));

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        assertTrue(operation.at("/c8y_Command/result").asText().endsWith(" historic read values are processed"), operation.toString());
        // The operation result only reports that values were processed; at least nine must
        // actually arrive as measurements on the device.
        List<JsonNode> measurements = DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_History_Historic&source=" + deviceId,
                "measurements", 9);
        assertTrue(measurements.get(0).at("/c8y_History_Historic/h/value").isNumber(), measurements.get(0).toString());
    }

    @Test
    void dataGoesOutInTheProcessingModeOfTheTypeOrOfItsAction() {
        // The type is TRANSIENT, but the Int32 action overrides it with PERSISTENT, while UInt64
        // keeps the type's mode.
        String dt = DeviceTypes.post(server(), "Transient", "\"processingMode\":\"TRANSIENT\"," + SIMULATION
                + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Kept\",\"overriddenProcessingMode\":\"PERSISTENT\"}},"
                + "{\"browsePath\":[\"2:UInt64\"],\"measurementCreation\":{\"type\":\"c8y_NotKept\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");

        // Once three persistent measurements are stored, the transient ones from the same reads
        // are expected never to be stored, so their count must be zero.
        DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Kept&source=" + deviceId, "measurements", 3);

        assertEquals(0, api.list("/measurement/measurements?type=c8y_NotKept&source=" + deviceId, "measurements").size());
    }

    /**
     * Same filtering by path as in the retry test, but whole records are kept so the headers can
     * be checked as well as the body.
     */
    private static List<JsonNode> sinkRecords(String path) {
        List<JsonNode> records = new ArrayList<>();
        api.get("/sink-records").get("records").forEach(r -> {
            if (r.get("path").asText().equals(path)) {
                records.add(r);
            }
        });
        return records;
    }
}
