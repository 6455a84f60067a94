/*
 * Binds the gateway.thinEdge.* properties into a Spring configuration bean, with Lombok generating
 * getters and a toString, and logs all bound values once Spring has injected them. The settings
 * cover whether the thin-edge link is enabled, the MQTT server and client connection options,
 * proxy use, and whether the link is used for data forwarding.
 */
package com.selvavel.opcua.client.gateway.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@lombok.Getter
@lombok.ToString
public class PlatformThinEdgeConfiguration implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PlatformThinEdgeConfiguration.class);

    @Value("${gateway.thinEdge.enabled:false}")
    private boolean enabled;

    @Value("${gateway.thinEdge.useHttpProxy:false}")
    private boolean useHttpProxy;

    /**
     * Unlike most fields here, this one, the device id and the steady-connection flag have no
     * default after the colon, so their values must come from the configuration.
     */
    @Value("${gateway.thinEdge.mqttServerURL}")
    private String mqttServerUrl;

    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    @Value("${gateway.thinEdge.mqttSteadyConnection}")
    private Boolean mqttSteadyConnection;

    @Value("${gateway.thinEdge.mqttAutomaticReconnect:true}")
    private boolean mqttAutomaticReconnect;

    @Value("${gateway.thinEdge.mqttCleanSession:true}")
    private boolean mqttCleanSession;

    @Value("${gateway.thinEdge.mqttConnectionTimeout:30}")
    private int mqttConnectionTimeout;

    @Value("${gateway.thinEdge.mqttKeepAliveInterval:60}")
    private int mqttKeepAliveInterval;

    @Value("${gateway.thinEdge.mqttMaxInFlight:1000}")
    private int mqttMaxInFlight;

    @Value("${gateway.thinEdge.useForDataForwarding:false}")
    private boolean useForDataForwarding;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The Lombok toString prints every field, so this single log line shows the server URL,
        // device id and all MQTT options as resolved.
        log.info("Gateway thin-edge configuration: {}", this);
    }	

}
