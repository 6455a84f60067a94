package com.selvavel.opcua.common.model.mapping.action;

/**
 * The alarm of a UA event mapping. Severity and status may be left out; they are then taken from
 * the event's fields and the server's mappings.
 */
public class UaAlarmCreation extends AlarmCreation {
}
