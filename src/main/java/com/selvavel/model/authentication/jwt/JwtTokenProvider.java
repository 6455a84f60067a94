/*
 * Obtains JWT tokens over MQTT. start connects, subscribes to the dat topic and publishes an empty
 * request to the uat topic. A reply beginning with 71 becomes a JwtToken, goes to the listener,
 * and schedules a one-shot timer for the next request. In steady mode the connection stays open
 * with automatic reconnect and the dat subscription is restored after reconnects. Otherwise the
 * client disconnects after each token and the timer calls start again. Failures inside start are
 * logged and passed to the ErrorListener rather than thrown.
 */
package com.selvavel.model.authentication.jwt;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * JwtTokenProvider requests JWT Token from MQTT Topic and after that sends the
 * token to JwtTokenProviderListener.
 *
 */
public class JwtTokenProvider implements MqttCallbackExtended {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenProvider.class);

    private final MqttClient client;
    private final MqttConnectOptions options;
    private final JwtTokenProviderListener jwtTokenChangeListener;
    private final ErrorListener errorListener;

    /**
     * Defaults to false; only the seven-argument constructor changes it, after the delegate
     * constructor has already run.
     */
    private boolean steadyMQTTConnection = false;

    private JwtMqttTopics jwtMqttTopics;

    /**
     * Kept so connectComplete can resubscribe the same handler after a reconnect; null until start
     * has subscribed.
     */
    private IMqttMessageListener datListener;

    /**
     *
     * @param serverUrl                 MQTT Url
     * @param sslProperties             Properties for securing MQTT Connection
     * @param clientId                  ClientId
     * @param jwtTokenChangeListener    Listener for received JWT tokens
     * @param errorListener             Listener for MQTT Errors
     * @param jwtMqttTopics             Topic strings
     * @param steadyMQTTConnection      Flag for keeping steady MQTT connection
     * @throws Exception if the MQTT client cannot be created
     */
    public JwtTokenProvider(String serverUrl, Properties sslProperties, String clientId,
                            JwtTokenProviderListener jwtTokenChangeListener,
                            ErrorListener errorListener, JwtMqttTopics jwtMqttTopics,
                            boolean steadyMQTTConnection) throws Exception {

        this(serverUrl, sslProperties, clientId, jwtTokenChangeListener, errorListener, jwtMqttTopics);

        // The delegate constructor still sees this field as false, so automatic reconnect must be
        // switched on here.
        this.steadyMQTTConnection = steadyMQTTConnection;
        if (steadyMQTTConnection) {
            this.options.setAutomaticReconnect(true);
        }
        log.info("JwtTokenProvider initialized, steadyMQTTConnection = {}", steadyMQTTConnection);
    }

    public JwtTokenProvider(String serverUrl, Properties sslProperties, String clientId,
                            JwtTokenProviderListener jwtTokenChangeListener,
                            ErrorListener errorListener, JwtMqttTopics jwtMqttTopics) throws Exception {

        // The client id gets a d: prefix, so dev1 connects as d:dev1; in-memory persistence keeps
        // nothing across restarts.
        this.client = new MqttClient(serverUrl, "d:" + clientId, new MemoryPersistence());
        this.options = new MqttConnectOptions();
        this.jwtTokenChangeListener = jwtTokenChangeListener;
        this.errorListener = errorListener;
        this.jwtMqttTopics = jwtMqttTopics;

        // With a clean session the broker drops subscriptions on disconnect, which is why
        // connectComplete subscribes again after a reconnect.
        this.options.setCleanSession(true);

        if (steadyMQTTConnection) {
            this.options.setAutomaticReconnect(true);
        }

        // sslProperties must not be null because isEmpty is called on it; empty properties keep
        // the default socket settings.
        if (!sslProperties.isEmpty()) {
            this.options.setSSLProperties(sslProperties);
        }

        // Routes connectionLost, connectComplete, messageArrived and deliveryComplete
        // notifications to this object.
        this.client.setCallback(this);
    }

    public void start() {

        try {
            log.info("Connecting via MQTT client ...");
            log.debug("MQTT Connection options: {}", options.toString());
            client.connect(options);

        } catch (MqttException ex) {
            log.error("MQTT Connection failed!", ex);
            // After a failed connect the method carries on into the subscribe and publish steps,
            // whose own errors are reported separately.
            errorListener.onError(ErrorListener.ErrorCode.MQTT_CONNECTION_ERROR, ex.getMessage());
        }

        log.info("MQTT Connection successful!");

        // send a message to the SmartREST status BUS
        try {
            // QoS 2, not retained; the status event goes out only for the C8y topic set.
            if(jwtMqttTopics instanceof JwtMqttTopicsC8y) {
                client.publish(jwtMqttTopics.getUs(), "400,opcua_gateway_mqtt_connect_event,MQTT connection successful".getBytes(), 2, false);
            }

            // Subscribing before the uat request means the reply on dat is already being listened
            // for; the handler is also stored in datListener.
            client.subscribe(jwtMqttTopics.getDat(), datListener = new IMqttMessageListener() {
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {

                    String tokenPayload = new String(mqttMessage.getPayload());

                    // substring(3) drops the 71 and the one character after it, leaving only the
                    // token text.
                    if (tokenPayload.startsWith("71")) {

                        JwtToken jwtToken = new JwtToken(tokenPayload.substring(3));
                        log.debug("JWT payload: {}", jwtToken.getJwtToken());

                        jwtTokenChangeListener.jwtTokenChange(jwtToken);

                        // Each received token creates its own Timer thread.
                        setupNewTimerTask(jwtToken);

                        // Outside steady mode the connection closes once a token is delivered, and
                        // the timer reconnects later through start.
                        if (!steadyMQTTConnection) {
                            stop();
                        }

                    } else {

                        errorListener.onError(ErrorListener.ErrorCode.JWT_NOT_AVAILABLE_ERROR, "No payload for 71 found. No JWT available.");
                    }
                }
            });
        } catch (MqttException ex) {
            log.error("Subscribing to " + jwtMqttTopics.getDat() + " failed!", ex);
            errorListener.onError(ErrorListener.ErrorCode.MQTT_SUBSCRIBE_ERROR, "Message: " + ex.getMessage() + " ReasonCode: " + ex.getReasonCode());
        }

        try {
            // An empty QoS 2 message on the uat topic asks for a token; the answer arrives
            // asynchronously on dat.
            client.publish(jwtMqttTopics.getUat(), "".getBytes(), 2, false);
        } catch (MqttException ex) {
            log.error("Publishing to " + jwtMqttTopics.getUat() + " failed!", ex);
            errorListener.onError(ErrorListener.ErrorCode.MQTT_PUBLISH_ERROR, ex.getMessage());
        }
    }

    public void stop() throws MqttException {
        log.debug("disconnect from MQTT");
        // Unlike start, this passes MqttException up to the caller instead of reporting it to the
        // ErrorListener.
        client.disconnect();
    }

    /**
     *
     * Sets Timer for requesting a new JWT token before the expiration time
     *
     */
    private void setupNewTimerTask(JwtToken jwtToken) {
        Timer timer = new Timer("Timer");

        // divide by two the remaining time to expiration (in milliseconds)
        int buffer = 10000;
        // Expiration is in seconds and is scaled to milliseconds. For a token expiring 600 s from
        // now, delay is 300000 ms, plus the 10000 buffer gives 310000, logged as 310 seconds. If
        // the token expired more than 20 s ago, the sum is negative and Timer.schedule throws
        // IllegalArgumentException.
        long delay = ((jwtToken.getExpirationTime() * 1000L) - System.currentTimeMillis()) / 2L;
        long delayWithBuffer = delay + buffer;

        log.debug("IssueAt: {}, Expiration: {}, NotBefore: {}, CurrentDate: {}"
                , jwtToken.getIssuedAtDateTime(), jwtToken.getExpirationTimeDateTime(), jwtToken.getNotBeforeDateTime()
                , ZonedDateTime.now(ZoneId.of("GMT")));
        log.info("Next jwtToken request in {} seconds", delayWithBuffer / 1000L);

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    // Steady mode only republishes the request on the open connection; otherwise
                    // start reconnects and resubscribes first.
                    if (steadyMQTTConnection) {
                        client.publish(jwtMqttTopics.getUat(), "".getBytes(), 2, false);
                    } else {
                        start();
                    }
                } catch (Exception e) {
                    log.error("Failed to publish message {}", jwtMqttTopics.getUat(), e);
                } finally {
                    // Cancelling in finally ends this one-shot timer's thread whether or not the
                    // request succeeded; the next timer comes with the next token.
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, delayWithBuffer);
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Outside steady mode a lost connection is not logged.
        if (steadyMQTTConnection) {
            log.error("MQTT client connection lost", cause);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Replies on dat go to datListener; this fallback only logs.
        log.debug("Massage arrived, Topic: {}", topic);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        log.debug("Delivey complete, token message ID: {}", token.getMessageId());
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        log.info("MQTT client connected to {}", serverURI);
        // Resubscribes only on automatic reconnects in steady mode, and only after start has
        // created datListener.
        if (reconnect && steadyMQTTConnection && datListener != null) {
            try {
                client.subscribe(jwtMqttTopics.getDat(), datListener);
            } catch (MqttException ex) {
                log.error("Subscribing to " + jwtMqttTopics.getDat() + " failed!", ex);
                errorListener.onError(ErrorListener.ErrorCode.MQTT_SUBSCRIBE_ERROR, "Message: " + ex.getMessage() + " ReasonCode: " + ex.getReasonCode());
            }
        }
    }
}
