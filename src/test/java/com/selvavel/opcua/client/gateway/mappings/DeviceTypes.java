package com.selvavel.opcua.client.gateway.mappings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Device types as a person posts them to the platform, and what the gateway makes of them: the
 * scanned address space they are matched against, the source devices, and the data read back.
 * Every device type is bound to one server (applyConstraints.matchesServerIds), so the tests that
 * share the device stand-in do not apply each other's types.
 */
public final class DeviceTypes {

    public static final String FRAGMENT = "com_selvavel_opcua_common_model_mapping_DeviceType";
    public static final Duration TIMEOUT = Duration.ofSeconds(60);
    public static final String NS = "nsu=urn:standin:opcua:device;s=";

    private static final PlatformApi api = StandIns.get().api;
    private static final List<String> posted = new CopyOnWriteArrayList<>();

    private DeviceTypes() {
    }

    /** The client config given, scanning the address space below StandIn once connected. */
    public static ObjectNode scanning(ObjectNode clientConfig) {
        clientConfig.put("autoScanAddressSpace", true).put("partialAddressScan", true);
        clientConfig.putArray("partialAddressScanNodeIds").add("ns=2;s=StandIn");
        return clientConfig;
    }

    /**
     * For tests with a gateway of their own (another configuration): adds a server to the gateway
     * device with the given identifier once it exists, and waits until it is connected.
     */
    public static String addConnectedServer(String gatewayIdentifier, ObjectNode clientConfig) {
        String gatewayId = api.awaitExternalIdOwner("c8y_Serial", gatewayIdentifier, TIMEOUT);
        String serverId = api.addServer(gatewayId, "Server of " + gatewayIdentifier, clientConfig);
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                mo -> mo.has("c8y_ua_NamespaceTable"), TIMEOUT, "server " + serverId + " to connect");
        return serverId;
    }

    /** Waits until the automatic address-space scan of the server has ended successfully. */
    public static String scanned(String serverId) {
        await("/devicecontrol/operations?deviceId=" + serverId + "&fragmentType=c8y_ua_command_ScanAddressSpace",
                "operations", ops -> ops.stream().anyMatch(op -> op.path("status").asText().equals("SUCCESSFUL")),
                "the address-space scan of " + serverId);
        return serverId;
    }

    /**
     * Posts a device type applied to the given server only. The fields are those of the fragment
     * (mappings, uaEventMappings, subscriptionType ...); it is enabled unless they say otherwise.
     */
    public static String post(String serverId, String name, String fields) {
        ObjectNode deviceType = PlatformApi.json("{\"name\":\"" + name + "\",\"enabled\":true," + fields + "}");
        deviceType.putObject("applyConstraints").putArray("matchesServerIds").add(serverId);
        ObjectNode mo = PlatformApi.JSON.createObjectNode().put("name", name).put("type", "c8y_OpcuaDeviceType");
        mo.set(FRAGMENT, deviceType);
        String id = api.post("/inventory/managedObjects", mo).get("id").asText();
        posted.add(id);
        return id;
    }

    /** Disables the device types posted so far, so their reads stop (after a test class). */
    public static void disablePosted() {
        posted.forEach(id -> update(id, "\"enabled\":false"));
        posted.clear();
    }

    /** Replaces the device type fragment's fields (the platform merges whole fragments). */
    public static void update(String deviceTypeId, String fields) {
        JsonNode current = api.get("/inventory/managedObjects/" + deviceTypeId).get(FRAGMENT);
        ObjectNode fragment = ((ObjectNode) current.deepCopy()).setAll(PlatformApi.json("{" + fields + "}"));
        api.put("/inventory/managedObjects/" + deviceTypeId, PlatformApi.JSON.createObjectNode().set(FRAGMENT, fragment));
    }

    /** The source device the gateway made for the device type on a root node (e.g. "Simulation"). */
    public static String sourceDevice(String serverId, String deviceTypeId, String rootNode) {
        String externalId = "tId:" + deviceTypeId + ";sId=" + serverId + ";" + NS + rootNode;
        return api.awaitExternalIdOwner("c8y_OpcuaDevice", externalId, TIMEOUT);
    }

    /** Waits until the server has the applied event of the device type. */
    public static void applied(String serverId, String deviceTypeId) {
        await("/event/events?type=c8y_ua_DeviceTypeApplied&source=" + serverId, "events",
                events -> events.stream().anyMatch(e -> e.path("deviceTypeId").asText().equals(deviceTypeId)),
                "device type " + deviceTypeId + " to be applied");
    }

    /** Waits until the listed collection satisfies the condition and returns it. */
    public static List<JsonNode> await(String path, String name, Predicate<List<JsonNode>> done, String what) {
        return PlatformApi.await(() -> api.list(path, name), done, TIMEOUT, what);
    }

    /** Waits until the listed collection has at least n elements and returns it. */
    public static List<JsonNode> awaitAtLeast(String path, String name, int n) {
        return await(path, name, list -> list.size() >= n, n + " " + name + " at " + path);
    }
}
