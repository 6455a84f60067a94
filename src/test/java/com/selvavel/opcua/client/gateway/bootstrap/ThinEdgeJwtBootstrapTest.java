/*
 * Starts an MQTT broker and a PlatformStandIn set up with the thin-edge device id, then one
 * GatewayRun pointed at both. Both tests share these through static fields. The first test reads
 * back the device the gateway created and checks its external id, owner and parent. The second
 * publishes token requests itself and waits for the gateway's live platform credentials to switch
 * to the latest token. Both tests call awaitReady first, so neither depends on which one JUnit
 * runs first.
 */
package com.selvavel.opcua.client.gateway.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;
import com.selvavel.sdk.client.PlatformImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.platform.PlatformStandIn;

/**
 * Thin-edge JWT mode: the gateway asks for a JWT over MQTT (its own mosquitto), the platform
 * stand-in answers it, and with that bearer token the gateway creates its device as a child of
 * the thin-edge device; later tokens renew the credentials.
 */
class ThinEdgeJwtBootstrapTest {

    private static final String THIN_EDGE_DEVICE_ID = "jwt-edge";
    private static final String IDENTIFIER = "jwt-gateway";

    private static PlatformStandIn platform;
    private static String mqttServerUrl;
    private static PlatformApi api;
    private static GatewayRun run;

    @BeforeAll
    static void start() throws Exception {
        mqttServerUrl = StandIns.mqttBroker();
        // Port 0 lets the platform bind a free port, which getPort reads back for the base URL.
        // The same thin-edge id and broker URL are given to the gateway below, so both sides agree
        // on the device.
        platform = PlatformStandIn.start(Map.of("port", "0", "thinEdgeDeviceId", THIN_EDGE_DEVICE_ID,
                "mqttServerURL", mqttServerUrl));
        String baseUrl = "http://localhost:" + platform.getPort();
        api = new PlatformApi(baseUrl);
        // gateway.db.baseDir points at a fresh temporary directory, so the gateway starts without
        // stored state from earlier runs.
        run = new GatewayRun(Map.of("C8Y.baseUrl", baseUrl, "gateway.thinEdge.enabled", "true",
                "gateway.thinEdge.mqttServerURL", mqttServerUrl, "gateway.thinEdge.deviceId", THIN_EDGE_DEVICE_ID,
                "gateway.identifier", IDENTIFIER, "gateway.db.baseDir", Files.createTempDirectory("gateway-db").toString()));
    }

    @AfterAll
    static void stop() {
        // The null checks cover a failed start, where a field may not have been assigned before
        // the exception.
        if (run != null) {
            run.close();
        }
        if (platform != null) {
            platform.stop();
        }
    }

    @Test
    void createsDeviceUnderThinEdgeDeviceWithJwt() throws Exception {
        String deviceId = run.awaitReady().getId().getValue();

        assertEquals(deviceId, api.externalIdOwner("c8y_Serial", IDENTIFIER));
        JsonNode device = api.get("/inventory/managedObjects/" + deviceId);
        // The owner is expected to be "device_" plus the thin-edge device id, here
        // device_jwt-edge.
        assertEquals("device_" + THIN_EDGE_DEVICE_ID, device.get("owner").asText());
        // The first parent reference must be the managed object that owns the thin-edge device's
        // c8y_Serial external id.
        assertEquals(api.externalIdOwner("c8y_Serial", THIN_EDGE_DEVICE_ID),
                device.get("deviceParents").get("references").get(0).get("managedObject").get("id").asText());
    }

    @Test
    void laterTokenRenewsCredentialsWithoutBootstrappingAgain() throws Exception {
        run.awaitReady();
        MqttClient client = new MqttClient(mqttServerUrl, "jwt-test-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        try {
            BlockingQueue<String> answers = new LinkedBlockingQueue<>();
            // Answers to token requests arrive on c8y/s/dat, and the queue lets the test wait on
            // each one with a timeout.
            client.subscribe("c8y/s/dat", (topic, message) -> answers.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // Two requests a second apart give two tokens (their times are in seconds). The gateway
            // gets its messages one after the other, so once it uses the second token it has
            // handled the first completely.
            client.publish("c8y/s/uat", new byte[0], 1, false);
            // The first answer only has to arrive; its token is not used.
            assertNotNull(answers.poll(10, TimeUnit.SECONDS));
            Thread.sleep(1100);
            client.publish("c8y/s/uat", new byte[0], 1, false);
            // substring(3) drops the first three characters of the answer, which leaves the token
            // the gateway is expected to use as its bearer credential.
            String token = answers.poll(10, TimeUnit.SECONDS).substring(3);

            // Polls the authentication string of the live PlatformImpl for up to ten seconds,
            // until it equals "Bearer " plus the second token.
            PlatformApi.await(() -> ((PlatformImpl) run.context.getBean(PlatformProvider.class).get()).getSelvavelCredentials().getAuthenticationString(),
                    ("Bearer " + token)::equals, Duration.ofSeconds(10), "the gateway to use the new token");
            // Exactly one ready event means that renewing the credentials did not run the
            // bootstrap a second time.
            assertEquals(1, run.readyEvents());
        } finally {
            // disconnect comes before close, because Paho's close refuses a client that is still
            // connected.
            client.disconnect();
            client.close();
        }
    }
}
