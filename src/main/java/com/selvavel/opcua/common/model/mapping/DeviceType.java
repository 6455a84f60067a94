package com.selvavel.opcua.common.model.mapping;

import c8y.ua.data.BrowsePathProperty;
import c8y.ua.data.BrowsePathSubscription;
import c8y.ua.data.SubscriptionType;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;

import org.joda.time.DateTime;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * A device type as kept in the fragment of a c8y_OpcuaDeviceType managed object: which nodes it
 * matches, how they are subscribed and what their values and events are turned into. The id and
 * last-updated time are taken from the managed object, not from the fragment. A type without
 * "enabled": true is matched only by the dry-run and test operations.
 */
@Data
public class DeviceType extends AbstractDynamicProperties {

    private String id;
    private DateTime lastUpdated;
    private String name;
    private String description;
    private boolean enabled;
    private String referencedRootNodeId;
    private String referencedServerId;
    private String referencedServerName;
    private ApplyConstraints applyConstraints;
    private SubscriptionType subscriptionType;
    private ProcessingMode processingMode;
    private List<DeviceTypeMappingEntry> mappings;
    private List<UaEventMapping> uaEventMappings;
    private List<BrowsePathSubscription> overriddenSubscriptions;

    // The hints make svenson parse the list items as these classes rather than as maps.
    @JSONTypeHint(DeviceTypeMappingEntry.class)
    public List<DeviceTypeMappingEntry> getMappings() {
        return mappings;
    }

    @JSONTypeHint(UaEventMapping.class)
    public List<UaEventMapping> getUaEventMappings() {
        return uaEventMappings;
    }

    @JSONTypeHint(BrowsePathSubscription.class)
    public List<BrowsePathSubscription> getOverriddenSubscriptions() {
        return overriddenSubscriptions;
    }

    public boolean hasApplyConstraints() {
        return Objects.nonNull(applyConstraints);
    }

    /**
     * True when any browse path segment of the data or event mappings is written as
     * "regex(...)", so the type has to be matched by regex.
     */
    @JSONProperty(ignore = true)
    public boolean isRegexUsed() {
        return Stream.<List<? extends BrowsePathProperty>>of(mappings, uaEventMappings)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .map(BrowsePathProperty::getBrowsePath)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .anyMatch(segment -> Objects.nonNull(segment) && NodeIds.isRegexUsed(segment));
    }

    /**
     * Data mappings keyed by their browse path; empty when there are none. A later entry with the
     * same path replaces an earlier one.
     */
    public Map<List<String>, DeviceTypeMappingEntry> mappingsAsMap() {
        return asMap(mappings);
    }

    public Map<List<String>, UaEventMapping> uaEventMappingsAsMap() {
        return asMap(uaEventMappings);
    }

    private static <T extends BrowsePathProperty> Map<List<String>, T> asMap(List<T> entries) {
        if (Objects.isNull(entries)) {
            return Collections.emptyMap();
        }
        Map<List<String>, T> result = new LinkedHashMap<>();
        entries.forEach(entry -> result.put(entry.getBrowsePath(), entry));
        return result;
    }
}
