/*
 * Adds a server with alarm status mappings and posts two types: one turns UA events of the Machine
 * node into platform events, the other turns its alarms into platform alarms. Selected attributes
 * are referenced by index: ${0} is Message, ${1} Severity and ${2} the 2:Counter field. Alarm
 * states are collected across successive polls, since one listing need not show both the
 * acknowledged and the cleared alarm.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * UA events and alarms of the device become platform events and alarms through the device
 * type's UA event mappings: placeholders take the selected fields, the alarm severity comes from
 * the severity map and its status from the server's alarm status mappings.
 */
class UaEventMappingsTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    @Test
    void eventsAndAlarmsOfTheDeviceBecomePlatformEventsAndAlarms() {
        ObjectNode config = DeviceTypes.scanning(clientConfig());
        // Conditions on the selected fields: a non-retained alarm maps to CLEARED, an acknowledged
        // and retained one to ACKNOWLEDGED, and default gives ACTIVE.
        config.set("alarmStatusMappings", PlatformApi.json("{\"Retain == false\":\"CLEARED\","
                + "\"AckedState.text == 'Acknowledged' and Retain\":\"ACKNOWLEDGED\",\"default\":\"ACTIVE\"}"));
        String serverId = DeviceTypes.scanned(addConnectedServer(config));
        String eventsType = DeviceTypes.post(serverId, "Machine events", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"uaEventMappings\":[{\"browsePath\":[\"2:Machine\"],\"eventTypeId\":\"ns=2;s=StandInEventType\","
                + "\"attributes\":[\"Message\",\"Severity\",\"2:Counter\"],"
                + "\"eventCreation\":{\"type\":\"c8y_MachineEvent\",\"text\":\"${0} (counter ${2}, severity ${1})\"}}]");
        String alarmsType = DeviceTypes.post(serverId, "Machine alarms", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"uaEventMappings\":[{\"browsePath\":[\"2:Machine\"],\"eventTypeId\":\"i=2915\","
                + "\"attributes\":[\"Message\",\"Severity\",\"AckedState\",\"Retain\"],"
                + "\"alarmCreation\":{\"type\":\"c8y_HighTemperature\",\"text\":\"${0}\"}}]");
        // Both types' devices are looked up on the StandIn root node.
        String eventsDevice = DeviceTypes.sourceDevice(serverId, eventsType, "StandIn");
        String alarmsDevice = DeviceTypes.sourceDevice(serverId, alarmsType, "StandIn");

        JsonNode event = DeviceTypes.await("/event/events?type=c8y_MachineEvent&source=" + eventsDevice, "events",
                list -> list.stream().anyMatch(e -> e.get("text").asText().startsWith("Periodic event")), "a machine event")
                .stream().filter(e -> e.get("text").asText().startsWith("Periodic event")).findFirst().get();
        // The back-reference \1 requires the counter to equal the number in the message, and the
        // severity must be a whole number of hundreds, e.g. "Periodic event 7 (counter 7, severity
        // 500)".
        assertTrue(event.get("text").asText().matches("Periodic event (\\d+) \\(counter \\1, severity \\d00\\)"), event.toString());
        assertTrue(event.has("c8y_ua_SourceNodeId_ns=2;s=Machine"));

        Set<String> seen = new HashSet<>();
        // The predicate adds status and severity pairs to seen on every poll, so states observed
        // at different times still count together.
        PlatformApi.await(() -> api.list("/alarm/alarms?type=c8y_HighTemperature&source=" + alarmsDevice, "alarms"), alarms -> {
            alarms.forEach(alarm -> seen.add(alarm.get("status").asText() + " " + alarm.get("severity").asText()));
            // MAJOR in both pairs shows the UA severity was translated through the severity map.
            return seen.contains("ACKNOWLEDGED MAJOR") && seen.contains("CLEARED MAJOR");
        }, DeviceTypes.TIMEOUT, "the alarm to be acknowledged and cleared");
        JsonNode alarm = api.list("/alarm/alarms?type=c8y_HighTemperature&source=" + alarmsDevice, "alarms").get(0);
        // Only the start of the text is checked, since ${0} fills in the alarm's full Message.
        assertTrue(alarm.get("text").asText().startsWith("Temperature is"), alarm.toString());
    }
}
