/*
 * Posts three device types bound to one scanned server and checks which root nodes the gateway
 * makes source devices for. The test expects "Nothing" to get no device because one of its paths,
 * 2:NoSuchNode, names no node, although its 2:Int32 path does. It expects "By path" to get
 * Simulation alone and the regex type to get both Simulation and Variables. It waits for each
 * expected device first. Only then does it list every device of the server, so a device made for
 * any other type would show up as an extra name.
 */
package com.selvavel.opcua.client.gateway.mappings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Device types on the platform are matched against the scanned address space of a server,
 * by browse path and by regex; a type whose paths name no node matches nothing.
 */
class DeviceTypeMatchingTest extends GatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        // Disabling after the class stops reads for these types, because other test classes work
        // against the same device server.
        DeviceTypes.disablePosted();
    }

    @Test
    void matchesByBrowsePathAndByRegexAndNotAtAll() {
        // Types are posted only after the scan has ended successfully, since they are matched
        // against the scanned address space.
        String serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
        // Int32 exists but NoSuchNode does not, so this type must match no root node; its id only
        // labels the assertion message.
        String none = DeviceTypes.post(serverId, "Nothing", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"2:Int32\"]},{\"browsePath\":[\"2:NoSuchNode\"]}]");
        String byPath = DeviceTypes.post(serverId, "By path", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"2:Int32\"]},{\"browsePath\":[\"2:Status\"]}]");
        String byRegex = DeviceTypes.post(serverId, "By regex", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"regex(2:Doub.*)\"]}]");

        // Each call blocks until the gateway has made the device under the external id built from
        // type, server and root node, so the listing below runs only after all three expected
        // devices exist.
        DeviceTypes.sourceDevice(serverId, byPath, "Simulation");
        DeviceTypes.sourceDevice(serverId, byRegex, "Simulation");
        DeviceTypes.sourceDevice(serverId, byRegex, "Variables");

        // Filtering by this server's id keeps the devices of other test classes' servers out of
        // the set.
        List<JsonNode> devices = api.list("/inventory/managedObjects?type=c8y_OpcuaDevice&query="
                + PlatformApi.enc("c8y_OpcuaServerId eq '" + serverId + "'"), "managedObjects");
        Set<String> names = devices.stream().map(d -> d.get("name").asText()).collect(Collectors.toSet());
        // A device name is the type name followed by the root's full node id in parentheses; a
        // device for "Nothing" would add a fourth name and fail the comparison.
        assertEquals(Set.of("By path (" + DeviceTypes.NS + "Simulation)", "By regex (" + DeviceTypes.NS + "Simulation)",
                "By regex (" + DeviceTypes.NS + "Variables)"), names, "no device for " + none);
    }
}
