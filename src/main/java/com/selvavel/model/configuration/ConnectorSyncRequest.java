/*
 * Models a connector sync request: what triggered it, the connector, and the device groups to
 * sync, where a null group set means all groups. Groups are stored as strings for JSON. The
 * builder converts GIds into those strings, and getDeviceGroupIds converts them back.
 */
package com.selvavel.model.configuration;

import com.selvavel.model.JSONBase;
import com.selvavel.model.idtype.GId;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * Equality and hash code leave out connectorId, so requests that differ only by connector compare
 * equal.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = "connectorId")
public class ConnectorSyncRequest extends JSONBase {
    private ConnectorSyncTrigger triggeredBy;
    private GId connectorId;
    // null stands for all device groups
    private Set<String> deviceGroups;

    /**
     * Hidden from JSON; gives null for all groups, otherwise a new set of GIds converted from the
     * strings.
     */
    @JSONProperty(ignore = true)
    public Set<GId> getDeviceGroupIds() {
        if (deviceGroups == null) {
            return null;
        }
        return FluentIterable.from(deviceGroups).transform(GId.asGId()).toSet();
    }

    @Builder(builderMethodName = "connectorSyncRequest")
    public ConnectorSyncRequest(final GId connectorId, final ConnectorSyncTrigger triggeredBy,
            final Set<GId> deviceGroups) {
        this.connectorId = connectorId;
        this.deviceGroups = ConnectorSyncRequest.fromDeviceGroupIds(deviceGroups);
        this.triggeredBy = triggeredBy;
    }

    private static Set<String> fromDeviceGroupIds(final Set<GId> deviceGroups) {
        if (deviceGroups == null) {
            return null;
        }
        return FluentIterable.from(deviceGroups).transform(new Function<GId, String>() {

            @Override
            public String apply(@Nullable final GId groupId) {
                return GId.asString(groupId);
            }
        }).toSet();
    }

    @JSONProperty(ignore = true)
    public boolean isForAllGroups() {
        return deviceGroups == null;
    }

    public void setForAllGroups() {
        deviceGroups = null;
    }

    /**
     * Does nothing when the request already covers all groups; otherwise replaces the field with a
     * fresh mutable set holding the union.
     */
    public void addGroups(final Set<String> toAdd) {
        if (deviceGroups == null) {
            return;
        }
        deviceGroups = Sets.newHashSet(Sets.union(deviceGroups, toAdd));
    }

    /**
     * Left out of the JSON form.
     */
    @JSONProperty(ignore = true)
    public GId getConnectorId() {
        return connectorId;
    }

    /**
     * Written only when non-null, so an all-groups request omits the field.
     */
    @JSONProperty(ignoreIfNull = true)
    @JSONTypeHint(String.class)
    public Set<String> getDeviceGroups() {
        return deviceGroups;
    }
}
