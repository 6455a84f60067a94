/*
 * Describes one mapping entry of a device type: a named node, found by browse path or referenced
 * node ID, with the measurement, event, alarm and HTTP post actions to run for it. Equality and
 * hash code come only from the inherited equals and hashCode, because no field here is marked for
 * inclusion, so entries that differ only in name, node ID or actions can compare equal.
 */
package com.selvavel.opcua.common.model.mapping;

import c8y.ua.data.BrowsePathProperty;

import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class DeviceTypeMappingEntry extends BrowsePathProperty {

    private String name;
    private String referencedNodeId;
    private MeasurementCreation measurementCreation;
    private EventCreation eventCreation;
    private AlarmCreation alarmCreation;
    private HttpPostAction customAction;

    /**
     * The builder and toBuilder go through this constructor, so the browse path always reaches the
     * superclass constructor rather than a field of this class.
     */
    @Builder(toBuilder = true)
    public DeviceTypeMappingEntry(String name, String referencedNodeId, List<String> browsePath,
            MeasurementCreation measurementCreation, EventCreation eventCreation, AlarmCreation alarmCreation,
            HttpPostAction customAction) {
        super(browsePath);
        this.name = name;
        this.referencedNodeId = referencedNodeId;
        this.measurementCreation = measurementCreation;
        this.eventCreation = eventCreation;
        this.alarmCreation = alarmCreation;
        this.customAction = customAction;
    }
}
