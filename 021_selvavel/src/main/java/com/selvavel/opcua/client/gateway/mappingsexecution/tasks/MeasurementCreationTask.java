/*
 * Converts one OPC UA data value event into a numeric measurement and hands it to the queued
 * measurement repository returned by getRepository. The factory sets the mapping configuration,
 * event and device id before run is invoked. run skips bad values, parses the raw value to
 * BigDecimal and builds a measurement whose fragment and series names come from the mapping for
 * the event's node. A value that cannot be parsed raises a major alarm on the device and then an
 * exception.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.model.measurement.MeasurementValue;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.MeasurementRepository;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;
import com.selvavel.opcua.common.validation.ValueLimitsValidator;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each getBean call its own instance, so the per-event fields the factory
 * sets are not shared between tasks.
 */
@Component
@Scope("prototype")
public class MeasurementCreationTask extends C8YBaseTask<MeasurementRepresentation, List<MeasurementRepresentation>> {
    private static final Logger log = LoggerFactory.getLogger(MeasurementCreationTask.class);

    /**
     * Mapping configuration for this run; it must be set before run, which reads its type, unit,
     * series and fragment names.
     */
    MeasurementCreation measurementCreation;

    @Autowired
    private MeasurementRepository measurementRepository;

    @Autowired
    private AlarmRepository alarmRepository;

    public void run() {
        BaseDataValueEvent event = getEvent();

        // Values that the bad-value check flags are dropped before any parsing, so no measurement
        // and no alarm is produced.
        if (isDataValueBad()) {
            return;
        }

        log.debug("Creating measurement for " + event.getServerId() + ":" + event.getNodeId() + " ## " + measurementCreation);
        BigDecimal value;
        try {
            // Unwraps the event's nested value holder down to the raw value before it is converted
            // to a number.
            value = 	ValueLimitsValidator.readNumericValue(event.getValue().getValue().getValue());
        } catch(NumberFormatException e) {
            String errorMessage = "Invalid data type in OPC-UA measurement mapping:" +
                "\n  nodeId: " + this.getEvent().getNodeId() +
                "\n  serverId: " + this.getEvent().getServerId() +
                "\n  received type: " + event.getValue().getClass().getName() +
                "\n  received value string: " + event.getValue().toString()
            ;
            // The alarm is created before the exception is thrown, so the parse failure is
            // recorded on the device even though the caller only sees InvalidDataTypeException.
            alarmRepository.create(this.getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);

            throw new InvalidDataTypeException("Couldn't parse " + event.getValue().toString() + " to BigDecimal");
        }
        // A null parse result ends the run quietly, with neither an alarm nor a measurement.
        if (Objects.isNull(value)) {
            return;
        }

        MeasurementRepresentation measurement = new MeasurementRepresentation();
        measurement.setSource(getSource());
        measurement.setDateTime(getDateTimeWithFallBack(event));
        measurement.setType(measurementCreation.getType());

        ManagedObjectRepresentation series = new ManagedObjectRepresentation();
        MeasurementValue mv = new MeasurementValue();
        mv.setUnit(measurementCreation.getUnit());
        mv.setValue(value);
        // Nests fragment, then series, then value. With fragment F, series S and value 21.5, the
        // measurement gets F = {S = {value 21.5, unit}}.
        series.setProperty(measurementCreation.getSeriesName(event.getNodeId()), mv);
        measurement.setProperty(measurementCreation.getFragmentName(event.getNodeId()), series);
        // An empty map under a key built from the node id marks which node produced the value; for
        // node id n the key is c8y_ua_SourceNodeId_n.
        measurement.setProperty("c8y_ua_SourceNodeId_" + event.getNodeId(), new HashMap<>());

        populateStaticFragments(measurementCreation, measurement);

        // The measurement is queued rather than sent here; delivery is left to the repository that
        // getRepository returns.
        addToQueue(measurement);
    }

    @Override
    protected BaseQueuedRepository<MeasurementRepresentation, List<MeasurementRepresentation>> getRepository() {
        return measurementRepository;
    }

    public void setMeasurementCreation(MeasurementCreation measurementCreation) {
        this.measurementCreation = measurementCreation;
    }

    /**
     * These setters let the repositories be supplied without field injection.
     */
    public void setMeasurementRepository(MeasurementRepository measurementRepository) {
        this.measurementRepository = measurementRepository;
    }

    public void setAlarmRepository(AlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }

}
