package com.selvavel.opcua.common.model.mapping.action;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Raises an alarm. For a value mapping the alarm is raised while the value is true and cleared when
 * it turns false; for a UA event mapping a null severity or status is taken from the event.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AlarmCreation extends C8YMappingAction {

    private String text;
    private String severity;
    private String status;

    @Override
    public AlarmCreation copy() {
        AlarmCreation newInstance = new AlarmCreation(text, severity, status);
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
        return "Alarm";
    }
}
