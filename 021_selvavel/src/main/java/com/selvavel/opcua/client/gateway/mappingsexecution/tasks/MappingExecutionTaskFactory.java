/*
 * Turns a configured mapping action and an incoming data value event into a runnable task. It
 * picks the task type from the action's concrete class and gets that task from the Spring
 * application context, then fills it with the action, event and device id. Measurement, event and
 * HTTP post actions are copied before optional historic tagging is applied. Alarm actions are
 * passed as they are and ignore the tagging flag. Separate entry points build a plain HTTP post
 * task and a historic task, and the historic one goes through the same dispatch.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MappingExecutionTaskFactory {
    /**
     * Source of task beans; per-call state is set on each bean right after lookup, before it is
     * returned as a Runnable.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Dispatches on the class of the wrapped action in the order alarm, event, measurement, HTTP
     * post; any other class ends in a RuntimeException naming that class.
     */
    public Runnable create(ExecutableMappingAction executableMappingAction, BaseDataValueEvent event, GId deviceId, boolean isTaggingEnabled) {
        MappingAction mappingAction = executableMappingAction.getMappingAction();
        if (mappingAction instanceof AlarmCreation) {
            AlarmCreationTask task = context.getBean(AlarmCreationTask.class);
            task.setAlarmCreation((AlarmCreation) mappingAction);
            task.setEvent(event);
            task.setDeviceId(deviceId);
            // Processing mode is optional on the executable action; when it is absent the task
            // keeps whatever value it already holds.
            executableMappingAction.getProcessingMode().ifPresent(pm -> task.setProcessingMode(pm));
            return task;
        } else if (mappingAction instanceof EventCreation) {
            // Tagging changes below are made on the object returned by copy(), which is what the
            // task receives.
            EventCreation eventMappingAction = ((EventCreation) mappingAction).copy();

            if (isTaggingEnabled) {
                eventMappingAction.addHistoricTagWithType();
            }

            EventCreationTask task = context.getBean(EventCreationTask.class);
            task.setEventCreation(eventMappingAction);
            task.setEvent(event);
            task.setDeviceId(deviceId);
            executableMappingAction.getProcessingMode().ifPresent(pm -> task.setProcessingMode(pm));
            return task;
        } else if (mappingAction instanceof MeasurementCreation) {
            MeasurementCreation measurementMappingAction = ((MeasurementCreation) mappingAction).copy();
            if (isTaggingEnabled) {
                measurementMappingAction.addHistoricTagWithType();
                // The tag is added first, then the fragment name resolved for this node gets a
                // suffix: a resolved name of Temp becomes Temp_Historic, so tagged values are
                // stored under a different fragment.
                measurementMappingAction.setFragmentName(measurementMappingAction.getFragmentName(event.getNodeId()) + "_Historic");
            }

            MeasurementCreationTask task = context.getBean(MeasurementCreationTask.class);
            task.setMeasurementCreation(measurementMappingAction);
            task.setEvent(event);
            task.setDeviceId(deviceId);
            executableMappingAction.getProcessingMode().ifPresent(pm -> task.setProcessingMode(pm));
            return task;
        } else if (mappingAction instanceof HttpPostAction) {
            HttpPostAction httpPostMappingAction = ((HttpPostAction) mappingAction).copy();

            if (isTaggingEnabled) {
                httpPostMappingAction.addHistoricTagWithType();
            }

            // Unlike the other branches, this one passes no processing mode to the task.
            HttpPostElementCreationTask task = context.getBean(HttpPostElementCreationTask.class);
            task.setPostAction(httpPostMappingAction);
            task.setEvent(event);
            task.setDeviceId(deviceId);
            return task;
        } else {
            throw new RuntimeException("Unknown mappingAction class: " + mappingAction.getClass().getName());
        }
    }

    /**
     * Wraps an HTTP post element that is already built; the device id is built from the element's
     * server id string.
     */
    public Runnable createHttpPostTask(HttpPostElement httpPost) {
        HttpPostTask task = context.getBean(HttpPostTask.class);
        task.httpPostElement = httpPost;
        task.setDeviceId(new GId(httpPost.getServerId()));
        return task;
    }

    /**
     * Both branches pass on the flag's own value, so the result matches calling create with the
     * arguments in create's order.
     */
    public Runnable createHistoric(ExecutableMappingAction executableMappingAction, boolean isTaggingEnabled, BaseDataValueEvent event, GId deviceId) {
        if (isTaggingEnabled) {
            return create(executableMappingAction, event, deviceId, true);
        } else {
            return create(executableMappingAction, event, deviceId, false);
        }
    }
}
