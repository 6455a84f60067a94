/*
 * Builds one thin-edge event from a batch of OPC UA node values and publishes it over MQTT. run()
 * starts a map with a fixed text. For each node in getBatchActions(), it reads that node's
 * DataValue from getEvent().getValues() and lets addFragmentsForNodeTo add fragments for the
 * node's actions. It then serializes the map with Gson and publishes it to a topic built from the
 * device and type. A failed publish raises a major alarm through the repository and logs an error.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Collection;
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
public class ThinEdgeBatchEventCreationTask extends BaseBatchTask {
    private static final Logger log = LoggerFactory.getLogger(ThinEdgeBatchEventCreationTask.class);

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            // The top-level text is fixed, and each action's own text goes inside its fragment.
            // The event is published even if no node adds a fragment.
            Map<String, Object> teEvent = new HashMap<>();
            teEvent.put("text", "Cyclic read value");

            for (String nodeId : getBatchActions().keySet())
                addFragmentsForNodeTo(teEvent, nodeId, (Collection<MappingAction>) getBatchActions().get(nodeId), (DataValue) getEvent().getValues().get(nodeId));

            // Example: device id value "dev1" and type "cyclic" give the topic
            // "te/device/dev1///e/cyclic".
            String topic = "te/device/" + getDeviceId().getValue() + "///e/" + getType();
            Gson gson = new GsonBuilder().create();
            MqttMessage message = new MqttMessage();
            String mqttString = gson.toJson(teEvent);
            message.setPayload(mqttString.getBytes());
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * Each EventCreation becomes a fragment keyed by its type. The fragment holds the action's
     * text with ${value} replaced by the serialized DataValue, an empty entry named after the node
     * id, the value fragment and the static fragments. Because the key is the type, a later action
     * with the same type replaces the earlier fragment, even across nodes. Other action types are
     * only logged.
     */
    private void addFragmentsForNodeTo(Map<String, Object> teEvent, String nodeId, Collection<MappingAction> actions, DataValue dataValue) {
        for (MappingAction action : actions) {
            if (action instanceof EventCreation eventCreation) {
                Map<String, Object> fragment = new HashMap<>();
                fragment.put("text", eventCreation.getText().replace("${value}", OpcuaSerializer.getInstance().toJson(dataValue)));
                fragment.put("c8y_ua_SourceNodeId_" + nodeId, new HashMap<>());
                try {
                    // A JSON failure here is only logged, and the fragment is still added to the
                    // event.
                    TaskUtils.populateEventValueFragment(fragment, dataValue);
                } catch (JsonProcessingException jpe) {
                    log.error("Cannot parse event value to JSON");
                }
                TaskUtils.populateStaticFragments(eventCreation, fragment);
                teEvent.put(eventCreation.getType(), fragment);
            } else {
                log.warn("Unsupported action type for ThinEdge event: {}", action.getClass().getSimpleName());
            }
        }
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }
    public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }
}
