package com.selvavel.opcua.common.model.mapping.action;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Creates an event. In the text, "${value}" stands for a data value and "${0}", "${1}" ... for the
 * fields of a UA event.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EventCreation extends C8YMappingAction {

    private String text;

    @Override
    public EventCreation copy() {
        EventCreation newInstance = new EventCreation(text);
        newInstance.setType(getType());
        newInstance.setStaticFragments(getStaticFragments());
        newInstance.setOverriddenProcessingMode(getOverriddenProcessingMode());
        for (String attrKey : propertyNames()) {
            newInstance.setProperty(attrKey, getProperty(attrKey));
        }
        return newInstance;
    }

    @Override
    public String getMappingActionName() {
        return "Event";
    }
}
