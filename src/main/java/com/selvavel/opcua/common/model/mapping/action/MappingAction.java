package com.selvavel.opcua.common.model.mapping.action;

import java.util.List;

import lombok.Data;

import org.svenson.AbstractDynamicProperties;

/**
 * Base of everything a mapping turns a value or event into. The type names the created data, the
 * static fragments are added to it as empty objects, and any other JSON property is kept as a
 * dynamic property.
 */
@Data
public abstract class MappingAction extends AbstractDynamicProperties {

    private static final String HISTORIC_TAG = "_Historic";

    private String type;
    private List<String> staticFragments;

    /**
     * A new instance carrying the same settings, so a task can change it without touching the
     * configured mapping.
     */
    public abstract MappingAction copy();

    /**
     * Name of the action kind, for log messages.
     */
    public abstract String getMappingActionName();

    /**
     * Marks data created from historic values by appending "_Historic" to the type, so "c8y_Temp"
     * becomes "c8y_Temp_Historic".
     */
    public void addHistoricTagWithType() {
        setType(getType() + HISTORIC_TAG);
    }
}
