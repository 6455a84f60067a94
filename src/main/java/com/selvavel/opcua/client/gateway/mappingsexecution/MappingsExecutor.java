/*
 * Reacts to Spring application events carrying values read from servers. It looks up the mapping
 * actions registered for the affected node in SubscriptionRepository and passes each task built by
 * MappingExecutionTaskFactory to the mappingsTaskExecutor pool. Single reads and data changes get
 * one task per mapping, and history reads get one task per mapping and good value. Batch reads
 * split mappings by action kind: alarms run one by one, while event, measurement and HTTP post
 * actions are grouped by node into one batch task per kind. The listeners only look up and
 * dispatch, and the mapping work itself runs inside the tasks.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.history.model.HistoryValuesReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BatchValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.tasks.MappingExecutionTaskFactory;
import com.selvavel.opcua.client.gateway.subscription.model.DataChangedEvent;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.opcua.common.model.mapping.action.MeasurementCreation;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class MappingsExecutor {

    private static final Logger log = LoggerFactory.getLogger(MappingsExecutor.class);

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private MappingExecutionTaskFactory factory;

    /**
     * This field is declared as TaskExecutor, but getActiveThreads and getQueuedThreads cast it to
     * ThreadPoolTaskExecutor. The bean under this qualifier must therefore be of that type for
     * those two methods to work.
     */
    @Autowired
    @Qualifier("mappingsTaskExecutor")
    private TaskExecutor executor;

    @EventListener(ValueReadSuccessfulEvent.class)
    public void onValueReadSuccessfulEvent(ValueReadSuccessfulEvent valueReadEvent) {
        log.debug("Processing value event: " + valueReadEvent);
        Collection<ExecutableMappingAction> mappings;
        // The four-key lookup is used only when the event carries both a device type id and a root
        // node id. If either is missing, the mappings come from server and node alone.
        if (valueReadEvent.getDeviceTypeId() != null && valueReadEvent.getRootNodeId() != null) {
            mappings = subscriptionRepository.getMappedActions(valueReadEvent.getServerId(), valueReadEvent.getNodeId(),
                valueReadEvent.getDeviceTypeId(), valueReadEvent.getRootNodeId());
        } else {
            mappings = subscriptionRepository.getMappedActions(valueReadEvent.getServerId(), valueReadEvent.getNodeId());
        }
        executeMappings(valueReadEvent, mappings);
    }

    @EventListener(DataChangedEvent.class)
    public void onValueDataChangedEvent(DataChangedEvent dataChangedEvent) {
        log.debug("Processing value event: " + dataChangedEvent);
        // Data changes are looked up by the monitored item id as well as by server and node.
        Collection<ExecutableMappingAction> mappings = subscriptionRepository.getMappedActions(dataChangedEvent.getServerId(), dataChangedEvent.getNodeId(), dataChangedEvent.getMonitoredItemId());
        executeMappings(dataChangedEvent, mappings);
    }

    private void executeMappings(BaseDataValueEvent event, Collection<ExecutableMappingAction> mappings) {
        // An empty collection only produces a debug message, and no task is dispatched.
        if (mappings.isEmpty() && log.isDebugEnabled()) {
            log.debug("No mappings found!");
        }
        for (ExecutableMappingAction mapping : mappings) {
            log.debug("Applying mapping " + mapping.getClass().getName());
            // Each mapping gets its own task, built with the mapping's source device id converted
            // to a GId.
            executor.execute(factory.create(mapping, event, GId.asGId(mapping.getSourceDeviceId()), false));
        }
    }

    @EventListener(BatchValueEvent.class)
    public void onBatchValueEvent(BatchValueEvent batchValueEvent) {
        log.debug("Processing batch values event: " + batchValueEvent);
        // Each map is keyed by node id and holds that node's actions of one kind. Mappings of any
        // other action kind are ignored in batch handling.
        Map<String, Collection<MappingAction>> eventMappings = new HashMap<>();
        Map<String, Collection<MappingAction>> measurementMappings = new HashMap<>();
        Map<String, Collection<MappingAction>> customActionMappings = new HashMap<>();
        Collection<GId> sourceDeviceIds = new HashSet<>();
        batchValueEvent.getValues().keySet().forEach(nodeId -> {
            // This check does not depend on the node, so a batch without both a device type id and
            // a root node id dispatches no task at all.
            if (batchValueEvent.getDeviceTypeId() != null && batchValueEvent.getRootNodeId() != null) {
                Collection<ExecutableMappingAction> singleMappings = subscriptionRepository.getMappedActions(batchValueEvent.getServerId(),
                    nodeId, batchValueEvent.getDeviceTypeId(), batchValueEvent.getRootNodeId());
                // Alarm mappings are not batched. Each one gets a single-value event built from
                // this node's value and the batch's ids, and runs as its own task.
                singleMappings.stream().filter(mapping -> mapping.getMappingAction() instanceof AlarmCreation).forEach(mapping -> {
                    ValueReadSuccessfulEvent event = new ValueReadSuccessfulEvent(batchValueEvent.getServerId(), nodeId,
                        batchValueEvent.getValues().get(nodeId), batchValueEvent.getDeviceTypeId(),
                        batchValueEvent.getRootNodeId());
                    executor.execute(factory.create(mapping, event, GId.asGId(mapping.getSourceDeviceId()),
                        false));
                });
                List<MappingAction> filteredForEventCreation = singleMappings.stream()
                                                                   .filter(mapping -> mapping.getMappingAction() instanceof EventCreation)
                                                                   .map(ExecutableMappingAction::getMappingAction)
                                                                   .collect(Collectors.toList());
                // Each list is stored only when non-empty, so a batch task runs only for nodes
                // that have a mapping of its kind.
                if (!filteredForEventCreation.isEmpty()) {
                    eventMappings.put(nodeId, filteredForEventCreation);
                }
                List<MappingAction> filteredForMeasurementCreation = singleMappings.stream()
                                                                         .filter(mapping -> mapping.getMappingAction() instanceof MeasurementCreation)
                                                                         .map(ExecutableMappingAction::getMappingAction)
                                                                         .collect(Collectors.toList());
                if (!filteredForMeasurementCreation.isEmpty()) {
                    measurementMappings.put(nodeId, filteredForMeasurementCreation);
                }
                List<MappingAction> filteredForCustomActionCreation = singleMappings.stream()
                                                                          .filter(mapping -> mapping.getMappingAction() instanceof HttpPostAction)
                                                                          .map(ExecutableMappingAction::getMappingAction)
                                                                          .collect(Collectors.toList());
                if (!filteredForCustomActionCreation.isEmpty()) {
                    customActionMappings.put(nodeId, filteredForCustomActionCreation);
                }
                if (!singleMappings.isEmpty()) {
                    // Only the first mapping's source device is recorded per node, and the batch
                    // tasks below receive a single element of this set.
                    sourceDeviceIds.add(GId.asGId(singleMappings.iterator().next().getSourceDeviceId()));
                }
            }
        });
        // Each kind of batch task is dispatched once for the whole batch, and only when some node
        // contributed actions of that kind. For example, three nodes with measurement mappings and
        // none with event mappings yield one measurement task and no event task.
        if (!sourceDeviceIds.isEmpty() && !eventMappings.isEmpty()) {
            executor.execute(factory.createBatchForEvent(eventMappings, batchValueEvent, sourceDeviceIds.iterator().next()));
        }
        if (!sourceDeviceIds.isEmpty() && !measurementMappings.isEmpty()) {
            executor.execute(factory.createBatchForMeasurement(measurementMappings, batchValueEvent, sourceDeviceIds.iterator().next()));
        }
        if (!sourceDeviceIds.isEmpty() && !customActionMappings.isEmpty()) {
            executor.execute(factory.createBatchForCustomAction(customActionMappings, batchValueEvent, sourceDeviceIds.iterator().next()));
        }
    }

    @EventListener(HistoryValuesReadSuccessfulEvent.class)
    public void onHistoryValuesReadSuccessfulEvent(HistoryValuesReadSuccessfulEvent event) {
        onHistoryDataArrived(event);
    }

    private void onHistoryDataArrived(HistoryValuesReadSuccessfulEvent event) {
        log.debug("Processing history value event: " + event);
        // A null value list ends handling before any repository lookup, while an empty list passes
        // through but creates no task.
        if (event.getValues() == null) {
            log.debug("No history value found");
            return;
        }
        // History lookups use server and node only, without device type, root node or monitored
        // item.
        Collection<ExecutableMappingAction> mappings =
            subscriptionRepository.getMappedActions(event.getServerId(), event.getNodeId());

        for (ExecutableMappingAction mapping : mappings) {
            MappingAction mappingAction = mapping.getMappingAction();
            // Alarm mappings never run on history data, and every other mapping gets one task per
            // value with good status. For example, with three mappings (one of them an alarm) and
            // four values of which one is bad, six tasks run and the bad value is logged twice.
            if (mappingAction instanceof AlarmCreation) {
                continue;
            }
            for (DataValue value : event.getValues()) {
                if (value.getStatusCode().isGood()) {
                    // The event handed to the history task carries no device type id or root node
                    // id.
                    ValueReadSuccessfulEvent dataValueEvent =
                        new ValueReadSuccessfulEvent(event.getServerId(), event.getNodeId(), value);

                    log.debug("Applying historic mapping " + mapping.getClass().getName());
                    executor.execute(factory.createHistoric(mapping, event.getIsTaggingEnabled(),
                        dataValueEvent, GId.asGId(mapping.getSourceDeviceId())));
                } else {
                    log.warn("There was a problem reading historic value: " + value + " Skipping this read.");
                }
            }
        }
    }

    /**
     * Reports how many pool threads are currently running tasks.
     */
    public int getActiveThreads() {
        return ((ThreadPoolTaskExecutor) executor).getActiveCount();
    }

    /**
     * Counts tasks waiting in the pool's work queue that no thread has taken yet, not threads.
     */
    public int getQueuedThreads() {
        return ((ThreadPoolTaskExecutor) executor).getThreadPoolExecutor().getQueue().size();
    }

}
