/*
 * Static helpers that turn OPC UA data values into platform fragments. A data value's status code,
 * timestamps and value become a C8YDataValue stored under "c8y_DataValue". The value goes through
 * the serializer's JSON and back into a sorted map. Static fragment names from a mapping action
 * are added as empty objects to a representation or to a plain map.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import c8y.ua.data.C8YDataValue;

import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.opcua.common.validation.ValueLimitsValidator;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.DateTime;
import com.galbevo.ua.stack.builtintypes.Variant;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.util.CollectionUtils;

public class TaskUtils {

    /**
     * A missing timestamp stays null, so the builder below can receive null for either timestamp.
     */
    public static Long getTimeStampOrNull(DateTime dateTime) {
        return Objects.nonNull(dateTime) ? dateTime.getTimeInMillis() : null;
    }

    public static void populateStaticFragments(MappingAction mappingAction, AbstractExtensibleRepresentation target) {
        if (!CollectionUtils.isEmpty(mappingAction.getStaticFragments())) {
            mappingAction.getStaticFragments().forEach(fragment -> target.set(Collections.emptyMap(), fragment));
        }
    }

    /**
     * Each static fragment name becomes a key with an empty map, so a name already present in the
     * target is overwritten.
     */
    public static void populateStaticFragments(MappingAction mappingAction, Map<String, Object> target) {
        if (!CollectionUtils.isEmpty(mappingAction.getStaticFragments())) {
            mappingAction.getStaticFragments().forEach(fragment -> target.put(fragment, Collections.emptyMap()));
        }
    }

    /**
     * The data value and its variant must be non-null, because both are dereferenced without
     * checks.
     */
    public static void populateEventValueFragment(Map<String, Object> event, DataValue dataValue) throws JsonProcessingException {
        Long sourceTimestamp = getTimeStampOrNull(dataValue.getSourceTimestamp());
        Long serverTimestamp = getTimeStampOrNull(dataValue.getServerTimestamp());
        C8YDataValue c8YDataValue = C8YDataValue.builder()
                .statusCode(dataValue.getStatusCode().getValue().intValue())
                .serverTimestamp(serverTimestamp)
                .sourceTimestamp(sourceTimestamp)
                .value(getVariantValueAsMap(dataValue.getValue()))
                .build();
        event.put("c8y_DataValue", c8YDataValue);
    }

    /**
     * The variant must be non-null, and a new ObjectMapper is created on every call.
     */
    public static Map<String, Object> getVariantValueAsMap(Variant variant) throws JsonProcessingException {
        Variant variantToSerialize = variant;
        ObjectMapper objectMapper = new ObjectMapper();
        // A value whose text parses as a Java number, such as "12.5" or 42, is re-wrapped as a
        // BigDecimal Variant before serialization. A null value skips this step.
        if (variant.getValue() != null && NumberUtils.isCreatable(variant.getValue().toString())) {
            try {
                // If reading fails with NumberFormatException, variantToSerialize keeps the
                // original variant.
                BigDecimal value = ValueLimitsValidator.readNumericValue(variant.getValue());
                variantToSerialize = new Variant(value);
            } catch (NumberFormatException e) {
                // not readable as a number: serialize the original variant
            }
        }
        String variantValueAsString = OpcuaSerializer.getInstance().toJson(variantToSerialize);
        // The result is a TreeMap, so keys come out sorted. The call throws
        // JsonProcessingException if the serialized text is not a JSON object.
        return objectMapper.readValue(variantValueAsString, TreeMap.class);
    }
}
