package com.selvavel.opcua.client.model;

import c8y.ua.data.RangedValue;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * What to write: for each node id, the attribute ids (decimal text) with the value as text and an
 * optional index range.
 */
@Data
public class WriteData {

    private Map<String, Map<String, RangedValue>> values = new LinkedHashMap<>();

    public void addRangedAttributeValue(String nodeId, String attributeId, RangedValue value) {
        values.computeIfAbsent(nodeId, k -> new LinkedHashMap<>()).put(attributeId, value);
    }
}
