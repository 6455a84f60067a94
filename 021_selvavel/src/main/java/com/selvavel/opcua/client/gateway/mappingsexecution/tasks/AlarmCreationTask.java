/*
 * Turns one OPC UA data change into alarm work for a device: a truthy value queues a new alarm, a
 * falsy one clears matching alarms. run first drops bad-status or null values, converts the value
 * to a boolean, then either builds an alarm from the AlarmCreation settings and queues it, or
 * clears alarms through the repository. Both paths use the optional processing mode. As a
 * prototype bean, each instance holds one event, device id and mapping, all set through setters
 * before run.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.sdk.client.ProcessingMode;
import com.selvavel.sdk.client.alarm.AlarmFilter;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AlarmCreationTask extends C8YBaseTask<AlarmRepresentation, AlarmRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(AlarmCreationTask.class);

    /**
     * Mapping settings for type, severity, text and static fragments; must be set before run,
     * which reads it on every path past the bad-value check.
     */
    private AlarmCreation alarmCreation;

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private ProcessingModeContext processingModeContext;

    @Override
    public void run() {
        BaseDataValueEvent event = getEvent();

        // A bad status or a null value ends the task with nothing created or cleared.
        if (isDataValueBad()) {
            return;
        }

        log.debug("Creating alarm for " + event.getServerId() + ":" + event.getNodeId() + " ## " + alarmCreation);
        // Conversion can throw after raising its own alarm, which leaves run without queueing or
        // clearing anything.
        boolean active = getBooleanValue(event.getValue());
        if (active) {
            AlarmRepresentation alarmRepresentation = alarmRepository.buildAlarm(
                    getDeviceId(),
                    alarmCreation.getType(),
                    alarmCreation.getSeverity(),
                    alarmCreation.getText(),
                    getDateTimeWithFallBack(event)
            );

            // Records the node the alarm originates from.
            alarmRepresentation.setProperty(
                    "c8y_ua_SourceNodeId_" + event.getNodeId(),
                    new HashMap<>()
            );

            populateStaticFragments(alarmCreation, alarmRepresentation);

            addToQueue(alarmRepresentation);
        } else {
            // Only unresolved ACTIVE alarms of this mapping's type on this device match, so a
            // false value clears just alarms with the same type and source.
            AlarmFilter filter = new AlarmFilter()
                    .byType(alarmCreation.getType())
                    .bySource(getDeviceId())
                    .byStatus(SelvavelAlarmStatuses.ACTIVE)
                    .byResolved(false);
            clearAlarmsByFilter(filter);
        }
    }

    /**
     * When a mode is set, the repository call runs inside the processing-mode context for that
     * mode; otherwise the repository is called directly.
     */
    private void clearAlarmsByFilter(AlarmFilter filter) {
        if (getProcessingMode().isPresent()) {
            processingModeContext.executeInPMContext(getProcessingMode().get(), () -> {
                alarmRepository.clearAlarmsByFilter(filter);
            });
        } else {
            alarmRepository.clearAlarmsByFilter(filter);
        }
    }

    /**
     * Reads the raw Variant payload. A Boolean is used as is, and a Number by its int value: 5
     * gives true, while 0, 0.9 (intValue 0) and -1 give false. A String goes through
     * Boolean.parseBoolean, so only a case-insensitive "true" is true and "1" is false. Any other
     * type first raises a MAJOR opcuaInvalidMappingDataType alarm on the device, then throws. The
     * Variant must not be null, which run ensures through isDataValueBad.
     */
    boolean getBooleanValue(DataValue value) {
        Object obj = value.getValue().getValue();
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() > 0;
        } else if (obj instanceof String) {
            return Boolean.parseBoolean((String) obj);
        } else {
            String errorMessage = "Invalid data type in OPC-UA alarm mapping:\n" +
                    "  nodeId: " + getEvent().getNodeId() + "\n" +
                    "  serverId: " + getEvent().getServerId() + "\n" +
                    "  received type: " + obj.getClass().getName();
            alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
            throw new InvalidDataTypeException("Can't parse " + obj.getClass().getName() + " into boolean");
        }
    }

    public void setAlarmCreation(AlarmCreation alarmCreation) {
        this.alarmCreation = alarmCreation;
    }

    @Override
    protected BaseQueuedRepository<AlarmRepresentation, AlarmRepresentation> getRepository() {
        return alarmRepository;
    }

    public void setAlarmRepository(AlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }

    public void setProcessingModeContext(ProcessingModeContext processingModeContext) {
        this.processingModeContext = processingModeContext;
    }
}
