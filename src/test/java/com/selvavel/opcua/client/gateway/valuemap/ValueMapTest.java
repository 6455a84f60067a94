/*
 * Checks end to end that the gateway keeps a value map object for a server. The test adds a
 * scanned server through the inherited addScannedServer, then posts a device type that subscribes
 * to two nodes. It finds the map through its valueMapForServer external id and checks its type. It
 * then waits until the UInt64 entry grows. Finally it deletes the server with cascade and waits
 * until reading the map gives 404.
 */
package com.selvavel.opcua.client.gateway.valuemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.mappings.SecondGatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The latest value of each node seen is kept in the server's value map object, which follows
 * the values; once its server is gone the map is an orphan and is dropped.
 */
class ValueMapTest extends SecondGatewayTest {

    /**
     * Runs once after every test in this class.
     */
    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    @Test
    void valueMapFollowsTheValuesAndIsDroppedWithItsServer() {
        String serverId = addScannedServer();
        // Uses a 200 ms sampling rate and two browse paths under namespace index 2: Status and
        // UInt64.
        DeviceTypes.post(serverId, "Value map", "\"subscriptionType\":{\"type\":\"Subscription\",\"subscriptionParameters\":{\"samplingRate\":200}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},{\"browsePath\":[\"2:UInt64\"]}]");

        String valueMapId = api.awaitExternalIdOwner("valueMapForServer", serverId, DeviceTypes.TIMEOUT);
        // The map keeps each node under "opcuaVal_" plus its node id text, so the test polls until
        // the UInt64 key appears.
        JsonNode first = PlatformApi.await(() -> api.get("/inventory/managedObjects/" + valueMapId),
                mo -> mo.has("opcuaVal_ns=2;s=Simulation/UInt64"), DeviceTypes.TIMEOUT, "a value in the value map");
        assertEquals("c8yInternal_opcuaValueMap", first.get("type").asText());
        // path() on a missing field gives a node whose asLong() is 0, so the later comparison
        // never throws.
        long value = first.path("opcuaVal_ns=2;s=Simulation/UInt64").path("value").asLong();
        // Requiring a strictly larger value shows that the map is rewritten as values arrive, not
        // only created once.
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + valueMapId),
                mo -> mo.path("opcuaVal_ns=2;s=Simulation/UInt64").path("value").asLong() > value, DeviceTypes.TIMEOUT, "a later value");

        // cascade=true is sent as a query parameter with no body.
        api.call("DELETE", "/inventory/managedObjects/" + serverId + "?cascade=true", null);

        // Polls exists() until it reports false.
        PlatformApi.await(() -> exists(valueMapId), exists -> !exists, DeviceTypes.TIMEOUT, "the value map to be deleted");
    }

    private static boolean exists(String id) {
        try {
            api.get("/inventory/managedObjects/" + id);
            return true;
        } catch (IllegalStateException notFound) {
            // The value map counts as deleted only when the failure message contains 404. Any
            // other failure fails this assertion.
            assertTrue(notFound.getMessage().contains("404"), notFound.getMessage());
            return false;
        }
    }
}
