/*
 * Holds the configuration that maps an event type at the inherited browse path to the attributes
 * to read, the alarm or event to create and an optional target device. Instances come from the
 * no-arg constructor with setters, the full constructor or the builder, and toBuilder seeds a
 * builder from an existing mapping so that a changed copy can be built.
 */
package com.selvavel.opcua.common.model.mapping;

import c8y.ua.data.BrowsePathProperty;

import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.UaAlarmCreation;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's toString here lists only the fields declared in this class, so the browse path is left
 * out of the string.
 */
@Getter
@Setter
@ToString(includeFieldNames = true)
@NoArgsConstructor
// Equality only considers the inherited browse path.
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class UaEventMapping extends BrowsePathProperty {

    /**
     * The constraint is checked only when a bean validator runs; the constructor and build()
     * accept a null type id.
     */
    @NotNull(message = "Event type id must not be empty")
    private String eventTypeId;

    private List<String> attributes;

    private UaAlarmCreation alarmCreation;

    private EventCreation eventCreation;

    private String targetDeviceId;

    public UaEventMapping(List<String> browsePath, String eventTypeId, List<String> attributes, UaAlarmCreation alarmCreation, EventCreation eventCreation, String targetDeviceId) {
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
     * The new builder holds the same list and action references as this mapping, so mutating them
     * through either object affects both.
     */
    public UaEventMappingBuilder toBuilder() {
        return new UaEventMappingBuilder().browsePath(browsePath).eventTypeId(eventTypeId).attributes(attributes)
                .alarmCreation(alarmCreation).eventCreation(eventCreation).targetDeviceId(targetDeviceId);
    }

    public static class UaEventMappingBuilder {
        private List<String> browsePath;
        private String eventTypeId;
        private List<String> attributes;
        private UaAlarmCreation alarmCreation;
        private EventCreation eventCreation;
        private String targetDeviceId;

        /**
         * This constructor is package-private, so other code gets a builder through builder() or
         * toBuilder().
         */
        UaEventMappingBuilder() {
        }

        public UaEventMappingBuilder browsePath(List<String> browsePath) {
            this.browsePath = browsePath;
            return this;
        }

        public UaEventMappingBuilder eventTypeId(String eventTypeId) {
            this.eventTypeId = eventTypeId;
            return this;
        }

        public UaEventMappingBuilder attributes(List<String> attributes) {
            this.attributes = attributes;
            return this;
        }

        public UaEventMappingBuilder alarmCreation(UaAlarmCreation alarmCreation) {
            this.alarmCreation = alarmCreation;
            return this;
        }

        public UaEventMappingBuilder eventCreation(EventCreation eventCreation) {
            this.eventCreation = eventCreation;
            return this;
        }

        public UaEventMappingBuilder targetDeviceId(String targetDeviceId) {
            this.targetDeviceId = targetDeviceId;
            return this;
        }

        /**
         * Each call creates a new mapping from the current builder values, and any value never set
         * stays null.
         */
        public UaEventMapping build() {
            return new UaEventMapping(browsePath, eventTypeId, attributes, alarmCreation, eventCreation, targetDeviceId);
        }

        @Override
        public String toString() {
            return "UaEventMapping.UaEventMappingBuilder(browsePath=" + browsePath + ", eventTypeId=" + eventTypeId
                    + ", attributes=" + attributes + ", alarmCreation=" + alarmCreation + ", eventCreation="
                    + eventCreation + ", targetDeviceId=" + targetDeviceId + ")";
        }
    }
}
