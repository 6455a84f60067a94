/*
 * Groups the data-mapping parameters of one server, device type and root node, keyed by node id.
 * Lombok supplies accessors, toString, and equals and hashCode that include the fields of
 * BaseSubscriptionData.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SubscriptionData extends BaseSubscriptionData {
    private Map<String, DataMappingParameters> nodeSubscriptions;

    @Builder
    public SubscriptionData(String serverId, String deviceTypeId, String rootNodeId, Map<String, DataMappingParameters> nodeSubscriptions) {
        super(serverId, deviceTypeId, rootNodeId);
        this.nodeSubscriptions = nodeSubscriptions;
    }

    /**
     * Creates the map on first use, so instances made with the no-argument constructor or with a
     * null map still accept entries. A repeated nodeId replaces the earlier parameters.
     */
    public void putNodeSubscription(String nodeId, DataMappingParameters mappingParameters) {
        if (Objects.isNull(nodeSubscriptions)) {
            nodeSubscriptions = new HashMap<>();
        }
        nodeSubscriptions.put(nodeId, mappingParameters);
    }

    public boolean isEmpty() {
        // Returns true both when the map is null and when it has no entries.
        return CollectionUtils.isEmpty(nodeSubscriptions);
    }
}
