/*
 * Turns one data value into a platform event for a device. The event takes its type and text from
 * the mapping and its time from the value's timestamps. It also carries a value fragment holding
 * the status code, both timestamps and the value as a map. Numeric values are first normalised to
 * BigDecimal; a value whose text looks numeric but cannot be read raises an alarm, and the event
 * is still built. The finished event is queued through the inherited addToQueue, which honours any
 * processing mode.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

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
import java.util.regex.Matcher;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class EventCreationTask extends C8YBaseTask<EventRepresentation, EventRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(EventCreationTask.class);
    static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();
    private EventCreation eventCreation;
    @Autowired
    private EventRepository eventRepository;
    @Autowired
    private AlarmRepository alarmRepository;
    /**
     * Used only to parse the serialized variant back into a map; the setter can replace it.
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
        // The creation time is left null; only the event time below is set from the data value.
        eventRepresentation.setCreationDateTime(null);
        eventRepresentation.setType(eventCreation.getType());
        // Only ${value} is substituted here, with the JSON of the whole data value; other
        // placeholders handled by resolveTemplatePlaceholders stay in the text as typed.
        eventRepresentation.setText(eventCreation.getText().replaceAll("\\$\\{value}", Matcher.quoteReplacement(valueAsString)));
        // Empty fragment named after the source node, so the event records which node it came
        // from.
        eventRepresentation.setProperty("c8y_ua_SourceNodeId_" + event.getNodeId(), new HashMap<>());

        final DateTime dateTime = getDateTimeWithFallBack(event);
        eventRepresentation.setDateTime(dateTime);

        // A JSON failure is only logged: the event is still queued, just without the value
        // fragment.
        try {
            populateEventValueFragment(eventRepresentation, event.getValue());
        } catch (JsonProcessingException jpe) {
            log.error("Cannot parse event value to JSON");
        }
        TaskUtils.populateStaticFragments(eventCreation, eventRepresentation);
        addToQueue(eventRepresentation);
    }

    @Override
    protected BaseQueuedRepository<EventRepresentation, EventRepresentation> getRepository() {
        return eventRepository;
    }

    /**
     * Timestamps become epoch milliseconds or null via TaskUtils, and the status code is stored as
     * its int value.
     */
    private void populateEventValueFragment(EventRepresentation eventRepresentation, DataValue dataValue) throws JsonProcessingException {
        Long sourceTimestamp = TaskUtils.getTimeStampOrNull(dataValue.getSourceTimestamp());
        Long serverTimestamp = TaskUtils.getTimeStampOrNull(dataValue.getServerTimestamp());
        C8YDataValue c8YDataValue = C8YDataValue.builder()
                .statusCode(dataValue.getStatusCode().getValue().intValue())
                .serverTimestamp(serverTimestamp)
                .sourceTimestamp(sourceTimestamp)
                .value(getVariantValueAsMap(dataValue.getValue()))
                .build();

        eventRepresentation.set(c8YDataValue);
    }

    public Map<String, Object> getVariantValueAsMap(Variant variant) throws JsonProcessingException {
        Variant variantToSerialize = variant;
        // check if the value is numeric and create Variant with BigDecimal instead (float 1.0, integer 1, long 1 will be saved always as BigDecimal)
        if (NumberUtils.isCreatable(variant.getValue().toString())) {
            try {
                BigDecimal value = ValueLimitsValidator.readNumericValue(variant.getValue());
                log.trace("Server ID: {}, Node ID: {}, Received value type: {}, Received value: {}, BigDecimal value: {}",
                        getEvent().getServerId(), getEvent().getNodeId(), getEvent().getValue().getClass(),
                        getEvent().getValue(), value);
                variantToSerialize = new Variant(value);
            } catch (NumberFormatException e) {
                String errorMessage =
                        "Invalid data type in OPC-UA event mapping:" +
                                "\n  nodeId: " + getEvent().getNodeId() +
                                "\n  serverId: " + getEvent().getServerId() +
                                "\n  received type: " + variant.getValue().getClass().getName() +
                                "\n  received value string: " + variant.getValue().toString();

                alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            }
        }
        String variantValueAsString = OpcuaSerializer.getInstance().toJson(variantToSerialize);
        // Parsing into a TreeMap gives the fragment's keys in sorted order.
        return objectMapper.readValue(variantValueAsString, TreeMap.class);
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
