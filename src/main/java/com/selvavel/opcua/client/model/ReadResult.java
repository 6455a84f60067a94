package com.selvavel.opcua.client.model;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * Values read, by node and attribute id, in the order they were read. Serialised to JSON as the
 * result of read operations.
 */
@Data
public class ReadResult {

    private Map<NodeId, Map<UnsignedInteger, DataValue>> results = new LinkedHashMap<>();

    public void addDataValue(NodeId nodeId, UnsignedInteger attributeId, DataValue value) {
        results.computeIfAbsent(nodeId, k -> new LinkedHashMap<>()).put(attributeId, value);
    }
}
