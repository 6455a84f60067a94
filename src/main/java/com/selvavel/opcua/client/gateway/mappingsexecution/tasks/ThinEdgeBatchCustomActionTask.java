/*
 * Prototype-scoped task that renders every HttpPostAction in a batch from its body template and
 * publishes all the rendered bodies together as one bracketed, comma-separated MQTT message. The
 * batch actions, event and device id must be set before run. Publish failures are recorded as a
 * major alarm in the repository and logged.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.platform.repository.ThinEdgeAlarmRepository;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ThinEdgeBatchCustomActionTask extends BaseBatchTask {

    private static final Logger log = LoggerFactory.getLogger(ThinEdgeBatchCustomActionTask.class);

    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private ThinEdgeAlarmRepository alarmRepository;

    @Override
    public void run() {
        try {
            String topic = null;
            List<String> payloads = new ArrayList<>();
            for (String nodeId : getBatchActions().keySet()) {
                Collection<MappingAction> actions = getBatchActions().get(nodeId);
                payloads.addAll(actions.stream().filter(a -> a instanceof HttpPostAction)
                        .map(a -> payload((HttpPostAction) a, nodeId))
                        .collect(Collectors.toList()));
                // The topic is replaced only when this node has an HttpPostAction. The final topic
                // is therefore the first endpoint of the last node, in key iteration order, that
                // has one; endpoints of other nodes are ignored.
                topic = actions.stream().filter(a -> a instanceof HttpPostAction)
                        .map(a -> ((HttpPostAction) a).getEndpoint())
                        .findFirst()
                        .orElse(topic);
            }
            // A non-empty topic implies at least one payload was collected, because both come from
            // the same HttpPostActions.
            if (topic != null && !topic.isEmpty()) {
                MqttMessage message = new MqttMessage();
                // Templates are joined without JSON validation, so bodies {"a":1} and {"b":2}
                // become [{"a":1},{"b":2}].
                message.setPayload(("[" + String.join(",", payloads) + "]").getBytes(StandardCharsets.UTF_8));
                mqttClient.publish(topic, message);
            }
        } catch (MqttException e) {
            alarmRepository.create(getDeviceId(), "opcuaMqttPublishFailed", SelvavelSeverities.MAJOR.name(),
                        "Failed to publish MQTT message: " + e.getMessage());
            log.error("Failed to publish MQTT message: {}", e.getMessage(), e);
        }
    }

    /**
     * Placeholders are replaced in this order: the node's serialized data value, server id, node
     * id, device id, then the current time in milliseconds. Each payload reads the clock
     * separately, so timestamps can differ within one message. quoteReplacement keeps any $ or \
     * in substituted values literal.
     */
    private String payload(HttpPostAction customAction, String nodeId) {
        return customAction.getBodyTemplate()
                .replaceAll("\\$\\{value}", Matcher.quoteReplacement(OpcuaSerializer.getInstance().toJson(getEvent().getValues().get(nodeId))))
                .replaceAll("\\$\\{serverId}", Matcher.quoteReplacement(getEvent().getServerId()))
                .replaceAll("\\$\\{nodeId}", Matcher.quoteReplacement(nodeId))
                .replaceAll("\\$\\{deviceId}", Matcher.quoteReplacement(getDeviceId().getValue()))
                .replaceAll("\\$\\{receivedTimestampInMs}", String.valueOf(DateTime.now().getMillis()));
    }


    /**
     * These setters let the collaborators be supplied without Spring injection.
     */
    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setAlarmRepository(ThinEdgeAlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }
}
