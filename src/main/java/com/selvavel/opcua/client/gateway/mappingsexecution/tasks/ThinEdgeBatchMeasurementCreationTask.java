/*
 * Builds one measurement from a batch of node values and publishes it as JSON over MQTT on a
 * thin-edge topic for the device. run() folds each node's numeric value into a map of fragment
 * name to series name to value, skipping null values and nodes whose value can't be parsed; if
 * nothing is left, nothing is sent. A failed publish raises a MAJOR alarm instead of propagating.
 * The batch actions, triggering event, device ID and type come from BaseBatchTask.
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
import java.nio.charset.StandardCharsets;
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

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component()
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
					addFragmentsForNodeTo(measurement, nodeId, getBatchActions().get(nodeId), getEvent().getValues().get(nodeId));
				} catch (InvalidDataTypeException e) {
					log.warn("Skipping node {} in measurement batch: {}", nodeId, e.getMessage());
				}
			}
			// Prevents publishing an empty measurement when every node was skipped or produced
			// nothing.
			if (measurement.isEmpty())
				return;
			// For example, device ID 42 and type opc give te/device/42///m/opc.
			String topic = "te/device/" + getDeviceId().getValue() + "///m/" + getType();
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			MqttMessage message = new MqttMessage();
			// The payload is the nested map, e.g. {"T":{"a":12.5}}, encoded as UTF-8.
			message.setPayload(gson.toJson(measurement).getBytes(StandardCharsets.UTF_8));
			mqttClient.publish(topic, message);
		} catch (MqttException e) {
			alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
			log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
		}
	}

	/**
	 * A null value skips the node. A non-numeric value raises an alarm and then throws, and run()
	 * skips that node.
	 */
	private void addFragmentsForNodeTo(Map<String, Object> measurement, String nodeId, Collection<MappingAction> actions, DataValue dataValue) {
		if (isNullValueReceived(dataValue)) {
			return;
		}
		BigDecimal value;
		try {
			value = ValueLimitsValidator.readNumericValue(dataValue.getValue().getValue());
		} catch (NumberFormatException e) {
			String errorMessage = String.format("Invalid data type in OPC-UA measurement mapping:\n" +
					"  nodeId: %s\n" +
					"  serverId: %s\n" +
					"  received type: %s\n" +
					"  received value string: %s",
					nodeId,
					getEvent().getServerId(),
					dataValue.getValue().getValue().getClass().getName(),
					dataValue.toString());
			alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
			throw new InvalidDataTypeException("Couldn't parse " + dataValue.toString() + " to BigDecimal");
		}
		// readNumericValue can also yield null without throwing; such a node adds nothing.
		if (Objects.isNull(value)) {
			return;
		}
		// Actions other than MeasurementCreation are logged and skipped, so a node with none of
		// them adds nothing.
		for (MappingAction action : actions) {
			if (!(action instanceof MeasurementCreation)) {
				log.warn("Unsupported action type for ThinEdge measurement: {}", action.getClass().getSimpleName());
				continue;
			}
			MeasurementCreation measurementCreation = (MeasurementCreation) action;
			Map<String, BigDecimal> measurementFragment;
			// Nodes or actions that share a fragment name write into the same inner map: nodes A
			// and B with fragment T and series a and b give {"T":{"a":vA,"b":vB}}, and a repeated
			// series name keeps the last value.
			if (measurement.containsKey(measurementCreation.getFragmentName(nodeId))) {
				measurementFragment = (Map<String, BigDecimal>) measurement.get(measurementCreation.getFragmentName(nodeId));
			} else {
				measurementFragment = new HashMap<>();
			}
			String measurementSeriesName = measurementCreation.getSeriesName(nodeId);
			measurementFragment.put(measurementSeriesName, value);
			measurement.put(measurementCreation.getFragmentName(nodeId), measurementFragment);
		}
	}

	/**
	 * Lets collaborators be set directly when the task is not built by Spring.
	 */
	public void setMqttClient(MqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
		this.alarmRepository = alarmRepository;
	}
}
