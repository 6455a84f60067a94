/*
 * Records that a root node of a device type was subscribed with a given subscription type, along
 * with when that happened. Lombok equals and hashCode compare only the three identifying strings,
 * so the same subscription recorded at different times counts as one entry in sets or maps.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import lombok.EqualsAndHashCode;
import org.joda.time.DateTime;

@EqualsAndHashCode(exclude = "subscribedAt")
public class SubscribedNode {

    private final String deviceTypeId;
    private final String rootNodeId;
    private final String subscriptionType;

    /**
     * The field initializer runs before either constructor body. The three-argument constructor
     * therefore stamps the current time, while the four-argument one overwrites it with the given
     * value, which may be null.
     */
    private DateTime subscribedAt = DateTime.now();
    public SubscribedNode(String deviceTypeId, String rootNodeId, String subscriptionType) {
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
        this.subscriptionType = subscriptionType;
    }

    public SubscribedNode(String deviceTypeId, String rootNodeId, String subscriptionType, DateTime subscribedAt) {
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
        this.subscriptionType = subscriptionType;
        this.subscribedAt = subscribedAt;
    }


    public String getDeviceTypeId() {
        return this.deviceTypeId;
    }

    public String getRootNodeId() {
        return this.rootNodeId;
    }

    public String getSubscriptionType() {
        return this.subscriptionType;
    }

    public DateTime getSubscribedAt() {
        return this.subscribedAt;
    }

    public String toString() {
        return "SubscribedNode(deviceTypeId=" + this.getDeviceTypeId() + ", rootNodeId=" + this.getRootNodeId() + ", subscriptionType=" + this.getSubscriptionType() + ", subscribedAt=" + this.getSubscribedAt() + ")";
    }
}
