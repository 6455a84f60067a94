/*
 * Holds the alarm's source id, type, severity and text in mutable fields set by chained calls, and
 * copies them into a new AlarmRepresentation each time build() runs. So one builder can produce
 * several alarms with the same settings. A field that was never set stays null in the alarm.
 */
package com.selvavel.opcua.common.builder;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import org.joda.time.DateTime;

/**
 * Fluent builder of an alarm on a source device. prepare() stamps the current time, and build()
 * returns the alarm; the status is left to the platform.
 */
public class AlarmBuilder {

    private GId sourceId;
    private String type;
    private String severity;
    private String text;
    /**
     * Null until prepare() runs, so an alarm built without calling prepare() carries no time.
     */
    private DateTime time;

    public static AlarmBuilder builder() {
        return new AlarmBuilder();
    }

    public AlarmBuilder sourceId(GId sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public AlarmBuilder type(String type) {
        this.type = type;
        return this;
    }

    public AlarmBuilder severity(String severity) {
        this.severity = severity;
        return this;
    }

    public AlarmBuilder text(String text) {
        this.text = text;
        return this;
    }

    public AlarmBuilder prepare() {
        this.time = DateTime.now();
        return this;
    }

    public AlarmRepresentation build() {
        // The source is a new managed object with only its id set, which is what the alarm points
        // to.
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(sourceId);
        AlarmRepresentation alarm = new AlarmRepresentation();
        alarm.setSource(source);
        alarm.setType(type);
        alarm.setSeverity(severity);
        alarm.setText(text);
        alarm.setDateTime(time);
        return alarm;
    }
}
