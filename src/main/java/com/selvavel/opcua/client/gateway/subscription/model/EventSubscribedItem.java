/*
 * Carries one event subscription: the common subscription fields held by SubscribedItem, plus the
 * list of event attribute names to read for each event. Instances come from the nested builder
 * through eventBuilder(), or from the constructor, which passes every field except the attributes
 * to the superclass's six-argument constructor.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EventSubscribedItem extends SubscribedItem {

    /**
     * Holds the caller's list as given, without copying, so later changes to that list show up
     * here.
     */
    private List<String> attributes;

    public EventSubscribedItem(SubscribedItemId subscribedItemId, UnsignedInteger subscriptionId, String deviceTypeId, String rootNodeId, String subscriptionType, Collection<ExecutableMappingAction> mappedActions, List<String> attributes) {
        super(subscribedItemId, subscriptionId, deviceTypeId, rootNodeId, subscriptionType, mappedActions);
        this.attributes = attributes;
    }

    public List<String> getAttributes() {
        // Returns a read-only view over the stored list, not a copy. The view still follows
        // changes made to the original list, and Collections.unmodifiableList throws
        // NullPointerException if attributes was left null.
        return Collections.unmodifiableList(attributes);
    }

    public static EventSubscribedItemBuilder eventBuilder() {
        return new EventSubscribedItemBuilder();
    }

    public static class EventSubscribedItemBuilder {
        private SubscribedItemId subscribedItemId;
        private UnsignedInteger subscriptionId;
        private String deviceTypeId;
        private String rootNodeId;
        private String subscriptionType;
        private Collection<ExecutableMappingAction> mappedActions;
        private List<String> attributes;

        /**
         * Package-private, so code outside this package has to start from eventBuilder().
         */
        EventSubscribedItemBuilder() {
        }

        public EventSubscribedItemBuilder subscribedItemId(SubscribedItemId subscribedItemId) {
            this.subscribedItemId = subscribedItemId;
            return this;
        }

        public EventSubscribedItemBuilder subscriptionId(UnsignedInteger subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        public EventSubscribedItemBuilder deviceTypeId(String deviceTypeId) {
            this.deviceTypeId = deviceTypeId;
            return this;
        }

        public EventSubscribedItemBuilder rootNodeId(String rootNodeId) {
            this.rootNodeId = rootNodeId;
            return this;
        }

        public EventSubscribedItemBuilder subscriptionType(String subscriptionType) {
            this.subscriptionType = subscriptionType;
            return this;
        }

        public EventSubscribedItemBuilder mappedActions(Collection<ExecutableMappingAction> mappedActions) {
            this.mappedActions = mappedActions;
            return this;
        }

        public EventSubscribedItemBuilder attributes(List<String> attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Passes every collected value straight to the constructor without checking it, so any
         * setter left uncalled leaves its field null.
         */
        public EventSubscribedItem build() {
            return new EventSubscribedItem(subscribedItemId, subscriptionId, deviceTypeId, rootNodeId, subscriptionType, mappedActions, attributes);
        }

        public String toString() {
            return "EventSubscribedItem.EventSubscribedItemBuilder(subscribedItemId=" + this.subscribedItemId + ", subscriptionId=" + this.subscriptionId + ", deviceTypeId=" + this.deviceTypeId + ", rootNodeId=" + this.rootNodeId + ", subscriptionType=" + this.subscriptionType + ", mappedActions=" + this.mappedActions + ", attributes=" + this.attributes + ")";
        }
    }
}
