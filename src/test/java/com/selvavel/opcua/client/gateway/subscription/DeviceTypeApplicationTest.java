/*
 * Checks how the gateway applies and un-applies device types on a scanned server, using the
 * DeviceTypes helper to post and update types and to wait for platform data. Each test connects
 * its own server, posts a type matched to it, and obtains the source device made for one root
 * node. It then watches the platform for devices, measurements and c8y_ua_DeviceTypeApplied or
 * c8y_ua_DeviceTypeUnapplied events as the type changes. All checks poll the platform, because the
 * gateway acts on its own intervals.
 */
package com.selvavel.opcua.client.gateway.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A matched device type is applied: a source device is made under the server, the
 * subscriptions are set up and an applied event is written; disabling the type un-applies it.
 */
class DeviceTypeApplicationTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        // Runs once after every test in this class, so the types posted here are disabled before
        // other classes continue on the same shared gateway.
        DeviceTypes.disablePosted();
    }

    @Test
    void appliesWithSourceDeviceAndUnappliesWhenDisabled() {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        String deviceTypeId = DeviceTypes.post(serverId, "Applied", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"2:Status\"],\"measurementCreation\":{\"type\":\"c8y_Status\"}}]");

        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "Simulation");
        // The wait is for a non-empty deviceParents list, not just for the device to exist, so the
        // parent assertion below does not race the linking.
        JsonNode device = PlatformApi.await(() -> api.get("/inventory/managedObjects/" + deviceId),
                mo -> mo.at("/deviceParents/references").size() > 0, DeviceTypes.TIMEOUT, "the device under its server");
        assertEquals("c8y_OpcuaDevice", device.get("type").asText());
        // The expected name is the type name followed by the root node id in brackets, in
        // namespace-URI form.
        assertEquals("Applied (" + DeviceTypes.NS + "Simulation)", device.get("name").asText());
        assertEquals(serverId, device.get("c8y_OpcuaServerId").asText());
        assertTrue(device.has("c8y_IsDevice"));
        assertEquals(serverId, device.at("/deviceParents/references/0/managedObject/id").asText());
        JsonNode applied = DeviceTypes.awaitAtLeast("/event/events?type=c8y_ua_DeviceTypeApplied&source=" + serverId, "events", 1).get(0);
        assertEquals(deviceTypeId, applied.get("deviceTypeId").asText());
        // The event carries the root node id in ns=index form, while the device name uses the
        // namespace-URI form.
        assertEquals("ns=2;s=Simulation", applied.get("rootNodeId").asText());

        // Only the enabled flag changes, and that is enough to trigger the un-apply.
        DeviceTypes.update(deviceTypeId, "\"enabled\":false");

        JsonNode unapplied = DeviceTypes.awaitAtLeast("/event/events?type=c8y_ua_DeviceTypeUnapplied&source=" + serverId, "events", 1).get(0);
        assertEquals(deviceTypeId, unapplied.get("deviceTypeId").asText());
        assertEquals("ns=2;s=Simulation", unapplied.get("rootNodeId").asText());
    }

    /**
     * A changed device type is re-applied to a node it is applied to already: its data and its
     * event subscriptions both come back (the re-apply once removed the data part again).
     */
    @Test
    void reappliesDataAndEventsOfAChangedType() {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        // The type combines a data mapping on Simulation/Int32 with a UA event mapping on Machine,
        // so a re-apply must bring back both kinds of subscription.
        String deviceTypeId = DeviceTypes.post(serverId, "Data and events", "\"subscriptionType\":{\"type\":\"Subscription\","
                + "\"subscriptionParameters\":{\"samplingRate\":500}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Simulation\",\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Before\"}}],"
                + "\"uaEventMappings\":[{\"browsePath\":[\"2:Machine\"],\"eventTypeId\":\"ns=2;s=StandInEventType\","
                + "\"attributes\":[\"Message\"],\"eventCreation\":{\"type\":\"c8y_MachineEvent\",\"text\":\"${0}\"}}]");
        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "StandIn");
        // At least one c8y_Before measurement shows that the type is applied before it is changed.
        DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Before&source=" + deviceId, "measurements", 1);

        DeviceTypes.update(deviceTypeId, "\"mappings\":[{\"browsePath\":[\"2:Simulation\",\"2:Int32\"],"
                + "\"measurementCreation\":{\"type\":\"c8y_After\"}}]");

        // Waiting for two c8y_After measurements shows that data keeps flowing after the re-apply.
        DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_After&source=" + deviceId, "measurements", 2);
        // The events counted here came before the re-apply. Only elements past this index in the
        // later list count as proof that the event subscription came back.
        int before = api.list("/event/events?type=c8y_MachineEvent&source=" + deviceId, "events").size();
        DeviceTypes.await("/event/events?type=c8y_MachineEvent&source=" + deviceId, "events",
                list -> list.subList(before, list.size()).stream().anyMatch(e -> e.get("text").asText().startsWith("Periodic event")),
                "a machine event after the type was re-applied");
    }

    /**
     * A type changed so that it resolves to nothing on its node (a cyclic rate below the minimum)
     * is un-applied there: its old cyclic reads stop.
     */
    @Test
    void unappliesATypeChangedToResolveToNothing() throws InterruptedException {
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        // A rate of 500 works, so c8y_Cyclic measurements arrive before the change.
        String deviceTypeId = DeviceTypes.post(serverId, "Resolves to nothing", "\"subscriptionType\":{\"type\":\"CyclicRead\","
                + "\"cyclicReadParameters\":{\"rate\":500}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Simulation\",\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Cyclic\"}}]");
        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "StandIn");
        String measurements = "/measurement/measurements?type=c8y_Cyclic&source=" + deviceId;
        DeviceTypes.awaitAtLeast(measurements, "measurements", 1);

        DeviceTypes.update(deviceTypeId, "\"subscriptionType\":{\"type\":\"CyclicRead\",\"cyclicReadParameters\":{\"rate\":10}}");

        JsonNode unapplied = DeviceTypes.awaitAtLeast("/event/events?type=c8y_ua_DeviceTypeUnapplied&source=" + serverId, "events", 1).get(0);
        assertEquals("ns=2;s=StandIn", unapplied.get("rootNodeId").asText());
        // The first pause lets measurements already in flight arrive. The count taken after it
        // must then stay the same for another three seconds.
        Thread.sleep(2000);
        int stopped = api.list(measurements, "measurements").size();
        Thread.sleep(3000);
        assertEquals(stopped, api.list(measurements, "measurements").size());
    }
}
