/*
 * Turns one boolean-like data value into platform alarm activity for a device. A true value builds
 * and queues a new alarm, and a false value clears the device's active, unresolved alarms of the
 * mapped type. The caller must set the event, device id and alarm mapping before run, since run
 * reads all three. Both paths honour an optional processing mode: the raise path through the
 * inherited queue, the clear path through the processing mode context.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.mappingsexecution.exception.InvalidDataTypeException;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.sdk.client.alarm.AlarmFilter;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class AlarmCreationTask extends C8YBaseTask<AlarmRepresentation, AlarmRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(AlarmCreationTask.class);
    private AlarmCreation alarmCreation;
    @Autowired
    private AlarmRepository alarmRepository;
    @Autowired
    private ProcessingModeContext processingModeContext;

    @Override
    public void run() {
        BaseDataValueEvent event = getEvent();

        // Bad status or null values stop here, so getBooleanValue never sees a null value on this
        // path.
        if (isDataValueBad()) {
            return;
        }

        log.debug("Creating alarm for " + event.getServerId() + ":" + event.getNodeId() + " ## " + alarmCreation);
        boolean active = getBooleanValue(event.getValue());
        if (active) {
            AlarmRepresentation alarmRepresentation =
                    alarmRepository.buildAlarm(getDeviceId(),
                            alarmCreation.getType(),
                            alarmCreation.getSeverity(),
                            alarmCreation.getText(),
                            getDateTimeWithFallBack(event));
            // Empty fragment named after the source node, so the alarm records which node raised
            // it.
            alarmRepresentation.setProperty("c8y_ua_SourceNodeId_" + event.getNodeId(), new HashMap<>());
            TaskUtils.populateStaticFragments(alarmCreation, alarmRepresentation);
            addToQueue(alarmRepresentation);
        } else {
            // A false value clears rather than creates: only alarms of this mapping's type on this
            // device that are still active and not resolved are matched.
            AlarmFilter filter = new AlarmFilter()
                    .byType(alarmCreation.getType())
                    .bySource(getDeviceId())
                    .byStatus(SelvavelAlarmStatuses.ACTIVE)
                    .byResolved(false);
            clearAlarmsByFilter(filter);
        }
    }

    private void clearAlarmsByFilter(AlarmFilter filter) {
        // Clearing runs inside the processing mode context when a mode is set, just as addToQueue
        // passes the mode for newly raised alarms.
        if (getProcessingMode().isPresent()) {
            processingModeContext.executeInPMContext(getProcessingMode().get(), () -> alarmRepository.clearAlarmsByFilter(filter));
        } else {
            alarmRepository.clearAlarmsByFilter(filter);
        }
    }


    /**
     * Numbers count as true only when their int value is above zero, so 0.7 and -3 both give
     * false; strings go through Boolean.parseBoolean, so "TRUE" is true but "1" or "yes" are
     * false.
     */
    boolean getBooleanValue(DataValue value) {
        Object obj = (value.getValue().getValue());
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).intValue() > 0;
        } else if (obj instanceof String) {
            return Boolean.parseBoolean((String) obj);
        }
        String typeName = obj == null ? "null" : obj.getClass().getName();
        String errorMessage =
                "Invalid data type in OPC-UA alarm mapping:" +
                "\n  nodeId: " + getEvent().getNodeId() +
                "\n  serverId: " + getEvent().getServerId() +
                "\n  received type: " + typeName;

        // Before throwing, records an opcuaInvalidMappingDataType alarm of major severity on the
        // device, carrying the node, server and received type name.
        alarmRepository.create(getDeviceId(), "opcuaInvalidMappingDataType", SelvavelSeverities.MAJOR.name(), errorMessage);
        throw new InvalidDataTypeException("Can't parse " + typeName +
                " into boolean");
    }

    @Override
    protected BaseQueuedRepository<AlarmRepresentation, AlarmRepresentation> getRepository() {
        return alarmRepository;
    }

    public void setAlarmCreation(AlarmCreation alarmCreation) {
        this.alarmCreation = alarmCreation;
    }

    public void setAlarmRepository(AlarmRepository alarmRepository) {
        this.alarmRepository = alarmRepository;
    }

    public void setProcessingModeContext(ProcessingModeContext processingModeContext) {
        this.processingModeContext = processingModeContext;
    }
}
