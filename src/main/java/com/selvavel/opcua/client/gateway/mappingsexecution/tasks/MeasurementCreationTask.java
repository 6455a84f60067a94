/*
 * Turns one OPC UA value into a platform measurement and queues it through the measurement
 * repository. The raw value is read as a BigDecimal. A value that cannot be read raises a major
 * alarm on the device and then an InvalidDataTypeException, while bad-quality values and null
 * readings are dropped without error. The bean is prototype-scoped and holds per-run state set by
 * the factory (action, event, device id), so each instance serves one execution.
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
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component
public class MeasurementCreationTask extends C8YBaseTask<MeasurementRepresentation, List<MeasurementRepresentation>> {
	private static final Logger log = LoggerFactory.getLogger(MeasurementCreationTask.class);

	/**
	 * This field is package-private and must be set through setMeasurementCreation before run.
	 */
	MeasurementCreation measurementCreation;

	@Autowired
	private MeasurementRepository measurementRepository;

	@Autowired
	private AlarmRepository alarmRepository;

	@Override
	public void run() {
		BaseDataValueEvent event = getEvent();
		// Returns before any parsing or alarming when the base task reports the data value as bad.
		if (isDataValueBad()) return;
		log.debug("Creating measurement for " + event.getServerId() + ":" + event.getNodeId() + " ## " + measurementCreation);
		BigDecimal value;
		try {
			// The chained getValue calls unwrap the event's nested value down to the raw object
			// that is read as a number.
			value = ValueLimitsValidator.readNumericValue(event.getValue().getValue().getValue());
		} catch (NumberFormatException e) {
			String errorMessage = "Invalid data type in OPC-UA measurement mapping:" +
							"\n  nodeId: " + getEvent().getNodeId() +  
							"\n  serverId: " + getEvent().getServerId() +
							"\n  received type: " + event.getValue().getValue().getValue().getClass().getName() +
							"\n  received value string: " + event.getValue().toString();

			// The alarm is created before the exception is thrown, so the failure is recorded on
			// the device even though the throw ends the run.
			alarmRepository.create(
				getDeviceId(),
				"opcuaInvalidMappingDataType",
				SelvavelSeverities.MAJOR.name(),
				errorMessage
			);
			throw new InvalidDataTypeException("Couldn't parse " + event.getValue().toString() + " to BigDecimal");
		}
		// If readNumericValue yields null, nothing is queued.
		if (Objects.isNull(value)) return;
		MeasurementRepresentation measurement = new MeasurementRepresentation();
		measurement.setSource(getSource());
		measurement.setDateTime(getDateTimeWithFallBack(event));
		measurement.setType(measurementCreation.getType());

		ManagedObjectRepresentation series = new ManagedObjectRepresentation();
		MeasurementValue mv = new MeasurementValue();
		mv.setUnit(measurementCreation.getUnit());
		mv.setValue(value);
		// Builds a fragment whose series names both come from the node id. For example, fragment
		// "F" with series "S" gives measurement.F.S = {unit, value}.
		series.setProperty(measurementCreation.getSeriesName(event.getNodeId()), mv);

		measurement.setProperty(measurementCreation.getFragmentName(event.getNodeId()), series);
		// An empty marker fragment whose key carries the source node id.
		measurement.setProperty("c8y_ua_SourceNodeId_"+event.getNodeId(), new HashMap<>());
		TaskUtils.populateStaticFragments(measurementCreation, measurement);
		// The measurement is queued rather than sent at once, and the repository returned by
		// getRepository drains the queue.
		addToQueue(measurement);
	}

	/**
	 * Tells the base class which queue addToQueue uses.
	 */
	@Override
	protected BaseQueuedRepository<MeasurementRepresentation, List<MeasurementRepresentation>> getRepository() {
		return measurementRepository;
	}

	public void setMeasurementCreation(MeasurementCreation measurementCreation) {
		this.measurementCreation = measurementCreation;
	}

	public void setMeasurementRepository(MeasurementRepository measurementRepository) {
		this.measurementRepository = measurementRepository;
	}

	public void setAlarmRepository(AlarmRepository alarmRepository) {
		this.alarmRepository = alarmRepository;
	}
}
