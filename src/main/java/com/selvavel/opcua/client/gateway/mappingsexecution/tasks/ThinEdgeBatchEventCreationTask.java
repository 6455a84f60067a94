/*
 * Publishes one thin-edge event over MQTT that merges event fragments for every node in a batch of
 * cyclic reads. For each node id, each EventCreation action adds a fragment keyed by its event
 * type. That fragment holds text filled from the node's data value, a source-node marker, the
 * value fragment and static fragments. Other action types are logged and skipped. An MQTT publish
 * failure raises a major alarm through the thin-edge alarm repository and is logged rather than
 * thrown.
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

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component
public class ThinEdgeBatchEventCreationTask extends BaseBatchTask {

	private static final Logger log = LoggerFactory.getLogger(ThinEdgeBatchEventCreationTask.class);

	@Autowired
	private MqttClient mqttClient;

	@Autowired
	private ThinEdgeAlarmRepository alarmRepository;

	@Override
	public void run() {
		try {
			Map<String, Object> teEvent = new HashMap<>();
			teEvent.put("text", "Cyclic read value");
	
			for (String nodeId : getBatchActions().keySet()) {
				addFragmentsForNodeTo(teEvent, nodeId, getBatchActions().get(nodeId), getEvent().getValues().get(nodeId));
			}
	
			// For example, device id "dev1" and merged type "myType" give the topic
			// te/device/dev1///e/myType.
			String topic = "te/device/" + getDeviceId().getValue() + "///e/" + getType();
			Gson gson = new GsonBuilder().create();
	
			MqttMessage message = new MqttMessage();
			// Gson serializes the whole merged map, including the C8YDataValue objects in each
			// fragment.
			String mqttString = gson.toJson(teEvent);
			message.setPayload(mqttString.getBytes(StandardCharsets.UTF_8));
	
			mqttClient.publish(topic, message);
		} catch (MqttException e) {
			alarmRepository.create(
				getDeviceId(),
				"opcuaMqttPublishFailed",
				SelvavelSeverities.MAJOR.name(),
				"Failed to publish MQTT message: " + e.getMessage()
			);
			log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
		}
	}

	private void addFragmentsForNodeTo(Map<String, Object> teEvent, String nodeId, Collection<MappingAction> actions, DataValue dataValue) {
		for (MappingAction action : actions) {
			if (action instanceof EventCreation) {
				EventCreation eventCreation = (EventCreation)action;

				Map<String, Object> fragment = new HashMap<>();
				// Each ${value} in the configured text is replaced with the JSON of the whole
				// DataValue. quoteReplacement keeps any $ or \ in that JSON from being read as
				// group references. For example, "Reading ${value}" gets the full JSON appended
				// after "Reading ".
				fragment.put("text", eventCreation.getText().replaceAll("\\$\\{value}", Matcher.quoteReplacement(OpcuaSerializer.getInstance().toJson(dataValue))));
				fragment.put("c8y_ua_SourceNodeId_"+nodeId, new HashMap<>());			
				// If serialization fails, the error is only logged and the fragment is still sent
				// without c8y_ua_DataValue.
				try { TaskUtils.populateEventValueFragment(fragment, dataValue); } catch (JsonProcessingException jpe) {
					log.error("Cannot parse event value to JSON");
				}

				TaskUtils.populateStaticFragments(eventCreation, fragment);
				
				// Fragments are keyed by event type in a HashMap, so two actions with the same
				// type, on the same node or on different ones, leave only the last one written.
				teEvent.put(eventCreation.getType(), fragment);
			} else {
				log.warn("Unsupported action type for ThinEdge event: {}", action.getClass().getSimpleName());
				continue;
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
