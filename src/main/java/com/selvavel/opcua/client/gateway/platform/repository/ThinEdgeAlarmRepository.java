/*
 * Publishes alarms to a thin-edge MQTT broker through the injected Paho client, and is built only
 * when gateway.thinEdge.useForDataForwarding is true. The topic is derived from the source id and
 * alarm type, and the payload is a JSON object of time, text and severity. Publish failures are
 * logged and reported as false rather than thrown.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "gateway.thinEdge.useForDataForwarding", havingValue = "true", matchIfMissing = false)
public class ThinEdgeAlarmRepository {

    private static final Logger log = LoggerFactory.getLogger(ThinEdgeAlarmRepository.class);

    @Autowired
    private MqttClient mqttClient;

    public boolean create(GId source, String type, String severity, String text) {
        // Passing null time makes the payload use the current time.
        return create(source, type, severity, text, null);
    }

    public boolean create(GId source, String type, String severity, String text, DateTime time) {
        try {
            // For source id 123 and type overheat the topic is te/device/123///a/overheat, with
            // the unused segments left empty.
            String topic = String.format("te/device/%s///a/%s", source.getValue(), type);
            MqttMessage message = new MqttMessage();

            Gson gson = new GsonBuilder().create();
            // The payload is encoded as UTF-8.
            message.setPayload(gson.toJson(buildThinEdgeAlarm(severity, text, time)).getBytes(StandardCharsets.UTF_8));

            // Only MqttException is caught; other runtime exceptions propagate to the caller.
            mqttClient.publish(topic, message);
            return true;
        } catch (MqttException e) {
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
            return false;
        }
    }

    private Map<String, Object> buildThinEdgeAlarm(String severity, String text, DateTime time) {
        Map<String, Object> alarmData = new HashMap<>();
        // Time is ISO-8601 text from Joda's toString; null falls back to now at build time.
        alarmData.put("time", time != null ? time.toString() : DateTime.now().toString());
        alarmData.put("text", text);
        alarmData.put("severity", severity);
        return alarmData;
    }
}
