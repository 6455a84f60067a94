/*
 * Builds one thin-edge measurement from a batch of OPC UA node values and publishes it over MQTT.
 * run() hands each node's actions and DataValue to addFragmentsForNodeTo. That method parses the
 * value to a number and files it into the shared measurement map under the fragment and series
 * that each MeasurementCreation names. A node whose value cannot be parsed raises an alarm and is
 * skipped. If nothing was added, no message is sent, and publish failures become a major alarm and
 * an error log.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;
import com.selvavel.opcua.common.validation.ValueLimitsValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.math.BigDecimal;
import java.util.Collection;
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
public class ThinEdgeBatchMeasurementCreationTask extends BaseBatchTask {
    private static final Logger log = LoggerFactory.getLogger(ThinEdgeBatchMeasurementCreationTask.class);

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            Map<String, Object> measurement = new HashMap<>();
            for (String nodeId : getBatchActions().keySet()) {
                try {
                    addFragmentsForNodeTo(measurement, nodeId, (Collection<MappingAction>) getBatchActions().get(nodeId), (DataValue) getEvent().getValues().get(nodeId));
                } catch (InvalidDataTypeException e) {
                    log.warn("Skipping node {} in measurement batch: {}", nodeId, e.getMessage());
                }
            }
            // When every node was skipped, whether for a null, non-numeric or null-parsed value,
            // the map stays empty and nothing is published.
            if (measurement.isEmpty())
                return;
            // Example: device id "dev1" and type "batch" give the topic
            // "te/device/dev1///m/batch".
            String topic = "te/device/" + getDeviceId().getValue() + "///m/" + getType();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            MqttMessage message = new MqttMessage();
            message.setPayload(gson.toJson(measurement).getBytes());
            mqttClient.publish(topic, message);
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * A node adds nothing when isNullValueReceived reports true or when the value parses to null.
     * Otherwise the same number goes into every MeasurementCreation of the node.
     */
    private void addFragmentsForNodeTo(Map<String, Object> measurement, String nodeId, Collection<MappingAction> actions, DataValue dataValue) {
        if (isNullValueReceived(dataValue))
            return;

        BigDecimal value;
        try {
            // A non-numeric value raises an alarm and then throws InvalidDataTypeException. run()
            // skips that node, and the other nodes in the batch are still published.
            value = ValueLimitsValidator.readNumericValue(dataValue.getValue().getValue());
        } catch (NumberFormatException e) {
            // The alarm text records the node, the server, and the class and string form of the
            // received DataValue, so the mapping can be traced from the alarm.
            String errorMessage = "Invalid data type in OPC-UA measurement mapping:\n" +
                    "  nodeId: " + nodeId + "\n" +
                    "  serverId: " + getEvent().getServerId() + "\n" +
                    "  received type: " + dataValue.getClass().getName() + "\n" +
                    "  received value string: " + dataValue.toString();
            alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            throw new InvalidDataTypeException("Couldn't parse " + dataValue.toString() + " to BigDecimal");
        }

        if (Objects.isNull(value))
            return;

        for (MappingAction action : actions) {
            if (action instanceof MeasurementCreation measurementCreation) {
                Map<String, BigDecimal> measurementFragment;
                // Fragments are shared across nodes. For example, nodes A and B both mapped to
                // fragment "F" with series "sA" and "sB" yield {"F": {"sA": vA, "sB": vB}}. If the
                // same series name is written twice, the last value is kept.
                if (measurement.containsKey(measurementCreation.getFragmentName()))
                    measurementFragment = (Map<String, BigDecimal>) measurement.get(measurementCreation.getFragmentName());
                else {
                    measurementFragment = new HashMap<>();
                }
                String measurementSeriesName = measurementCreation.getSeriesName(nodeId);
                measurementFragment.put(measurementSeriesName, value);
                // Putting the map back matters only for a new fragment; for an existing fragment
                // it stores the same map again.
                measurement.put(measurementCreation.getFragmentName(), measurementFragment);
            } else {
                log.warn("Unsupported action type for ThinEdge measurement: {}", action.getClass().getSimpleName());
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
