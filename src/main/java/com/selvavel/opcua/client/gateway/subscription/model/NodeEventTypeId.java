/*
 * Pairs a node id with an event type id as a mutable value object, compared and hashed by both
 * strings. Because the setters change the fields that equals and hashCode read, an instance must
 * not be modified while it is used as a key in a hash-based collection.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

public class NodeEventTypeId {
    private String nodeId;
    private String eventTypeId;

    public String getNodeId() {
        return nodeId;
    }

    public String getEventTypeId() {
        return eventTypeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setEventTypeId(String eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String toString() {
        return "NodeEventTypeId(nodeId=" + this.getNodeId() + ", eventTypeId=" + this.getEventTypeId() + ")";
    }

    public NodeEventTypeId(String nodeId, String eventTypeId) {
        this.nodeId = nodeId;
        this.eventTypeId = eventTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof NodeEventTypeId)) return false;
        final NodeEventTypeId other = (NodeEventTypeId) o;
        // The canEqual check keeps equals symmetric if a subclass overrides canEqual to reject
        // plain NodeEventTypeId instances.
        if (!other.canEqual(this)) return false;
        final Object thisNodeId = this.getNodeId();
        final Object otherNodeId = other.getNodeId();
        if (thisNodeId == null ? otherNodeId != null : !thisNodeId.equals(otherNodeId)) return false;
        final Object thisEventTypeId = this.getEventTypeId();
        final Object otherEventTypeId = other.getEventTypeId();
        if (thisEventTypeId == null ? otherEventTypeId != null : !thisEventTypeId.equals(otherEventTypeId))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof NodeEventTypeId;
    }

    @Override
    public int hashCode() {
        // Folds each field into the result with multiplier 59 and uses 43 for a null field. With
        // both fields null this gives (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object nodeId = this.getNodeId();
        result = result * PRIME + (nodeId == null ? 43 : nodeId.hashCode());
        final Object eventTypeId = this.getEventTypeId();
        result = result * PRIME + (eventTypeId == null ? 43 : eventTypeId.hashCode());
        return result;
    }
}
