/*
 * Holds thin-edge MQTT connection settings bound from gateway.thinEdge properties and exposes them
 * through Lombok-generated getters for other beans to read. toString lists every bound value, so
 * afterPropertiesSet can log the whole configuration in one line.
 */
package com.selvavel.opcua.client.gateway.configuration;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformThinEdgeConfiguration {
    private static final Logger log = LoggerFactory.getLogger(PlatformThinEdgeConfiguration.class);

    /**
     * Defaults to false, so thin-edge stays off unless gateway.thinEdge.enabled is set;
     * useForDataForwarding is off by default in the same way.
     */
    @Value("${gateway.thinEdge.enabled:false}")
    @Getter private boolean enabled;
    /**
     * No default is given here, for the device id or for mqttSteadyConnection. The context fails
     * to start if any of these three properties is absent, even when thin-edge is disabled.
     */
    @Value("${gateway.thinEdge.mqttServerURL}")
    @Getter private String mqttServerUrl;
    @Value("${gateway.thinEdge.deviceId}")
    @Getter private String thinEdgeDeviceId;
    /**
     * Declared as a boxed Boolean, so its getter is getMqttSteadyConnection rather than an
     * is-prefixed accessor, as toString shows.
     */
    @Value("${gateway.thinEdge.mqttSteadyConnection}")
    @Getter private Boolean mqttSteadyConnection;
    @Value("${gateway.thinEdge.mqttAutomaticReconnect:true}")
    @Getter private boolean mqttAutomaticReconnect;
    @Value("${gateway.thinEdge.mqttCleanSession:true}")
    @Getter private boolean mqttCleanSession;
    /**
     * Defaults apply when a property is unset: connection timeout 30, keep-alive interval 60 and
     * in-flight limit 1000.
     */
    @Value("${gateway.thinEdge.mqttConnectionTimeout:30}")
    @Getter private int mqttConnectionTimeout;
    @Value("${gateway.thinEdge.mqttKeepAliveInterval:60}")
    @Getter private int mqttKeepAliveInterval;
    @Value("${gateway.thinEdge.mqttMaxInFlight:1000}")
    @Getter private int mqttMaxInFlight;
    @Value("${gateway.thinEdge.useForDataForwarding:false}")
    @Getter private boolean useForDataForwarding;

    public void afterPropertiesSet() throws Exception {
        log.info("Gateway thin-edge configuration: {}", this);
    }

    @Override
    public String toString() {
        return "PlatformThinEdgeConfiguration(enabled=" + isEnabled() + ", mqttServerUrl=" + getMqttServerUrl()
                + ", thinEdgeDeviceId=" + getThinEdgeDeviceId() + ", mqttSteadyConnection="
                + getMqttSteadyConnection() + ", mqttAutomaticReconnect=" + isMqttAutomaticReconnect()
                + ", mqttCleanSession=" + isMqttCleanSession() + ", mqttConnectionTimeout="
                + getMqttConnectionTimeout() + ", mqttKeepAliveInterval=" + getMqttKeepAliveInterval()
                + ", mqttMaxInFlight=" + getMqttMaxInFlight() + ", useForDataForwarding=" + isUseForDataForwarding()
                + ")";
    }
}
