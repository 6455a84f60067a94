/*
 * Holds one event mapping: an event type id, located by the inherited browse path, together with
 * the attribute names to read and optional alarm creation, event creation and target device
 * settings.
 */
package com.selvavel.opcua.common.model.mapping;

import c8y.ua.data.BrowsePathProperty;

import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.UaAlarmCreation;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * No field here is marked for inclusion, so equality and hash code come from the superclass alone,
 * and the fields declared in this class never affect them.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString
public class UaEventMapping extends BrowsePathProperty {
    /**
     * This is enforced only when bean validation runs; the constructor and the builder still
     * accept a null value.
     */
    @NotNull(message = "Event type id must not be empty")
    private String eventTypeId;
    private List<String> attributes;
    private UaAlarmCreation alarmCreation;
    private EventCreation eventCreation;
    private String targetDeviceId;

    @Builder(toBuilder = true)
    public UaEventMapping(List<String> browsePath, String eventTypeId, List<String> attributes,
                          UaAlarmCreation alarmCreation, EventCreation eventCreation, String targetDeviceId) {
        super(browsePath);
        this.eventTypeId = eventTypeId;
        this.attributes = attributes;
        this.alarmCreation = alarmCreation;
        this.eventCreation = eventCreation;
        this.targetDeviceId = targetDeviceId;
    }

    public static UaEventMappingBuilder builder() {
        return new UaEventMappingBuilder();
    }

    /**
     * The copy receives the same references, so it shares this mapping's attributes list and
     * action objects.
     */
    public UaEventMappingBuilder toBuilder() {
        return new UaEventMappingBuilder()
                .browsePath(this.browsePath)
                .eventTypeId(this.eventTypeId)
                .attributes(this.attributes)
                .alarmCreation(this.alarmCreation)
                .eventCreation(this.eventCreation)
                .targetDeviceId(this.targetDeviceId)
                ;
    }
}
