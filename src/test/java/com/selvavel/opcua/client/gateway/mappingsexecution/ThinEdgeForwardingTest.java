/*
 * Starts a gateway of its own that forwards mapped data to a local MQTT broker, and reads
 * everything published there back. Before the application starts, the dynamic property source
 * accepts the device request and points the gateway at a fresh database directory and at the
 * broker. It also subscribes a reader to all topics, so messages holds every message in arrival
 * order. Tests then post device types against a lazily added server and wait for the first
 * non-empty payload on each expected topic.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * With gateway.thinEdge.useForDataForwarding the mapped data goes to the local MQTT broker
 * (the thin-edge topics te/device/<source>///m|e|a/<type>, custom actions to their endpoint as
 * topic), merged cyclic reads as one measurement and one event per read. A gateway of its own
 * with a mosquitto broker of its own.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = {
        "commandline.enabled=false",
        "gateway.identifier=" + ThinEdgeForwardingTest.IDENTIFIER,
        "gateway.bootstrap.delay=300",
        "gateway.childrenAddedOrRemoveCheck.interval=1000",
        "gateway.subscriptionUpdate.interval=2000",
        "gateway.operation.autoScanAddressSpace=false",
        "gateway.thinEdge.useForDataForwarding=true",
        "gateway.mappings.mergeCyclicRead=true"})
class ThinEdgeForwardingTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    static final String IDENTIFIER = "forwarding-gateway";

    private static final StandIns standIns = StandIns.get();
    private static final PlatformApi api = standIns.api;
    private static final List<String[]> messages = new CopyOnWriteArrayList<>();
    private static String brokerUrl;
    private static String serverId;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws Exception {
        // This runs before the application context is built, so the request for this identifier is
        // accepted before the gateway starts.
        api.acceptDeviceRequest(IDENTIFIER);
        // A fresh temporary database directory keeps this gateway's state apart from the other
        // gateways' state.
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        registry.add("C8Y.baseUrl", standIns::baseUrl);
        registry.add("gateway.db.baseDir", () -> dbDir);
        brokerUrl = StandIns.mqttBroker();
        registry.add("gateway.thinEdge.mqttServerURL", () -> brokerUrl);
        MqttClient reader = new MqttClient(brokerUrl, "forwarding-test-reader", new MemoryPersistence());
        reader.connect();
        // The # filter records every topic; each payload is decoded as UTF-8 and kept with its
        // topic as a two-element array.
        reader.subscribe("#", (topic, message) -> messages.add(new String[] {topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));
    }

    // Same synchronized lazy pattern as the other test classes, but the server is added to this
    // gateway by its identifier.
    private static synchronized String server() {
        if (serverId == null) {
            serverId = DeviceTypes.scanned(DeviceTypes.addConnectedServer(IDENTIFIER,
                    DeviceTypes.scanning(PlatformApi.json("{\"serverUrl\":\"" + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\","
                            + "\"userIdentityMode\":\"Anonymous\",\"timeout\":30,\"statusCheckInterval\":1,\"targetConnectionState\":\"enabled\"}"))));
        }
        return serverId;
    }

    /** The first message with a payload on the topic. */
    private static JsonNode awaitMessage(String topic) {
        // Empty payloads are skipped, because an empty message on an alarm topic marks the alarm
        // as cleared, as checked below.
        String[] message = PlatformApi.await(() -> messages.stream().filter(m -> m[0].equals(topic) && !m[1].isEmpty()).findFirst().orElse(null),
                m -> m != null, DeviceTypes.TIMEOUT, "a message on " + topic);
        return PlatformApi.json(message[1]);
    }

    @Test
    void measurementsEventsAlarmsAndCustomActionsGoToTheirTopics() {
        String dt = DeviceTypes.post(server(), "Forwarded", "\"subscriptionType\":{\"type\":\"Subscription\",\"subscriptionParameters\":{\"samplingRate\":200}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_TeCount\",\"series\":\"t\"},"
                + "\"customAction\":{\"endpoint\":\"maps/custom\",\"bodyTemplate\":\"{\\\"node\\\":\\\"${nodeId}\\\",\\\"device\\\":\\\"${deviceId}\\\"}\"}},"
                + "{\"browsePath\":[\"2:String\"],\"eventCreation\":{\"type\":\"c8y_TeText\",\"text\":\"Got ${value}\"}},"
                + "{\"browsePath\":[\"2:Boolean\"],\"alarmCreation\":{\"type\":\"c8y_TeEven\",\"text\":\"Even tick\",\"severity\":\"MINOR\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");
        // Topic prefix for the device: te/device/<id> followed by empty segments and then channel
        // and type, e.g. te/device/42///m/c8y_TeCount.
        String te = "te/device/" + deviceId + "///";

        JsonNode measurement = awaitMessage(te + "m/c8y_TeCount");
        // Without a fragmentName, the fragment is derived from the node id with its punctuation
        // removed: ns=2;s=Simulation/Int32 gives measurement_ns2sSimulationInt32, with series t.
        assertTrue(measurement.at("/measurement_ns2sSimulationInt32/t").asLong() > 0, measurement.toString());
        JsonNode event = awaitMessage(te + "e/c8y_TeText");
        assertTrue(event.get("text").asText().startsWith("Got {"), event.toString());
        assertTrue(event.at("/c8y_ua_DataValue/value/value").asText().startsWith("tick "), event.toString());
        JsonNode alarm = awaitMessage(te + "a/c8y_TeEven");
        assertEquals("MINOR", alarm.get("severity").asText());
        // An empty message on the same alarm topic means the alarm was cleared after the Boolean
        // turned false.
        PlatformApi.await(() -> messages.stream().anyMatch(m -> m[0].equals(te + "a/c8y_TeEven") && m[1].isEmpty()), cleared -> cleared,
                DeviceTypes.TIMEOUT, "the alarm to be cleared");
        // The custom action's endpoint is used as the MQTT topic itself.
        JsonNode custom = awaitMessage("maps/custom");
        assertEquals(deviceId, custom.get("device").asText());
        // Forwarding also gives the device an external id of the form
        // thin-edge-device:device:<id>.
        List<String> externalIds = api.get("/identity/globalIds/" + deviceId + "/externalIds").findValuesAsText("externalId");
        assertTrue(externalIds.contains("thin-edge-device:device:" + deviceId), externalIds.toString());
    }

    /**
     * Merged cyclic reads: one measurement and one event per read with all nodes of the type; a
     * text mapped to an event, or a time mapped by mistake to a measurement (an alarm tells of it),
     * does not spoil the measurement.
     */
    @Test
    void mergedCyclicReadsGoOutAsOneMeasurementAndOneEvent() {
        // Cyclic read every 500 ms; with merging, all mapped values of one read go out together
        // instead of per node.
        String dt = DeviceTypes.post(server(), "Merged", "\"subscriptionType\":{\"type\":\"CyclicRead\",\"cyclicReadParameters\":{\"rate\":500}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                + "{\"browsePath\":[\"2:Float\"],\"measurementCreation\":{\"type\":\"any\",\"fragmentName\":\"c8y_Merged\",\"series\":\"float\"}},"
                + "{\"browsePath\":[\"2:UInt64\"],\"measurementCreation\":{\"type\":\"any\",\"fragmentName\":\"c8y_Merged\",\"series\":\"uint64\"}},"
                + "{\"browsePath\":[\"2:String\"],\"eventCreation\":{\"type\":\"c8y_TeMergedText\",\"text\":\"${value}\"}},"
                + "{\"browsePath\":[\"2:DateTime\"],\"measurementCreation\":{\"type\":\"any\",\"fragmentName\":\"c8y_Merged\",\"series\":\"time\"}}]");
        String deviceId = DeviceTypes.sourceDevice(server(), dt, "Simulation");
        String te = "te/device/" + deviceId + "///";

        // A merged measurement has the fixed type c8y_OpcuaMeasurement, so the per-mapping type
        // "any" never becomes a topic.
        JsonNode measurement = awaitMessage(te + "m/c8y_OpcuaMeasurement");
        assertTrue(measurement.at("/c8y_Merged/float").isNumber(), measurement.toString());
        assertTrue(measurement.at("/c8y_Merged/uint64").isNumber(), measurement.toString());
        JsonNode event = awaitMessage(te + "e/c8y_OpcuaEvent");
        // The merged event has a fixed text and carries each event mapping's value under that
        // mapping's type as a fragment.
        assertEquals("Cyclic read value", event.get("text").asText());
        assertTrue(event.has("c8y_TeMergedText"), event.toString());
        Set<String> topics = messages.stream().map(m -> m[0]).filter(t -> t.startsWith(te)).collect(Collectors.toSet());
        // Exactly three topics under the device: the DateTime mapped to a measurement only raises
        // the invalid data type alarm and adds no other topic.
        assertEquals(Set.of(te + "m/c8y_OpcuaMeasurement", te + "e/c8y_OpcuaEvent", te + "a/opcuaInvalidMappingDataType"), topics);
    }
}
