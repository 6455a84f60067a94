// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

/**
 * Common part of data and event monitored items: the monitored node and attribute, and the
 * client handle the subscription gives the item (null until it is added to one).
 */
public abstract class MonitoredItemBase {

    private final NodeId nodeId;
    private final UnsignedInteger attributeId;
    private volatile UnsignedInteger clientHandle;

    protected MonitoredItemBase(NodeId nodeId, UnsignedInteger attributeId) {
        this.nodeId = nodeId;
        this.attributeId = attributeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public UnsignedInteger getAttributeId() {
        return attributeId;
    }

    public UnsignedInteger getClientHandle() {
        return clientHandle;
    }

    protected void setClientHandle(UnsignedInteger clientHandle) {
        this.clientHandle = clientHandle;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(nodeId=" + nodeId + ", clientHandle=" + clientHandle + ")";
    }
}
