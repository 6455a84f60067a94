/*
 * Tests in this class drive the gateway against an OPC UA device and check, through the platform
 * REST API, the alarms and events it raises when a connection is lost or refused. Three static
 * helpers query the platform: the alarms of one type for a source, the number of
 * connection-established events, and whether an alarm list holds exactly one cleared alarm. Each
 * wait goes through PlatformApi.await, which polls until its condition holds or TIMEOUT passes.
 * The first test owns a device that it stops and restarts. The second adds a server with a wrong
 * password and later writes the right one into its inventory object.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.opcua.OpcuaDeviceStandIn;

/**
 * A dropped connection raises the connection-dropped alarm, the server is connected again
 * when it comes back (by the client itself, or by the gateway when auto reconnect is off) and the
 * alarm is cleared; a server that refuses the connection raises the connection-failed alarm,
 * cleared once it connects.
 */
class ConnectionMonitoringTest extends GatewayTest {

    /**
     * Gateway bean from the Spring context, read here for its count of failed connection attempts
     * per server name.
     */
    @Autowired
    private ServerMonitoringMBean mbean;

    /**
     * Returns the "alarms" array of the alarm query, in the order the platform lists it.
     */
    private static List<JsonNode> alarms(String source, String type) {
        return api.list("/alarm/alarms?source=" + source + "&type=" + type, "alarms");
    }

    /**
     * Used as a session count: 1 after the first connect, 2 or more once the server has been
     * connected again.
     */
    private static int established(String source) {
        return api.list("/event/events?source=" + source + "&type=c8y_ua_ConnectionEstablished", "events").size();
    }

    /**
     * A second alarm of the same type fails this check, so passing it shows the gateway cleared
     * the one alarm it raised.
     */
    private static boolean cleared(List<JsonNode> alarms) {
        return alarms.size() == 1 && alarms.get(0).get("status").asText().equals("CLEARED");
    }

    @Test
    void raisesDroppedAlarmAndReconnectsWhenServerComesBack() throws Exception {
        // a device of its own, since this one is stopped and started again
        OpcuaDeviceStandIn device = OpcuaDeviceStandIn.start(Map.of("port", "0", "eventInterval", "0",
                "dataDir", Files.createTempDirectory("ua-drop").toString()));
        // Stay null until the server exists, so the finally block deletes only servers that were
        // actually added.
        String clientReconnects = null;
        String gatewayReconnects = null;
        try {
            ObjectNode config = clientConfig().put("serverUrl", device.getEndpointUrl());
            // The copy keeps the first server's configuration apart from the autoReconnect=false
            // put into config on the next line.
            clientReconnects = addConnectedServer(config.deepCopy());
            gatewayReconnects = addConnectedServer(config.put("autoReconnect", false));
            for (String server : List.of(clientReconnects, gatewayReconnects)) {
                // Each server needs exactly one session before the stop, so a later count of 2 or
                // more can only come from a new session.
                PlatformApi.await(() -> established(server), n -> n == 1, TIMEOUT, "the session of " + server);
            }
            // The MBean is keyed by the server name, not by its inventory id.
            String name = api.get("/inventory/managedObjects/" + clientReconnects).get("name").asText();

            // Stopping the device drops the sessions of both servers at once.
            device.stop();
            for (String server : List.of(clientReconnects, gatewayReconnects)) {
                List<JsonNode> dropped = PlatformApi.await(() -> alarms(server, "c8y_ua_ConnectionDropped"), a -> !a.isEmpty(),
                        TIMEOUT, "the dropped alarm of " + server);
                assertEquals("ACTIVE", dropped.get(0).get("status").asText());
                assertEquals("CRITICAL", dropped.get(0).get("severity").asText());
            }
            // The count is null while the name is unknown to the MBean, so null is tested before
            // it is compared.
            PlatformApi.await(() -> mbean.getFailedConnectionAttemptsSinceLastSuccess(name), n -> n != null && n > 0,
                    TIMEOUT, "the communication fault to reach the listener");

            // After the restart the first server must reconnect through its client and the second
            // through the gateway.
            device.restart();
            for (String server : List.of(clientReconnects, gatewayReconnects)) {
                PlatformApi.await(() -> established(server), n -> n >= 2, TIMEOUT, "the new session of " + server);
                PlatformApi.await(() -> alarms(server, "c8y_ua_ConnectionDropped"), ConnectionMonitoringTest::cleared,
                        TIMEOUT, "the dropped alarm of " + server + " to be cleared");
            }
        } finally {
            // An array rather than List.of, because List.of throws on the null left by a server
            // that was never added.
            for (String server : new String[]{clientReconnects, gatewayReconnects}) {
                if (server != null) {
                    api.call("DELETE", "/inventory/managedObjects/" + server, null);
                }
            }
            // Stops the device whether or not the test got as far as the restart.
            device.stop();
        }
    }

    @Test
    void raisesFailedAlarmUntilServerConnects() {
        // The device refuses this user name and password, so every connection attempt fails.
        String serverId = api.addServer(gatewayId(), "Wrong password",
                clientConfig().put("userIdentityMode", "UserName").put("userName", "opcua").put("userPassword", "wrong"));

        // A count above 1 shows that repeated failures update the one alarm; the next line checks
        // that no second alarm was created.
        List<JsonNode> failed = PlatformApi.await(() -> alarms(serverId, "c8y_ua_ServerConnectionFailed"),
                a -> !a.isEmpty() && a.get(0).path("count").asInt() > 1, TIMEOUT, "repeated connection failures");
        assertEquals(1, failed.size());
        assertEquals("ACTIVE", failed.get(0).get("status").asText());
        assertEquals("CRITICAL", failed.get(0).get("severity").asText());
        assertTrue(failed.get(0).get("text").asText().startsWith("Failed to connect to server [" + serverId + "]"));

        // Writes the right password into the server's configuration, which lets the next attempt
        // connect.
        api.put("/inventory/managedObjects/" + serverId, Map.of("c8y_ua_ClientConfig", clientConfig()
                .put("userIdentityMode", "UserName").put("userName", "opcua").put("userPassword", "opcua-secret")
                .put("targetUpdateState", true)));
        PlatformApi.await(() -> alarms(serverId, "c8y_ua_ServerConnectionFailed"), ConnectionMonitoringTest::cleared,
                TIMEOUT, "the failed alarm to be cleared");
        // Exactly one ServerConnected event, so none of the failed attempts produced one.
        assertEquals(1, api.list("/event/events?source=" + serverId + "&type=c8y_ua_ServerConnected", "events").size());
    }
}
