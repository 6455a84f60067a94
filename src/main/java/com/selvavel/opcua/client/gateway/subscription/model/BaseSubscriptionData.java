/*
 * Holds the server, device type and root node that a subscription belongs to; each subclass
 * decides through isEmpty whether it has anything to apply, which the update task checks before
 * applying it.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import lombok.Data;

@Data
public abstract class BaseSubscriptionData {

    private String serverId;
    private String deviceTypeId;
    private String rootNodeId;

    public BaseSubscriptionData() { }

    public BaseSubscriptionData(String serverId, String deviceTypeId, String rootNodeId) {
        this.serverId = serverId;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
    }

    public abstract boolean isEmpty();
}
