/*
 * Turns one OPC UA data change into a platform event for a device. run skips bad or null values
 * and builds the event from the EventCreation settings, substituting the serialized DataValue into
 * its text. It attaches a source-node fragment, a C8YDataValue fragment with status, timestamps
 * and a numeric value, and the static fragments, then queues the event. A failed numeric
 * conversion raises a MAJOR alarm through the alarm repository and does not stop the event.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import c8y.ua.data.C8YDataValue;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.validation.ValueLimitsValidator;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.reflect.TypeToken;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.Variant;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class EventCreationTask extends C8YBaseTask<EventRepresentation, EventRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(EventCreationTask.class);

    static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private EventCreation eventCreation;

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private AlarmRepository alarmRepository;

    /**
     * Parses the serialized Variant back into a map; can be replaced through the setter.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void run() {
        BaseDataValueEvent event = getEvent();

        if (isDataValueBad()) {
            return;
        }

        log.debug("Creating event for " + event.getServerId() + ":" + event.getNodeId() + " ## " + eventCreation);

        String valueAsString = getValueAsJsonString();
        EventRepresentation eventRepresentation = new EventRepresentation();
        eventRepresentation.setSource(getSource());
        // Creation time stays null; the event time is set below from the data value.
        eventRepresentation.setCreationDateTime(null);
        eventRepresentation.setType(eventCreation.getType());
        // Plain text replace of every ${value}: text "Temp ${value}" becomes "Temp " followed by
        // the JSON of the whole DataValue.
        eventRepresentation.setText(eventCreation.getText().replace("${value}", valueAsString));
        // Records the node the event originates from.
        eventRepresentation.setProperty(
                "c8y_ua_SourceNodeId_" + event.getNodeId(),
                new HashMap<>()
        );

        DateTime dateTime = getDateTimeWithFallBack(event);

        eventRepresentation.setDateTime(dateTime);
        // A JSON failure is only logged, and the event is still queued without the value fragment,
        // because the set call is never reached.
        try {
            populateEventValueFragment(eventRepresentation, event.getValue());
        } catch (JsonProcessingException jpe) {
            log.error("Cannot parse event value to JSON");
        }

        populateStaticFragments(eventCreation, eventRepresentation);

        addToQueue(eventRepresentation);
    }

    @Override
    protected BaseQueuedRepository<EventRepresentation, EventRepresentation> getRepository() {
        return eventRepository;
    }

    /**
     * Both timestamps are null when the data value lacks them; the status code is narrowed to an
     * int.
     */
    private void populateEventValueFragment(EventRepresentation eventRepresentation, DataValue dataValue) throws JsonProcessingException {
        Long sourceTimestamp = getTimeStampOrNull(dataValue.getSourceTimestamp());
        Long serverTimestamp = getTimeStampOrNull(dataValue.getServerTimestamp());

        C8YDataValue c8YDataValue = C8YDataValue.builder()
                .statusCode(dataValue.getStatusCode().getValue().intValue())
                .serverTimestamp(serverTimestamp)
                .sourceTimestamp(sourceTimestamp)
                .value(getVariantValueAsMap(dataValue.getValue()))
                .build();
        eventRepresentation.set(c8YDataValue);
    }

    /**
     * Reduces the payload to a number. The value starts at zero and is replaced by
     * ValueLimitsValidator.readNumericValue only when the payload's toString is a number
     * NumberUtils can create. So "12.5" becomes 12.5, while a Boolean or a string like "abc" stays
     * 0. The number is wrapped in a new Variant, serialized, and read back as a TreeMap with
     * sorted keys.
     */
    public Map<String, Object> getVariantValueAsMap(Variant variant) throws JsonProcessingException {

        BigDecimal value = BigDecimal.valueOf(0);

        if (NumberUtils.isCreatable(variant.getValue().toString())) {
            try {
                value = ValueLimitsValidator.readNumericValue(variant.getValue());
            } catch (NumberFormatException e) {
                String errorMessage = "Invalid data type in OPC-UA event mapping:\n" +
                        "  nodeId: " + getEvent().getNodeId() + "\n" +
                        "  serverId: " + getEvent().getServerId() + "\n" +
                        "  received type: " + variant.getValue().getClass().getName() + "\n" +
                        "  received value string: " + variant.getValue().toString();

                alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            }
        }

        String variantValueAsString = OpcuaSerializer.getInstance().toJson(new Variant(value));
        return (Map) objectMapper.readValue(variantValueAsString, TreeMap.class);
    }

    public void setEventCreation(EventCreation eventCreation) {
        this.eventCreation = eventCreation;
    }

    public void setEventRepository(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public void setAlarmRepository(AlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public EventCreation getEventCreation() {
        return eventCreation;
    }
}
