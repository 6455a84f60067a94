/*
 * Serializable definition of one cyclic read: a server id, the node ids read together, an
 * interval, a max age passed to the read, and the device type and root node ids added to success
 * events. It can be built from one node or from an array.
 */
package com.selvavel.opcua.client.gateway.cyclicreader.model;

import com.galbevo.ua.stack.builtintypes.NodeId;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(exclude = {"interval", "maxAge"})
@NoArgsConstructor
public class CyclicReadDefinition implements Serializable {

    private String serverId;
    private NodeId[] nodeIds;
    private long interval;
    private Double maxAge;
    private String deviceTypeId;
    private String rootNodeId;

    public CyclicReadDefinition(String serverId, NodeId nodeId, long interval, Double maxAge, String deviceTypeId, String rootNodeId) {
        this.serverId = serverId;
        // Wraps the single node in a one-element array, so both constructors give the same shape.
        this.nodeIds = new NodeId[]{nodeId};
        this.interval = interval;
        this.maxAge = maxAge;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
    }

    @Builder
    public CyclicReadDefinition(String serverId, NodeId[] nodeIds, long interval, Double maxAge, String deviceTypeId, String rootNodeId) {
        this.serverId = serverId;
        // Stores the caller's array as is, without copying it.
        this.nodeIds = nodeIds;
        this.interval = interval;
        this.maxAge = maxAge;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
    }
}
