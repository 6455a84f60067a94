/*
 * Receives single-value, subscription data-change and history-read events published through
 * Spring, looks up the executable mapping actions registered in the subscription repository for
 * the event's server and node, and hands each mapping to the "mappingsTaskExecutor" as a task
 * built by the task factory. Listener methods only resolve mappings and submit work, so the
 * mapping logic itself runs on the executor's threads. History events fan out into one task per
 * mapping and per good value. Pool activity and queue length are exposed for monitoring.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.history.model.HistoryValuesReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.tasks.MappingExecutionTaskFactory;
import com.selvavel.opcua.client.gateway.subscription.model.DataChangedEvent;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Collection;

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

    @Autowired
    @Qualifier("mappingsTaskExecutor")
    private TaskExecutor executor;

    @EventListener(ValueReadSuccessfulEvent.class)
    public void onValueReadSuccessfulEvent(ValueReadSuccessfulEvent event) {
        onValueDataArrived(event);
    }

    @EventListener(DataChangedEvent.class)
    public void onValueDataChangedEvent(DataChangedEvent event) {
        onValueDataArrived(event);
    }

    /**
     * Shared by both live-value listeners; the repository lookup key depends on the concrete event
     * type, while task creation afterwards is the same for both.
     */
    private <T extends BaseDataValueEvent> void onValueDataArrived(T event) {
        log.debug("Processing value event: " + event);
        final Collection<ExecutableMappingAction> mappings;
        if (event instanceof DataChangedEvent) {
            DataChangedEvent dataChangedEvent = (DataChangedEvent) event;
            mappings = subscriptionRepository.getMappedActions(dataChangedEvent.getServerId(),
                    dataChangedEvent.getNodeId(),
                    dataChangedEvent.getMonitoredItemId());
        } else if (event instanceof ValueReadSuccessfulEvent) {
            ValueReadSuccessfulEvent valueReadEvent = (ValueReadSuccessfulEvent) event;
            // Without both a device type and a root node the four-argument lookup can't be used,
            // so mappings are resolved by server and node only.
            if (valueReadEvent.getDeviceTypeId() == null || valueReadEvent.getRootNodeId() == null) {
                mappings = subscriptionRepository.getMappedActions(valueReadEvent.getServerId(),
                        valueReadEvent.getNodeId());
            } else {
                mappings = subscriptionRepository.getMappedActions(valueReadEvent.getServerId(),
                        valueReadEvent.getNodeId(),
                        valueReadEvent.getDeviceTypeId(),
                        valueReadEvent.getRootNodeId());
            }
        } else {
            // Reached only for a BaseDataValueEvent subtype other than the two handled above; the
            // public listeners never pass one.
            throw new IllegalArgumentException("Unknown event type: " + event.getClass());
        }

        if (mappings.isEmpty() && log.isDebugEnabled()) {
            log.debug("No mappings found!");
        }
        // Each mapping becomes its own task; execute returns without waiting, so this loop can
        // finish before any mapping has run.
        for (ExecutableMappingAction mapping : mappings) {
            log.debug("Applying mapping " + mapping.getClass().getName());
            executor.execute(factory.create(mapping, event, GId.asGId(mapping.getSourceDeviceId()), false));
        }
    }

    @EventListener(HistoryValuesReadSuccessfulEvent.class)
    public void onHistoryValuesReadSuccessfulEvent(HistoryValuesReadSuccessfulEvent event) {
        onHistoryDataArrived(event);
    }

    private void onHistoryDataArrived(HistoryValuesReadSuccessfulEvent event) {
        log.debug("Processing history value event: " + event);
        // A null list ends processing here, whereas an empty list passes through and simply
        // creates no tasks.
        if (event.getValues() == null) {
            log.debug("No history value found");
            return;
        }
        final Collection<ExecutableMappingAction> mappings = subscriptionRepository.getMappedActions(event.getServerId(),
                event.getNodeId());
        for (ExecutableMappingAction mapping : mappings) {
            MappingAction mappingAction = mapping.getMappingAction();
            // Alarm-creation mappings are not applied to historic values.
            if (mappingAction instanceof AlarmCreation) {
                continue;
            }
            // Each good value is wrapped in a fresh read event carrying only server, node and
            // value, so 2 non-alarm mappings over 3 good values and 1 bad value give 6 tasks and 2
            // warnings.
            for (DataValue value : event.getValues()) {
                if (value.getStatusCode().isGood()) {
                    ValueReadSuccessfulEvent dataValueEvent = new ValueReadSuccessfulEvent(event.getServerId(),
                            event.getNodeId(), value);
                    log.debug("Applying historic mapping " + mapping.getClass().getName());
                    executor.execute(factory.createHistoric(mapping, event.getIsTaggingEnabled(), dataValueEvent, GId.asGId(mapping.getSourceDeviceId())));
                } else {
                    log.warn("There was a problem reading historic value: " + value + " Skipping this read.");
                }
            }
        }
    }

    /**
     * Both statistics cast the injected executor, so a bean of another TaskExecutor type would
     * make them throw ClassCastException.
     */
    public int getActiveThreads() {
        return ((ThreadPoolTaskExecutor) executor).getActiveCount();
    }

    public int getQueuedThreads() {
        // Counts tasks waiting in the pool's queue, not threads.
        return ((ThreadPoolTaskExecutor) executor).getThreadPoolExecutor().getQueue().size();
    }

}
