/*
 * Event carrying a value read from a node on a server, optionally tagged with a device type id and
 * a root node id. The three-argument constructor leaves both ids null. Equality and hashing
 * combine the superclass state with both ids.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.model;

import com.galbevo.ua.stack.builtintypes.DataValue;

public class ValueReadSuccessfulEvent extends BaseDataValueEvent {
    private String deviceTypeId;
    private String rootNodeId;

    public ValueReadSuccessfulEvent(String serverId, String nodeId, DataValue value) {
        super(serverId, nodeId, value);
    }

    public ValueReadSuccessfulEvent(String serverId, String nodeId, DataValue value, String deviceTypeId, String rootNodeId) {
        super(serverId, nodeId, value);
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
    }

    @Override
    public String toString() {
        return "ValueReadSuccessfulEvent(super=" + super.toString() + ", deviceTypeId=" + this.getDeviceTypeId() + ", rootNodeId=" + this.getRootNodeId() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ValueReadSuccessfulEvent)) return false;
        final ValueReadSuccessfulEvent other = (ValueReadSuccessfulEvent) o;
        // `canEqual` keeps equality symmetric: a subclass that overrides it to reject this type is
        // never equal to a plain instance, even when all fields match.
        if (!other.canEqual(this)) return false;
        // Superclass fields (server, node and value, as passed to `super`) must match before the
        // two ids are compared; the ids may both be null and still be equal.
        if (!super.equals(o)) return false;
        final Object thisDeviceTypeId = this.getDeviceTypeId();
        final Object otherDeviceTypeId = other.getDeviceTypeId();
        if (thisDeviceTypeId == null ? otherDeviceTypeId != null : !thisDeviceTypeId.equals(otherDeviceTypeId))
            return false;
        final Object thisRootNodeId = this.getRootNodeId();
        final Object otherRootNodeId = other.getRootNodeId();
        if (thisRootNodeId == null ? otherRootNodeId != null : !thisRootNodeId.equals(otherRootNodeId))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof ValueReadSuccessfulEvent;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object deviceTypeId = this.getDeviceTypeId();
        // Null fields contribute the constant 43 instead of a hash, and each step multiplies by
        // 59, so objects that are equal under `equals` get the same result.
        result = result * PRIME + (deviceTypeId == null ? 43 : deviceTypeId.hashCode());
        final Object rootNodeId = this.getRootNodeId();
        result = result * PRIME + (rootNodeId == null ? 43 : rootNodeId.hashCode());
        return result;
    }

    public String getDeviceTypeId() {
        return this.deviceTypeId;
    }

    public String getRootNodeId() {
        return this.rootNodeId;
    }
}
