/*
 * Publishes a mapping's custom action as an MQTT message. The action's endpoint is used as the
 * topic, and its body template, with placeholders filled by the inherited resolver, becomes the
 * UTF-8 payload. A publish failure raises a major alarm for the task's device and is logged rather
 * than rethrown. The action must be set before run is called.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the per-task customAction field is
 * not shared.
 */
@Component
@Scope(scopeName = "prototype")
public class ThinEdgeCustomActionTask extends BaseTask {

	private static final Logger log = LoggerFactory.getLogger(ThinEdgeCustomActionTask.class);

	@Autowired
	private MqttClient mqttClient;

	/**
	 * Not injected: it stays null until setCustomAction is called, and run dereferences it.
	 */
	private HttpPostAction customAction;

	@Autowired
	private ThinEdgeAlarmRepository alarmRepository;

	@Override
	public void run() {
		try {
			String topic = customAction.getEndpoint();
			MqttMessage message = new MqttMessage();
			message.setPayload(payload().getBytes(StandardCharsets.UTF_8));

			mqttClient.publish(topic, message);
		} catch (MqttException e) {
			alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(), "Failed to publish MQTT message: " + e.getMessage());
			log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
		}
	}

	private String payload() {
		return resolveTemplatePlaceholders(customAction.getBodyTemplate());
	}

	/**
	 * Replaces the injected client, so a caller can supply a different one.
	 */
	public void setMqttClient(MqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
		this.alarmRepository = alarmRepository;
	}

	public void setCustomAction(HttpPostAction customAction) {
		this.customAction = customAction;
	}
}
