/*
 * Supplies platform credentials as JWTs received over MQTT when thin-edge mode is enabled, instead
 * of using a fixed password. The first JWTAvailableEvent starts a JwtTokenProvider, which reports
 * back to this class both as error listener and as token listener. Each token that jwtTokenChange
 * receives updates one shared credentials object, and the platform is then rebuilt and
 * reconfigured from it. A 401 response restarts the provider unless a start happened within the
 * last ten seconds. A failed start or any provider error ends the process with exit code 1.
 */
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

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component("platformFactoryThinEdge")
@ConditionalOnProperty(
        value="gateway.thinEdge.enabled",
        havingValue = "true",
        matchIfMissing = false)
public class PlatformFactoryThinEdge
        extends BasePlatformFactory
        implements ErrorListener, JwtTokenProviderListener
{

    private final static Logger log = LoggerFactory.getLogger(PlatformFactoryThinEdge.class);

    @Value("${gateway.thinEdge.mqttServerURL}")
    private String mqttServerUrl;

    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    @Value("${gateway.thinEdge.mqttSteadyConnection}")
    private Boolean mqttSteadyConnection;

    @Autowired
    private GatewayGeneralConfiguration gatewayGeneralConfiguration;

    /**
     * A single instance serves every token change: jwtTokenChange updates it in place, then builds
     * a new platform from it.
     */
    private SelvavelMqttJwtProviderAuthentication credentials = new SelvavelMqttJwtProviderAuthentication();

    /**
     * Stays null until the first initialization; onJWTAvailable treats non-null as already
     * started.
     */
    JwtTokenProvider jwtTokenProvider = null;

    /**
     * Instant.MIN makes the first 401 check see a huge elapsed time, so no 401 is ever ignored
     * before the provider has started once.
     */
    private Instant lastJwtIntialization = Instant.MIN;

    public void onJWTAvailable(JWTAvailableEvent jwtAvailableEvent)
    {

        log.info("Create Platform for ThinEdge environment");

        // Only the first event starts a provider; restarts after that come only through
        // handle401ResponseOnThinEdge.
        if(Objects.nonNull(jwtTokenProvider)){
            log.info("JWT provider already initialized. Ignoring");
            return;
        }

        initializeJWTProvider();
    }

    private void initializeJWTProvider()
    {
        // 1. Initialize MQTT JWT Token provider
        try
        {

            // Recorded before the attempt, so the 401 throttle counts from when this start began.
            lastJwtIntialization = Instant.now();

            log.debug("Initialize and start JWT provider.");

            // An earlier provider is disconnected first, so that its connection and listener do not
            // run on beside the new one.
            if(Objects.nonNull(jwtTokenProvider)){
                try {
                    jwtTokenProvider.stop();
                } catch (MqttException e) {
                    log.debug("Earlier JWT provider was not connected: {}", e.getMessage());
                }
            }
            // Protected so a subclass can change how the provider is built; the new provider
            // replaces the field before start.
            instantiateJwtTokenProvider();

            // Any exception from building or starting the provider lands in the catch below and
            // stops the process.
            jwtTokenProvider.start();

        }
        catch (Exception e)
        {
            log.error("JWT token provider failed to initialize and to connect. Please Check MQTT configuration and ThinEdge! Gateway is shutting down...");
            System.exit(1);
        }
    }

    /**
     * The provider gets this object as both error listener and token listener, empty MQTT
     * properties, the thin-edge topic set and the steady-connection flag.
     */
    protected void instantiateJwtTokenProvider() throws Exception{
        jwtTokenProvider = new JwtTokenProvider(mqttServerUrl, new Properties(),
                thinEdgeDeviceId, this, this, new JwtMqttTopicsThinEdge(), mqttSteadyConnection);
    }

    /**
     * Synchronized, so concurrent 401 events run one at a time; a later one sees the fresh
     * timestamp and returns early. toSeconds truncates: a 401 arriving 9.9 s after a start counts
     * as 9 and is ignored, while one at 10 s restarts the provider.
     */
    public synchronized void handle401ResponseOnThinEdge(HttpUnauthorizedEvent unauthorizedEvent){

        // ignore 401 events, if the last JWT initialization was started within the last
        // maxAgeLastJWTReinitSeconds seconds
        int maxAgeLastJWTReinitSeconds = 10;
        if(Duration.between(lastJwtIntialization, Instant.now()).toSeconds() < maxAgeLastJWTReinitSeconds){
            log.info("JWT already initialized within the last {} seconds, ignoring", maxAgeLastJWTReinitSeconds);
            return;
        }

        log.warn("Thin Edge token may have expired, retriggering platform initialization.");

        // Init token provider again
        initializeJWTProvider();
    }

    /**
     * This method is an implementation of method from ErrorListener
     * It is executed when JwtTokenProvider has problem
     *
     * @param code Error code received from server
     * @param message Error message
     */
    @Override
    public void onError(ErrorListener.ErrorCode code, String message) {
        // Every provider error is fatal: it is logged and the JVM exits with status 1.
        log.error("Error, Code: " + code.name() + ", Message: " + message);
        System.exit(1);
    }

    /**
     * This method is an implementation of method from JwtTokenProviderListener
     * It is executed when JwtTokenProvider receive new token
     *
     */
    @Override
    public void jwtTokenChange(JwtToken token) {
        // The credentials are updated first so the new platform carries the new token; the
        // platform is then assigned to the field, and only after that is it configured, because
        // configurePlatform reads the field.
        credentials.jwtTokenChange(token);
        // 1. Initialize platform
        this.platform = initializePlatformWithCredentials(credentials);
        // 2. Configure platform
        configurePlatform(credentials.getUsername());
    }

    /**
     * These package-private setters let the injected settings and the provider be set without
     * Spring.
     */
    void setMqttServerUrl(String mqttServerUrl)
    {
        this.mqttServerUrl = mqttServerUrl;
    }

    void setThinEdgeDeviceId(String thinEdgeDeviceId)
    {
        this.thinEdgeDeviceId = thinEdgeDeviceId;
    }

    void setMqttSteadyConnection(Boolean mqttSteadyConnection)
    {
        this.mqttSteadyConnection = mqttSteadyConnection;
    }

    void setJwtTokenProvider(JwtTokenProvider jwtTokenProvider)
    {
        this.jwtTokenProvider = jwtTokenProvider;
    }
}
