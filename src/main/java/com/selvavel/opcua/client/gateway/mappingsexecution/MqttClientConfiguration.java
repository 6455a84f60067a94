/*
 * Spring configuration that builds the MQTT client bean from the thin-edge platform settings.
 * Connect options come from the config, and the thin-edge device id serves as the client id. The
 * client is connected before it is returned.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.opcua.client.gateway.configuration.PlatformThinEdgeConfiguration;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttClientConfiguration {

    @Bean
    public MqttClient mqttClient(PlatformThinEdgeConfiguration config) throws MqttException {
        // With no config, or with data forwarding switched off, the method returns null and no
        // connection is attempted.
        if (config == null || !config.isUseForDataForwarding()) {
            return null;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(config.isMqttAutomaticReconnect());
        options.setCleanSession(config.isMqttCleanSession());
        options.setConnectionTimeout(config.getMqttConnectionTimeout());
        options.setKeepAliveInterval(config.getMqttKeepAliveInterval());
        options.setMaxInflight(config.getMqttMaxInFlight());

        MqttClient client = new MqttClient(config.getMqttServerUrl(), config.getThinEdgeDeviceId());
        // connect blocks until connected; an MqttException thrown here fails creation of the bean.
        client.connect(options);
        return client;
    }
}
