package com.selvavel.opcua.client.gateway.operation;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

/**
 * A server device made on the platform before it becomes a child of the gateway. Operations
 * created on it (or on its child devices) before the link reach the gateway by short polling
 * only, because the notification long poll of a server starts at the link.
 */
public final class ServerLinkedLater {

    private ServerLinkedLater() {
    }

    public static String create(PlatformApi api, String name, ObjectNode clientConfig) {
        ObjectNode server = PlatformApi.JSON.createObjectNode().put("name", name).put("type", "c8y_OpcuaServer");
        server.set("c8y_ua_ClientConfig", clientConfig);
        return api.post("/inventory/managedObjects", server).get("id").asText();
    }

    /** Makes the server a child of the gateway and waits until the gateway has connected it. */
    public static void link(PlatformApi api, String gatewayId, String serverId) {
        api.post("/inventory/managedObjects/" + gatewayId + "/childDevices",
                PlatformApi.json("{\"managedObject\":{\"id\":\"" + serverId + "\"}}"));
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                mo -> mo.has("c8y_ua_NamespaceTable"), GatewayTest.TIMEOUT, "server " + serverId + " to connect");
    }
}
