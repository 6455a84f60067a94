package com.selvavel.opcua.client.gateway.mappings.model;

import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;

import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The actions of an event mapping with the event fields to select, as browse paths. The event's
 * values arrive in the order of these attributes.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class EventMappingParameters extends BaseMappingParameters {

    private List<String> attributes;

    public EventMappingParameters(Collection<ExecutableMappingAction> mappedActions, List<String> attributes) {
        super(mappedActions);
        this.attributes = attributes;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }
}
