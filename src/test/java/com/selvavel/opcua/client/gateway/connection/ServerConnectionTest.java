/*
 * Runs against the gateway shared by GatewayTest. Each test adds a connected OPC UA server through
 * addConnectedServer and reads the result back from the platform through api. One test connects
 * with a user name and password and checks how the password and the gateway's private key are
 * stored. One connects with a certificate from an uploaded keystore. One listens for
 * NamespaceTableChangedEvent while an outdated table is written to the server. The connection
 * checks combine the live ConnectionManager with the platform's events.
 */
package com.selvavel.opcua.client.gateway.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.model.NamespaceTableChangedEvent;
import com.selvavel.opcua.client.gateway.encryption.EncryptionService;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Servers the inventory lists under the gateway are connected with their security
 * mode and user identity, the password is stored encrypted, the namespace table is kept on the
 * server.
 */
class ServerConnectionTest extends GatewayTest {

    /**
     * The namespace table the connected device server is expected to report, in this order, since
     * the comparisons use list equality.
     */
    private static final List<String> NAMESPACES = List.of("http://opcfoundation.org/UA/",
            "urn:standin:opcua:device:server", "urn:standin:opcua:device");

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private EncryptionService encryptionService;

    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * Fetches the server's managed object from the platform, using the static api from
     * GatewayTest.
     */
    private static JsonNode server(String id) {
        return api.get("/inventory/managedObjects/" + id);
    }

    /**
     * Collects the ids of the events of one type raised on a source. The tests use it to count
     * connection events.
     */
    private static List<String> events(String source, String type) {
        List<String> ids = new ArrayList<>();
        api.list("/event/events?source=" + source + "&type=" + type, "events").forEach(e -> ids.add(e.get("id").asText()));
        return ids;
    }

    @Test
    void connectsWithUserPasswordAndStoresItEncrypted() throws Exception {
        ObjectNode config = clientConfig().put("securityMode", "BASIC256SHA256_SIGN_ENCRYPT")
                .put("userIdentityMode", "UserName").put("userName", "opcua").put("userPassword", "opcua-secret");

        String serverId = addConnectedServer(config);

        // Both the gateway's own state and exactly one c8y_ua_ServerConnected event must show the
        // connection.
        assertTrue(connectionManager.isServerConnected(ServerIdentifier.of(serverId)));
        assertEquals(1, events(serverId, "c8y_ua_ServerConnected").size());
        // The encrypted copy may be written after the connection, so this waits for
        // passwordEncrypted before it reads userPassword.
        JsonNode stored = PlatformApi.await(() -> server(serverId).get("c8y_ua_ClientConfig"),
                c -> c.path("passwordEncrypted").asBoolean(), TIMEOUT, "the password to be encrypted");
        assertNotEquals("opcua-secret", stored.get("userPassword").asText());
        // Decrypting the stored value with the gateway's secret, salt and iv must give back the
        // password from the config.
        assertEquals("opcua-secret", new String(EncryptionService.decryptAESGCM(encryptionService.fetchSecret(),
                encryptionService.fetchSalt(), encryptionService.fetchIv(), stored.get("userPassword").asText())));
        // each encryption takes its own nonce: the same password never comes out the same
        assertNotEquals(stored.get("userPassword").asText(), EncryptionService.encryptAESGCM(encryptionService.fetchSecret(),
                encryptionService.fetchSalt(), "opcua-secret".getBytes()));
        // The gateway's application identity is stored on its own managed object, with the private
        // key flagged as AES-GCM encrypted and a certificate longer than 100 characters.
        JsonNode identity = api.get("/inventory/managedObjects/" + gatewayId()).get("c8y_ua_IdentityConfig");
        assertTrue(identity.get("pkIsAESGCMEncrypted").asBoolean());
        assertTrue(identity.get("cert").asText().length() > 100);
    }

    @Test
    void connectsWithUserKeystoreFromBinary() throws Exception {
        // Uploads a freshly generated keystore first. The server config then names it by binary id
        // and gives both of its passwords.
        String binaryId = UserKeystore.upload(standIns.baseUrl());
        ObjectNode config = clientConfig().put("securityMode", "BASIC256_SIGN_ENCRYPT").put("userIdentityMode", "Certificate")
                .put("keystoreBinaryId", binaryId).put("keystorePass", UserKeystore.KEYSTORE_PASS)
                .put("certificatePass", UserKeystore.CERTIFICATE_PASS);

        String serverId = addConnectedServer(config);

        assertTrue(connectionManager.isServerConnected(ServerIdentifier.of(serverId)));
        assertEquals(1, events(serverId, "c8y_ua_ServerConnected").size());
    }

    @Test
    void keepsNamespaceTableAndTellsWhenItChanged() {
        List<String> changed = new CopyOnWriteArrayList<>();
        // Keeps only the server ids from NamespaceTableChangedEvent payloads and ignores every
        // other event. A CopyOnWriteArrayList lets the test thread read the list while the
        // listener adds to it.
        ApplicationListener<ApplicationEvent> listener = event -> {
            if (event instanceof PayloadApplicationEvent
                    && ((PayloadApplicationEvent<?>) event).getPayload() instanceof NamespaceTableChangedEvent) {
                changed.add(((NamespaceTableChangedEvent) ((PayloadApplicationEvent<?>) event).getPayload())
                        .getServerId().getInventoryIdentifier().getValue());
            }
        };
        context.addApplicationListener(listener);
        try {
            String serverId = addConnectedServer(clientConfig());
            assertEquals(NAMESPACES, PlatformApi.JSON.convertValue(server(serverId).get("c8y_ua_NamespaceTable"), List.class));
            // A first connection stores the table without raising any change event.
            assertTrue(changed.isEmpty());

            // the server's table as an older connection stored it, then a reconnect on a settings change
            ObjectNode update = PlatformApi.json("{\"c8y_ua_NamespaceTable\":[\"http://opcfoundation.org/UA/\",\"urn:old\"]}");
            // One request sets both the outdated two-entry table and a client config with
            // targetUpdateState. The reconnect then finds a stored table that differs from the
            // server's.
            update.set("c8y_ua_ClientConfig", clientConfig().put("targetUpdateState", true));
            api.put("/inventory/managedObjects/" + serverId, update);

            // Waits first for the event, then for the stored table to be back at three entries,
            // before comparing the full list.
            PlatformApi.await(() -> changed, c -> c.contains(serverId), TIMEOUT, "the namespace table change");
            PlatformApi.await(() -> server(serverId).get("c8y_ua_NamespaceTable"), t -> t.size() == 3, TIMEOUT, "the table to be stored");
            assertEquals(NAMESPACES, PlatformApi.JSON.convertValue(server(serverId).get("c8y_ua_NamespaceTable"), List.class));
        } finally {
            // The listener is removed in finally, through the multicaster bean that delivers the
            // events, so it does not keep collecting in the shared context during later tests.
            context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                    ApplicationEventMulticaster.class).removeApplicationListener(listener);
        }
    }
}
