// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mints and checks the stand-in's JWTs (HS256 with a key made at start), and, when given an MQTT
 * broker, answers every message on `c8y/s/uat` with `71,<jwt>` on `c8y/s/dat` (QoS 1), the way
 * thin-edge passes the platform's token to a local client. Claims: sub (user), ten (tenant), iat,
 * nbf, exp (one hour on).
 */
final class JwtResponder implements MqttCallbackExtended {

    private static final Logger log = LoggerFactory.getLogger(JwtResponder.class);

    static final String REQUEST_TOPIC = "c8y/s/uat";
    static final String RESPONSE_TOPIC = "c8y/s/dat";
    private static final long LIFETIME_SECONDS = 3600;
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final byte[] key = new byte[32];
    private final String user;
    private MqttClient client;

    /** @param user the user every minted token names (sub), e.g. device_<thinEdgeDeviceId> */
    JwtResponder(String user) {
        new SecureRandom().nextBytes(key);
        this.user = user;
    }

    String mint() {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", user);
        claims.put("ten", PlatformStandIn.TENANT);
        claims.put("iss", "platform-stand-in");
        claims.put("iat", now);
        claims.put("nbf", now);
        claims.put("exp", now + LIFETIME_SECONDS);
        try {
            String unsigned = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + B64.encodeToString(Call.JSON.writeValueAsBytes(claims));
            return unsigned + "." + B64.encodeToString(sign(unsigned));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot mint a JWT", e);
        }
    }

    /** The user (sub) of a token minted here that has not expired; otherwise null. */
    String verify(String token) {
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] expected = sign(parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            Map<?, ?> claims = Call.JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
            long exp = ((Number) claims.get("exp")).longValue();
            return exp * 1000 > System.currentTimeMillis() ? (String) claims.get("sub") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] sign(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** Connects to the broker and subscribes to the request topic; fails if the broker is not there. */
    void connect(String serverUrl) throws MqttException {
        client = new MqttClient(serverUrl, "platform-stand-in-" + System.nanoTime(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        client.subscribe(REQUEST_TOPIC, 1);
        log.info("JWT responder connected to {}, answering {} on {}", serverUrl, REQUEST_TOPIC, RESPONSE_TOPIC);
    }

    void close() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            log.warn("Closing the MQTT client failed: {}", e.getMessage());
        }
    }

    /**
     * Subscribes again after a reconnect, since with a clean session the broker forgets
     * subscriptions. It runs on its own thread: a blocking subscribe must not wait inside a Paho
     * callback.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (!reconnect) {
            return;
        }
        Thread subscriber = new Thread(() -> {
            try {
                client.subscribe(REQUEST_TOPIC, 1);
            } catch (MqttException e) {
                log.error("Subscribing to {} failed", REQUEST_TOPIC, e);
            }
        }, "jwt-responder-subscribe");
        subscriber.setDaemon(true);
        subscriber.start();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            MqttMessage answer = new MqttMessage(("71," + mint()).getBytes(StandardCharsets.UTF_8));
            answer.setQos(1);
            client.getTopic(RESPONSE_TOPIC).publish(answer);
            log.info("Sent a JWT for {} on {}", user, RESPONSE_TOPIC);
        } catch (MqttException e) {
            log.error("Publishing to {} failed", RESPONSE_TOPIC, e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        log.warn("JWT responder lost the MQTT connection: {}", cause.getMessage());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
