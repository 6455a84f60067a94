/*
 * Publishes one thin-edge event for a single OPC UA value change, described by an EventCreation
 * mapping. run() skips values that isDataValueBad rejects and has buildThinEdgeEvent assemble the
 * event map from getEvent(). It serializes the map with Gson as UTF-8 and publishes it to the
 * device's event topic for the mapping's type. setEventCreation must be called before run(), since
 * both the topic and the body read the mapping. MQTT failures raise a major alarm, while JSON
 * failures are only logged and nothing is sent.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ThinEdgeEventCreationTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(ThinEdgeEventCreationTask.class);

    private EventCreation eventCreation;

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            if (isDataValueBad())
                return;

            // The topic uses the source's id, while the alarm below goes to getDeviceId().
            // Example: source id "s1" and type "T" give "te/device/s1///e/T".
            String topic = "te/device/" + getSource().getId().getValue() + "///e/" + eventCreation.getType();
            Gson gson = new GsonBuilder().create();
            MqttMessage message = new MqttMessage();
            String mqttString = gson.toJson(buildThinEdgeEvent());
            message.setPayload(mqttString.getBytes(StandardCharsets.UTF_8));
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        } catch (JsonProcessingException jpe) {
            log.error("Cannot parse event value to JSON: {}", jpe.getMessage(), jpe);
        }
    }

    /**
     * Unlike the batch task, this event carries its own time from getDateTimeWithFallBack. The
     * text, the empty node-id entry and the value fragment sit at the top level, and static
     * fragments are added last.
     */
    private Map<String, Object> buildThinEdgeEvent() throws JsonProcessingException {
        BaseDataValueEvent event = getEvent();

        log.debug("Creating event for " + event.getServerId() + ":" + event.getNodeId() + " ## " + eventCreation);
        String valueAsString = getValueAsJsonString();
        Map<String, Object> teEvent = new HashMap<>();
        teEvent.put("time", getDateTimeWithFallBack(event).toString());
        teEvent.put("text", eventCreation.getText().replace("${value}", valueAsString));
        teEvent.put("c8y_ua_SourceNodeId_" + event.getNodeId(), new HashMap<>());

        TaskUtils.populateEventValueFragment(teEvent, event.getValue());
        TaskUtils.populateStaticFragments(eventCreation, teEvent);
        return teEvent;
    }

    public void setEventCreation(EventCreation eventCreation) {
        this.eventCreation = eventCreation;
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }
}
