/*
 * Extends the mapped-action holder with a subscription configuration; equality and hashing also
 * include the inherited actions.
 */
package com.selvavel.opcua.client.gateway.mappings.model;

import c8y.ua.data.SubscriptionType;

import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;

import java.util.Collection;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class DataMappingParameters extends BaseMappingParameters {

    private SubscriptionType subscriptionConfig;

    /**
     * Lombok derives the builder from this constructor, so its builder methods are
     * subscriptionType and mappedActions rather than the field names.
     */
    @Builder
    public DataMappingParameters(SubscriptionType subscriptionType, Collection<ExecutableMappingAction> mappedActions) {
        super(mappedActions);
        this.subscriptionConfig = subscriptionType;
    }

    public SubscriptionType getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(SubscriptionType subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

}
