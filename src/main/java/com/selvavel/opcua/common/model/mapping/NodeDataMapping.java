/*
 * Ties a device type and a node to a source device, a subscription type, subscriptions overridden
 * by browse path, and event mappings, for JSON binding. Two mappings count as equal when their
 * device type ID and node ID match, whatever their other fields hold.
 */
package com.selvavel.opcua.common.model.mapping;

import c8y.ua.data.BrowsePathSubscription;
import c8y.ua.data.SubscriptionType;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(of = {"deviceTypeId", "nodeId"})
public class NodeDataMapping extends AbstractDynamicProperties {

    private String deviceTypeId;
    private String nodeId;
    private String sourceDeviceId;
    private SubscriptionType subscriptionType;
    // The empty-list start value applies to the no-argument constructor; the builder and
    // all-arguments constructor store exactly what they are given.
    private List<BrowsePathSubscription> overriddenSubscriptions = new LinkedList<>();
    private List<UaEventMapping> uaEventMappings;

    // When the list is null, the key is left out of the JSON output rather than written as null.
    @JSONProperty(ignoreIfNull = true)
    @JSONTypeHint(BrowsePathSubscription.class)
    public List<BrowsePathSubscription> getOverriddenSubscriptions() {
        return overriddenSubscriptions;
    }

    @JSONProperty(ignoreIfNull = true)
    @JSONTypeHint(UaEventMapping.class)
    public List<UaEventMapping> getUaEventMappings() {
        return uaEventMappings;
    }

}
