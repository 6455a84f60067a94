package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelMqttJwtProviderAuthentication;
import com.selvavel.model.authentication.jwt.ErrorListener;
import com.selvavel.model.authentication.jwt.JwtMqttTopicsThinEdge;
import com.selvavel.model.authentication.jwt.JwtToken;
import com.selvavel.model.authentication.jwt.JwtTokenProvider;
import com.selvavel.model.authentication.jwt.JwtTokenProviderListener;
import com.selvavel.opcua.client.gateway.bootstrap.model.JWTAvailableEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.errorHandler.HttpUnauthorizedEvent;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformThinEdgeJWTCondition;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Used when the gateway runs with thin-edge.io and obtains its JWT tokens over MQTT.
 */
@Component("platformFactoryThinEdge")
@Conditional(PlatformThinEdgeJWTCondition.class)
public class PlatformFactoryThinEdge extends BasePlatformFactory implements ErrorListener, JwtTokenProviderListener {
    /**
     * Active only in thin-edge JWT mode (thin-edge enabled, HTTP proxy off). Credentials come from
     * JWT tokens received over MQTT.
     */
    private static final Logger log = LoggerFactory.getLogger(PlatformFactoryThinEdge.class);

    @Value("${gateway.thinEdge.mqttServerURL}")
    private String mqttServerUrl;

    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    @Value(("${gateway.thinEdge.mqttSteadyConnection}"))
    private Boolean mqttSteadyConnection;

    @Autowired
    private GatewayGeneralConfiguration gatewayGeneralConfiguration;

    /**
     * A single credentials object is reused. Every token change updates it; the platform is
     * built from it once.
     */
    private SelvavelMqttJwtProviderAuthentication credentials = new SelvavelMqttJwtProviderAuthentication();

    JwtTokenProvider jwtTokenProvider = null;

    /**
     * Instant.MIN puts the first 401 far outside the 10-second window, so it always triggers a
     * reinitialization.
     */
    private Instant lastJwtIntialization = Instant.MIN;

    @EventListener
    public void onJWTAvailable(JWTAvailableEvent jwtAvailableEvent) {
        log.info("Create Platform for ThinEdge environment");
        // Only the first JWTAvailableEvent starts the provider. Reinitialization after a 401 calls
        // initializeJWTProvider directly and bypasses this check.
        if (Objects.nonNull(this.jwtTokenProvider)) {
            log.info("JWT provider already initialized. Ignoring");
            return;
        }
        initializeJWTProvider();
    }

    private void initializeJWTProvider() {
        try {
            // Stamped before start, so 401s that arrive while the provider is starting fall inside
            // the window and are ignored.
            this.lastJwtIntialization = Instant.now();
            log.debug("Initialize and start JWT provider.");
            // An earlier provider is disconnected first: its client has the same client id and,
            // reconnecting on its own, would keep taking the connection from the new one.
            if (Objects.nonNull(this.jwtTokenProvider)) {
                try {
                    this.jwtTokenProvider.stop();
                } catch (MqttException e) {
                    log.debug("Earlier JWT provider was not connected: {}", e.getMessage());
                }
            }
            this.instantiateJwtTokenProvider();
            this.jwtTokenProvider.start();

        } catch (Exception e) {
            log.error("JWT token provider failed to initialize and to connect. Please Check MQTT configuration and ThinEdge! Gateway is shutting down...");
            // Any failure while creating or starting the provider terminates the JVM with status
            // 1.
            System.exit(1);
        }
    }

    /**
     * Overridable hook. It replaces any existing provider reference.
     */
    protected void instantiateJwtTokenProvider() throws Exception {
        this.jwtTokenProvider = new JwtTokenProvider(this.mqttServerUrl, new Properties(), this.thinEdgeDeviceId, this, this, new JwtMqttTopicsThinEdge(), this.mqttSteadyConnection);
    }

    /**
     * Reinitializes the JWT provider on a 401 unauthorized response, unless it was initialized within the last 10 seconds.
     */
    @EventListener
    public synchronized void handle401ResponseOnThinEdge(HttpUnauthorizedEvent unauthorizedEvent) {
        // toSeconds truncates. With the last init at t=0, a 401 at 9.9s counts as 9 and is
        // ignored, while one at 10.0s reinitializes. Being synchronized, concurrent 401s run one
        // at a time, and later ones see the fresh timestamp and return.
        final int maxAgeLastJWTReinitSeconds = 10;
        if (Duration.between(lastJwtIntialization, Instant.now()).toSeconds() < maxAgeLastJWTReinitSeconds) {
            log.info("JWT already initialized within the last {} seconds, ignoring", maxAgeLastJWTReinitSeconds);
            return;
        }
        log.warn("Thin Edge token may have expired, retriggering platform initialization.");
        initializeJWTProvider();
    }

    @Override
    public void onError(ErrorListener.ErrorCode errorCode, String errorMessage) {
        // Every provider error is treated as fatal.
        log.error("Error, Code: " + errorCode.name() + ", Message: " + errorMessage);
        System.exit(1);
    }


    @Override
    public void jwtTokenChange(JwtToken jwtToken) {
        // The credentials are updated first, so the platform is built with the current token. A
        // later token only renews these credentials, which the platform reads on every request:
        // configuring it again would run the whole bootstrap again.
        this.credentials.jwtTokenChange(jwtToken);
        if (Objects.nonNull(this.platform)) {
            return;
        }
        this.platform = initializePlatformWithCredentials(this.credentials);
        configurePlatform(this.credentials.getUsername());
    }

    void setMqttServerUrl(String mqttServerUrl) {
        this.mqttServerUrl = mqttServerUrl;
    }

    void setThinEdgeDeviceId(String thinEdgeDeviceId) {
        this.thinEdgeDeviceId = thinEdgeDeviceId;
    }

    void setMqttSteadyConnection(Boolean mqttSteadyConnection) {
        this.mqttSteadyConnection = mqttSteadyConnection;
    }

    void setJwtTokenProvider(JwtTokenProvider jwtTokenProvider) {
        this.jwtTokenProvider = jwtTokenProvider;
    }
}
