/*
 * Identifies a subscribed item by server, root node, target node, device type and monitored item
 * id. Lombok generates the getters and toString, and equals and hashCode over all five fields.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class SubscribedItemId {

    private String serverId;
    private String rootNodeId;
    private String targetNodeId;
    private String deviceTypeId;
    private UnsignedInteger monitoredItemId;

    /**
     * Leaves rootNodeId and deviceTypeId null. Two ids that differ only in those fields are still
     * unequal to an id built with the other constructor.
     */
    public SubscribedItemId(String serverId, String targetNodeId, UnsignedInteger monitoredItemId) {
        this.serverId = serverId;
        this.targetNodeId = targetNodeId;
        this.monitoredItemId = monitoredItemId;
    }

    /**
     * Leaves monitoredItemId null.
     */
    public SubscribedItemId(String serverId, String rootNodeId, String targetNodeId, String deviceTypeId) {
        this.serverId = serverId;
        this.rootNodeId = rootNodeId;
        this.targetNodeId = targetNodeId;
        this.deviceTypeId = deviceTypeId;
    }

}
