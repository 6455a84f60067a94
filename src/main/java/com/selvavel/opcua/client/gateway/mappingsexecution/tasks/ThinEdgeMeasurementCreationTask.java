/*
 * Publishes one thin-edge measurement for a single OPC UA value change, described by a
 * MeasurementCreation mapping. run() drops values that isDataValueBad rejects and parses the value
 * with extractValue. buildThinEdgeMeasurement then wraps it in a map with a time and one fragment
 * holding one series. The result is published as Gson JSON in UTF-8 to the device's measurement
 * topic for the mapping's type. MQTT failures raise a major alarm and an error log.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;
import com.selvavel.opcua.common.validation.ValueLimitsValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
public class ThinEdgeMeasurementCreationTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(ThinEdgeMeasurementCreationTask.class);

    /**
     * This mapping names the topic type, the fragment and the series. It must be set through
     * setMeasurementCreation before run().
     */
    MeasurementCreation measurementCreation;

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            if (isDataValueBad())
                return;

            BaseDataValueEvent event = getEvent();
            BigDecimal value = extractValue(event);
            // A null parse result means there is nothing to record, so no message is sent and no
            // alarm is raised.
            if (Objects.isNull(value))
                return;

            Map<String, Object> measurement = buildThinEdgeMeasurement(event, value);

            // Example: source id "s1" and type "temp" give the topic "te/device/s1///m/temp".
            String topic = "te/device/" + getSource().getId().getValue() + "///m/" + measurementCreation.getType();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            MqttMessage message = new MqttMessage();
            message.setPayload(gson.toJson(measurement).getBytes(StandardCharsets.UTF_8));
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * For fragment "F" and series "S", the result is {"time": "...", "F": {"S": value}}. Here the
     * fragment name is derived from the node id, whereas the batch task calls getFragmentName()
     * without it.
     */
    private Map<String, Object> buildThinEdgeMeasurement(BaseDataValueEvent event, BigDecimal value) {
        Map<String, Object> measurement = new HashMap<>();
        measurement.put("time", getDateTimeWithFallBack(event).toString());
        Map<String, BigDecimal> measurementFragment = new HashMap<>();
        String measurementSeriesName = measurementCreation.getSeriesName(event.getNodeId());
        measurementFragment.put(measurementSeriesName, value);
        measurement.put(measurementCreation.getFragmentName(event.getNodeId()), measurementFragment);
        return measurement;
    }

    private BigDecimal extractValue(BaseDataValueEvent event) {
        log.debug("Creating measurement for " + event.getServerId() + ":" + event.getNodeId() + " ## " + measurementCreation);
        try {
            // The chained getValue() calls unwrap the event down to the raw value object that
            // ValueLimitsValidator reads.
            return ValueLimitsValidator.readNumericValue(event.getValue().getValue().getValue());
        } catch (NumberFormatException e) {
            String errorMessage = "Invalid data type in OPC-UA measurement mapping:\n" +
                    "  nodeId: " + getEvent().getNodeId() + "\n" +
                    "  serverId: " + getEvent().getServerId() + "\n" +
                    "  received type: " + event.getValue().getValue().getValue().getClass().getName() + "\n" +
                    "  received value string: " + event.getValue().toString();
            alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            // run() catches only MqttException, so this exception leaves run() after the alarm has
            // been created.
            throw new InvalidDataTypeException("Couldn't parse " + event.getValue().toString() + " to BigDecimal");
        }
    }

    public void setMeasurementCreation(MeasurementCreation measurementCreation) {
        this.measurementCreation = measurementCreation;
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }
}
