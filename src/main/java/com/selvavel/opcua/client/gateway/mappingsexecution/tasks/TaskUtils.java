/*
 * Static helpers shared by the mapping tasks. One group attaches a mapping's static fragments, as
 * empty maps, to an outgoing representation or map. The other builds the c8y_ua_DataValue
 * fragment, which carries an OPC UA value with its status code and timestamps as JSON-ready maps.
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
	 * A null DateTime yields null, so a missing timestamp stays absent instead of throwing.
	 */
	public static Long getTimeStampOrNull(DateTime dateTime) {
		return Objects.nonNull(dateTime) ? dateTime.getValue() : null;
	}

	/**
	 * Each static fragment name becomes an empty-map property. A null or empty list adds nothing.
	 * Note that set takes the value first, while the Map overload below puts the name first.
	 */
	public static void populateStaticFragments(MappingAction mappingAction, AbstractExtensibleRepresentation target) {
		if (!CollectionUtils.isEmpty(mappingAction.getStaticFragments())) {
			mappingAction.getStaticFragments().forEach(fragment -> 
				target.set(Collections.emptyMap(), fragment)
			);
		}
	}

	public static void populateStaticFragments(MappingAction mappingAction, Map<String,Object> target) {
		if (!CollectionUtils.isEmpty(mappingAction.getStaticFragments())) {
			mappingAction.getStaticFragments().forEach(fragment -> 
				target.put(fragment, Collections.emptyMap())
			);
		}
	}

	/**
	 * The status code is stored as an int and either timestamp may be null. Any existing
	 * c8y_ua_DataValue entry is overwritten. A JsonProcessingException from the variant conversion
	 * propagates to the caller.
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

		event.put("c8y_ua_DataValue", c8YDataValue);
	}

	public static Map<String, Object> getVariantValueAsMap(Variant variant) throws JsonProcessingException {
		Variant variantToSerialize = variant;
		ObjectMapper objectMapper = new ObjectMapper();

		// The test is on toString, so a string such as "3.5" also passes. Such values are
		// rewrapped as a BigDecimal Variant, while text like "abc" is serialized as it was.
		if (variant.getValue() != null && NumberUtils.isCreatable(variant.getValue().toString())) {
			try {
				BigDecimal value = ValueLimitsValidator.readNumericValue(variant.getValue());
				variantToSerialize = new Variant(value);
			} catch (NumberFormatException e) {
				// Keep the original variant if its value can't be read as a number
			}
		}

		// The value goes through the OPC UA serializer's JSON and is parsed back by Jackson into a
		// TreeMap, which gives the result sorted keys.
		String variantValueAsString = OpcuaSerializer.getInstance().toJson(variantToSerialize);
		@SuppressWarnings("unchecked")
		Map<String, Object> result = objectMapper.readValue(variantValueAsString, TreeMap.class);
		return result;
	}

}
