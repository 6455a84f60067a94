package com.selvavel.opcua.client.model;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What to read: for each node id, the attribute ids (decimal text) with an index range each
 * (empty or null for the whole value), plus the max age and the timestamps wanted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadConfig {

    private Map<String, Map<String, String>> nodeAttributesMap;
    private Double maxAge;
    private TimestampsToReturn timestampsToReturn;

    /**
     * One attribute, with the same index range, of each of the nodes.
     */
    public static ReadConfig attributeOfNodes(UnsignedInteger attributeId, String ranges, String... nodeIds) {
        Map<String, Map<String, String>> nodeAttributes = new LinkedHashMap<>();
        for (String nodeId : nodeIds) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(attributeId.toString(), ranges);
            nodeAttributes.put(nodeId, attributes);
        }
        return ReadConfig.builder().nodeAttributesMap(nodeAttributes).build();
    }
}
