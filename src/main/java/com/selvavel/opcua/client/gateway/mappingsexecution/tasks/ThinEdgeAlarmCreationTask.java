/*
 * Prototype-scoped task that turns one node's data value into a thin-edge alarm over MQTT. The
 * value is read as a boolean. True publishes a retained JSON alarm to a topic built from the
 * source id and the alarm type. False publishes a retained message with no payload. The alarm
 * settings must be set before run. Publish failures are recorded as a major alarm in the
 * repository and logged.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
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
import org.springframework.util.CollectionUtils;

@Component
@Scope("prototype")
public class ThinEdgeAlarmCreationTask extends BaseTask {

    private static final Logger log = LoggerFactory.getLogger(ThinEdgeAlarmCreationTask.class);

    private AlarmCreation alarmCreation;

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            BaseDataValueEvent event = getEvent();
            // A bad value ends the run without publishing anything, so any existing alarm stays as
            // it is.
            if (isDataValueBad()) { //check if value is BAD
                return;
            }
            log.debug("Creating alarm for " + event.getServerId() + ":" + event.getNodeId() + " ## " + alarmCreation);

            // getBooleanValue can throw InvalidDataTypeException, which the MqttException catch
            // below does not handle, so it propagates out of run.
            boolean active = getBooleanValue(event.getValue());

            // A source id "123" and alarm type "Overheat" give the topic
            // "te/device/123///a/Overheat".
            String topic = "te/device/" + getSource().getId().getValue() + "///a/" + alarmCreation.getType();
            MqttMessage message = new MqttMessage();
            if (active) {
                Gson gson = new GsonBuilder().create();
                message.setPayload(gson.toJson(buildThinEdgeAlarm(event)).getBytes(StandardCharsets.UTF_8));
                message.setRetained(true);
            } else {
                // The message is retained with the default empty payload, and under MQTT an empty
                // retained message clears the retained alarm on that topic.
                message.setRetained(true);
            }
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(),
                        "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * The alarm map holds time, text, severity, an empty marker fragment named after the source
     * node id, and each static fragment as an empty object. A static fragment with the same name
     * as an earlier key overwrites it.
     */
    private Map<String, Object> buildThinEdgeAlarm(BaseDataValueEvent event) {
        Map<String, Object> teAlarm = new HashMap<>();
        teAlarm.put("time", getDateTimeWithFallBack(event).toString());
        teAlarm.put("text", alarmCreation.getText());
        teAlarm.put("severity", alarmCreation.getSeverity());
        teAlarm.put("c8y_ua_SourceNodeId_" + event.getNodeId(), new HashMap<>());
        if (!CollectionUtils.isEmpty(alarmCreation.getStaticFragments())) {
            alarmCreation.getStaticFragments().forEach(fragment -> teAlarm.put(fragment, Collections.emptyMap()));
        }
        return teAlarm;
    }

    /**
     * A Boolean is used as is. A Number becomes true only when its intValue is above zero, so 0.9
     * and -1 give false and 2 gives true. Because of truncation, 4294967296L also gives false. For
     * a String, only "true" in any case gives true, so "1" gives false. Any other value, including
     * null, records a major alarm and then throws.
     */
    boolean getBooleanValue(DataValue value) {
        Object obj = value.getValue().getValue();
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() > 0;
        } else if (obj instanceof String) {
            return Boolean.parseBoolean((String) obj);
        } else {
            String typeName = obj == null ? "null" : obj.getClass().getName();
            String errorMessage = "Invalid data type in OPC-UA alarm mapping:\n" +
                        "  nodeId: " + getEvent().getNodeId() + "\n" +
                        "  serverId: " + getEvent().getServerId() + "\n" +
                        "  received type: " + typeName;

            alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            throw new InvalidDataTypeException("Can't parse " + typeName + " into boolean");
        }
    }

    /**
     * These setters let the collaborators be supplied without Spring injection, for example in
     * tests.
     */
    public void setAlarmCreation(AlarmCreation alarmCreation) {
        this.alarmCreation = alarmCreation;
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }
}
