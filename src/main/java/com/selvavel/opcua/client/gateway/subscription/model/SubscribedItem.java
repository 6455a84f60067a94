/*
 * Describes one monitored item within a subscription, and most of its identity is delegated to the
 * wrapped SubscribedItemId. The device type and root node stored here take precedence, and when
 * they are null the getters fall back to the id's values. The server, target node and monitored
 * item id always come from the id. Except for subscriptionId, which has a setter, every field is
 * final.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.Builder;
import lombok.Setter;

import java.util.Collection;

@Builder
public class SubscribedItem {

    /**
     * Example: if the item was built with deviceTypeId null, the id's device type is returned.
     * When both the field and subscribedItemId are null, the fallback call throws
     * NullPointerException.
     */
    public String getDeviceTypeId() {
        if (deviceTypeId != null) {
            return deviceTypeId;
        }
        return subscribedItemId.getDeviceTypeId();
    }

    public String getRootNodeId() {
        if (rootNodeId != null) {
            return rootNodeId;
        }
        return subscribedItemId.getRootNodeId();
    }

    /**
     * Reads only from the id, so this is null when the id was built with its four-string
     * constructor, which never sets monitoredItemId.
     */
    public UnsignedInteger getMonitoredItemId() {
        return subscribedItemId.getMonitoredItemId();
    }

    public String getServerId() {
        return subscribedItemId.getServerId();
    }

    public String getTargetNodeId() {
        return subscribedItemId.getTargetNodeId();
    }

    private final SubscribedItemId subscribedItemId;
    /**
     * Mutable so that an item created with the five-argument constructor, which leaves
     * subscriptionId null, can have it assigned once a subscription id is known.
     */
    @Setter
    private UnsignedInteger subscriptionId;
    private final String deviceTypeId;
    private final String rootNodeId;
    private final String subscriptionType;
    private final Collection<ExecutableMappingAction> mappedActions;

    /**
     * Omits subscriptionId, so that field stays null until setSubscriptionId is called.
     */
    public SubscribedItem(SubscribedItemId subscribedItemId, String deviceTypeId, String rootNodeId, String subscriptionType, Collection<ExecutableMappingAction> mappedActions) {
        this.subscribedItemId = subscribedItemId;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
        this.subscriptionType = subscriptionType;
        this.mappedActions = mappedActions;
    }


    public SubscribedItemId getSubscribedItemId() {
        return this.subscribedItemId;
    }

    public UnsignedInteger getSubscriptionId() {
        return this.subscriptionId;
    }


    public String getSubscriptionType() {
        return this.subscriptionType;
    }

    public Collection<ExecutableMappingAction> getMappedActions() {
        return this.mappedActions;
    }


    public SubscribedItem(SubscribedItemId subscribedItemId, UnsignedInteger subscriptionId, String deviceTypeId, String rootNodeId, String subscriptionType, Collection<ExecutableMappingAction> mappedActions) {
        this.subscribedItemId = subscribedItemId;
        this.subscriptionId = subscriptionId;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
        this.subscriptionType = subscriptionType;
        this.mappedActions = mappedActions;
    }

    public String toString() {
        // Goes through the getters, so the device type and root node shown are the resolved
        // values, including the id fallback. It therefore has the same NullPointerException case
        // as those getters.
        return "SubscribedItem(subscribedItemId=" + this.getSubscribedItemId() + ", subscriptionId=" + this.getSubscriptionId() + ", deviceTypeId=" + this.getDeviceTypeId() + ", rootNodeId=" + this.getRootNodeId() + ", subscriptionType=" + this.getSubscriptionType() + ", mappedActions=" + this.getMappedActions() + ")";
    }

    public static class SubscribedItemBuilder {
        private SubscribedItemId subscribedItemId;
        private UnsignedInteger subscriptionId;
        private String deviceTypeId;
        private String rootNodeId;
        private String subscriptionType;
        private Collection<ExecutableMappingAction> mappedActions;

        SubscribedItemBuilder() {
        }

        public SubscribedItemBuilder subscribedItemId(SubscribedItemId subscribedItemId) {
            this.subscribedItemId = subscribedItemId;
            return this;
        }

        public SubscribedItemBuilder subscriptionId(UnsignedInteger subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        public SubscribedItemBuilder deviceTypeId(String deviceTypeId) {
            this.deviceTypeId = deviceTypeId;
            return this;
        }

        public SubscribedItemBuilder rootNodeId(String rootNodeId) {
            this.rootNodeId = rootNodeId;
            return this;
        }

        public SubscribedItemBuilder subscriptionType(String subscriptionType) {
            this.subscriptionType = subscriptionType;
            return this;
        }

        public SubscribedItemBuilder mappedActions(Collection<ExecutableMappingAction> mappedActions) {
            this.mappedActions = mappedActions;
            return this;
        }

        public SubscribedItem build() {
            return new SubscribedItem(subscribedItemId, subscriptionId, deviceTypeId, rootNodeId, subscriptionType, mappedActions);
        }

        public String toString() {
            return "SubscribedItem.SubscribedItemBuilder(subscribedItemId=" + this.subscribedItemId + ", subscriptionId=" + this.subscriptionId + ", deviceTypeId=" + this.deviceTypeId + ", rootNodeId=" + this.rootNodeId + ", subscriptionType=" + this.subscriptionType + ", mappedActions=" + this.mappedActions + ")";
        }
    }
}
