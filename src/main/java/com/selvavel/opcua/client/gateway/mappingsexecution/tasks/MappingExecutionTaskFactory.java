/*
 * Builds the Runnable that carries out one mapping action for an incoming OPC UA value. It picks
 * thin-edge or standalone task types from the thin-edge forwarding flag in the platform
 * configuration, and a null configuration counts as standalone. Each task is fetched from the
 * Spring application context so its injected repositories are wired. It is then filled through
 * setters with the action, the event and the device id before being returned to the caller for
 * execution. The batch builders merge the actions of many node ids into one thin-edge task and
 * throw outside thin-edge mode.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.configuration.MappingsConfiguration;
import com.selvavel.opcua.client.gateway.configuration.PlatformThinEdgeConfiguration;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BatchValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MappingExecutionTaskFactory {
    private static final Logger log = LoggerFactory.getLogger(MappingExecutionTaskFactory.class);

    private final ApplicationContext context;
    private final PlatformThinEdgeConfiguration platformThinEdgeConfiguration;
    private final MappingsConfiguration mappingsConfiguration;

	public MappingExecutionTaskFactory(ApplicationContext context, PlatformThinEdgeConfiguration platformThinEdgeConfiguration, MappingsConfiguration mappingsConfiguration) {
		this.context = context;
		this.platformThinEdgeConfiguration = platformThinEdgeConfiguration;
		this.mappingsConfiguration = mappingsConfiguration;
	}

	/**
	 * Only the standalone builders apply the historic tagging changes driven by isTaggingEnabled.
	 * The thin-edge path builds the same tasks whatever the flag.
	 */
	public Runnable create(ExecutableMappingAction executableMappingAction, BaseDataValueEvent event, GId deviceId, boolean isTaggingEnabled) {
		if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
			return createForThinEdge(executableMappingAction, event, deviceId, isTaggingEnabled);
		} else {
			return createForStandalone(executableMappingAction, event, deviceId, isTaggingEnabled);
		}
	}

	/**
	 * Builds one task whose measurement covers every node id in batchActions, stamped with the
	 * merged measurement type from the mappings configuration. Without thin-edge forwarding it
	 * throws RuntimeException, so callers may only batch in that mode.
	 */
	public Runnable createBatchForMeasurement(Map<String, Collection<MappingAction>> batchActions, BatchValueEvent event, GId deviceId) { 
		if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
			ThinEdgeBatchMeasurementCreationTask task = context.getBean(ThinEdgeBatchMeasurementCreationTask.class);
			task.setBatchActions(batchActions);
	        task.setEvent(event);
			task.setDeviceId(deviceId);
			task.setType(mappingsConfiguration.getMergedMeasurementType());
			return task;
		} else {
			throw new RuntimeException("Merging cyclic reads only supported in thin-edge mode");
		}
	}

	/**
	 * ThinEdgeBatchEventCreationTask is prototype-scoped, so each call gets its own instance. The
	 * merged event type set here becomes the last segment of the MQTT topic that the task
	 * publishes to.
	 */
	public Runnable createBatchForEvent(Map<String, Collection<MappingAction>> batchActions, BatchValueEvent event, GId deviceId) { 
		if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
			ThinEdgeBatchEventCreationTask task = context.getBean(ThinEdgeBatchEventCreationTask.class);
			task.setBatchActions(batchActions);
	        task.setEvent(event);
			task.setDeviceId(deviceId);
			task.setType(mappingsConfiguration.getMergedEventType());
			return task;
		} else {
			throw new RuntimeException("Merging cyclic reads only supported in thin-edge mode");
		}
	}

	/**
	 * Unlike the measurement and event batches, the custom action batch gets no type from the
	 * configuration.
	 */
	public Runnable createBatchForCustomAction(Map<String, Collection<MappingAction>> batchActions, BatchValueEvent event, GId deviceId) { 
		if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
			ThinEdgeBatchCustomActionTask task = context.getBean(ThinEdgeBatchCustomActionTask.class);
			task.setBatchActions(batchActions);
	        task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} else {
			throw new RuntimeException("Merging cyclic reads only supported in thin-edge mode");
		}
	}

	/**
	 * Each supported action class is copied and handed to its thin-edge task. The processing mode
	 * of the executable action is not passed on here. Any other MappingAction subclass ends in a
	 * RuntimeException naming that class.
	 */
	private Runnable createForThinEdge(ExecutableMappingAction executableMappingAction, BaseDataValueEvent event, GId deviceId, boolean isTaggingEnabled) {
		MappingAction mappingAction = executableMappingAction.getMappingAction();

		if (mappingAction instanceof AlarmCreation) {
			AlarmCreation alarmMappingAction = ((AlarmCreation)mappingAction).copy();
			ThinEdgeAlarmCreationTask task = context.getBean(ThinEdgeAlarmCreationTask.class);
			task.setAlarmCreation(alarmMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} else if (mappingAction instanceof EventCreation) {
			EventCreation eventMappingAction = ((EventCreation)mappingAction).copy();
			ThinEdgeEventCreationTask task = context.getBean(ThinEdgeEventCreationTask.class);
			task.setEventCreation(eventMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} else if (mappingAction instanceof MeasurementCreation) {
			MeasurementCreation measurementMappingAction = ((MeasurementCreation)mappingAction).copy();
			ThinEdgeMeasurementCreationTask task = context.getBean(ThinEdgeMeasurementCreationTask.class);
			task.setMeasurementCreation(measurementMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} else if (mappingAction instanceof HttpPostAction) {
			HttpPostAction httpPostMappingAction = ((HttpPostAction)mappingAction).copy();
			ThinEdgeCustomActionTask task = context.getBean(ThinEdgeCustomActionTask.class);
			task.setCustomAction(httpPostMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} 
		
		throw new RuntimeException("Unknown mappingAction class: " + mappingAction.getClass().getName());			
	}
	
	/**
	 * The alarm, event and measurement tasks take the processing mode only when the executable
	 * action has one. The HTTP post task never gets it. The alarm action is the one action passed
	 * on without being copied.
	 */
	private Runnable createForStandalone(ExecutableMappingAction executableMappingAction, BaseDataValueEvent event, GId deviceId, boolean isTaggingEnabled) {
		MappingAction mappingAction = executableMappingAction.getMappingAction();

		if (mappingAction instanceof AlarmCreation) {
			AlarmCreationTask task = context.getBean(AlarmCreationTask.class);
			task.setAlarmCreation( (AlarmCreation)mappingAction );
			task.setEvent(event);
			task.setDeviceId(deviceId);
			executableMappingAction.getProcessingMode().ifPresent(pm -> task.setProcessingMode(pm));
			return task;
		} else if (mappingAction instanceof EventCreation) {
			EventCreation eventMappingAction = ((EventCreation)mappingAction).copy();
			// Tagging changes the copy, so the mapping's own EventCreation keeps its settings for
			// later live values.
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
			MeasurementCreation measurementMappingAction = ((MeasurementCreation)mappingAction).copy();
			if (isTaggingEnabled) {
				measurementMappingAction.addHistoricTagWithType();
				// The fragment name is resolved for this event's node and then fixed on the copy.
				// For example, a fragment that resolves to "Temp" becomes "Temp_Historic", which
				// keeps historic values in a separate fragment from live ones.
				measurementMappingAction.setFragmentName(measurementMappingAction.getFragmentName(event.getNodeId()) + "_Historic");
			}

			MeasurementCreationTask task = context.getBean(MeasurementCreationTask.class);
			task.setMeasurementCreation(measurementMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);			
			executableMappingAction.getProcessingMode().ifPresent(pm -> task.setProcessingMode(pm));
			return task;
		} else if (mappingAction instanceof HttpPostAction) {
			HttpPostAction httpPostMappingAction = ((HttpPostAction)mappingAction).copy();
			if (isTaggingEnabled) {
				httpPostMappingAction.addHistoricTagWithType();
			}
			HttpPostElementCreationTask task = context.getBean(HttpPostElementCreationTask.class);
			task.setPostAction(httpPostMappingAction);
			task.setEvent(event);
			task.setDeviceId(deviceId);
			return task;
		} 
		
		throw new RuntimeException("Unknown mappingAction class: " + mappingAction.getClass().getName());			
	}

	/**
	 * The httpPostElement field is assigned directly because the code shares the package. The
	 * device id is built from the element's server id rather than passed in.
	 */
	public Runnable createHttpPostTask(HttpPostElement httpPost) {
		HttpPostTask task = context.getBean(HttpPostTask.class);
		task.httpPostElement = httpPost;
		task.setDeviceId(new GId(httpPost.getServerId()));
		return task;
	}

	/**
	 * Passes the tagging flag on unchanged to create. When thin-edge forwarding is on, the flag
	 * therefore has no effect on the built task.
	 */
	public Runnable createHistoric(ExecutableMappingAction executableMappingAction, boolean isTaggingEnabled, BaseDataValueEvent event, GId deviceId) {
		if (isTaggingEnabled) {
			return create(executableMappingAction, event, deviceId, true);
		} else {
			return create(executableMappingAction, event, deviceId, false);
		}
	}
}
