/*
 * Queues operations and runs them on a Spring thread pool through registered OperationHandler
 * beans. afterPropertiesSet must run first, because it registers the handlers and creates the
 * bounded queue. submit enqueues operations, skipping duplicate ids and marking the operation
 * FAILED when the queue is full. monitorExecutor keeps one background loop alive; the loop drains
 * the queue every 100 ms and hands each operation to the pool. A per-id lock serializes the tasks
 * for one operation, and a one-day cache of executed ids stops the same operation from running
 * twice. Each task refreshes outdated operations, skips those not PENDING, marks the operation
 * EXECUTING and calls every supporting handler.
 */
package com.selvavel.opcua.client.gateway.operation;

import c8y.ua.command.BaseOperation;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.operation.OperationStatus;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.notification.OperationSubscriber;
import com.selvavel.opcua.client.gateway.operation.handler.base.OperationHandler;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.jodah.expiringmap.ExpiringMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.svenson.SvensonRuntimeException;

@Slf4j
@Component
public class OperationExecutor {

    /**
     * Pause in milliseconds between queue drains in the background loop.
     */
    private static final long EXECUTION_DELAY = 100L;
    @Autowired
    private GatewayGeneralConfiguration generalConfiguration;

    @Autowired
    private DeviceControlApi deviceControlApi;

    @Autowired
    private DataStore dataStore;

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private ThreadPoolTaskExecutor executor;

    /**
     * Holds the ids of operations whose execution finished. Each entry expires one day after it is
     * put, and while present a repeated notification for that id is skipped.
     */
    private final ExpiringMap<String, DateTime> executedOperationsCache =
        ExpiringMap.builder()
            .expiration(1, TimeUnit.DAYS)
            .build();
    /**
     * Filled by afterPropertiesSet, which clears the list first so a repeated call does not
     * register handlers twice.
     */
    private Collection<OperationHandler<?>> operationHandlers = new ArrayList<>();
    /**
     * Null until afterPropertiesSet creates it, so submit and execute need that call first.
     */
    private Queue<OperationRepresentation> pendingOperations;
    /**
     * Holds one lock object per operation id value. An entry exists only while a task for that id
     * is queued in the pool or running.
     */
    private Map<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Future of the background loop, which monitorExecutor inspects to decide whether to restart
     * it.
     */
    private Future<?> executorJob;

    public void submit(OperationRepresentation operationRepresentation) {
        try {
            // ArrayBlockingQueue.add throws IllegalStateException when the queue is at capacity,
            // which the catch below handles.
            if (!isOperationInTheQueue(operationRepresentation)) {
                pendingOperations.add(operationRepresentation);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Operation {} has been already in the queue", operationRepresentation.getId().getValue());
                }
            }
        } catch (IllegalStateException ex) {
            log.warn("Operations queue is full, rejecting operation: {}", operationRepresentation);
            // The rejected operation is reported on the platform as FAILED with this reason.
            setOperationFailedWithReason(operationRepresentation.getId(), "Agent operation queue is full!");
        }
    }

    public void monitorExecutor() {
        // Restarts the loop when it was never started or has ended. The loop ends on interrupt or
        // when execute throws, since an exception leaves the while loop.
        if (executorJob == null || executorJob.isDone() || executorJob.isCancelled()) {
            startOperationExecutor();
        }
    }

    private void startOperationExecutor() {
        // Each start creates a fresh single-thread executor. Calling shutdown right after submit
        // lets the loop keep running but accepts no further tasks, so the thread ends when the
        // loop exits.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorJob = executorService.submit(() -> {
            while (true) {
                execute();
                try {
                    // An interrupt restores the thread's interrupt flag and breaks the loop, after
                    // which monitorExecutor can start a new one.
                    Thread.sleep(EXECUTION_DELAY);
                } catch (InterruptedException e) {
                    log.error("Operation executor job interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        executorService.shutdown();
    }

    void execute() {
        // Drains everything queued right now. Each operation is only handed to the pool, so this
        // loop never waits for an execution to finish.
        while (!pendingOperations.isEmpty()) {
            OperationRepresentation polledOperation = pendingOperations.poll();
            // computeIfAbsent returns the same lock for two queued copies of one id, so their pool
            // tasks run one after the other. The second task then finds the id in
            // executedOperationsCache and skips.
            final Object lock = locks.computeIfAbsent(polledOperation.getId().getValue(), key -> new Object());
            executor.execute(() -> {
                synchronized (lock) {
                    try {
                        OperationRepresentation operation = polledOperation;
                        GId operationId = operation.getId();
                        // Operations created more than a minute ago are re-read from the platform
                        // to get their current status. A Svenson parse failure marks the operation
                        // FAILED and forces the push subscriber to resubscribe.
                        if (isOperationOutdated(operation)) {
                            try {
                                operation = deviceControlApi.getOperation(operation.getId());
                            } catch (SvensonRuntimeException e) {
                                log.warn("Error parsing operation with Svenson - setting operation " + operationId.getValue() + " as failed");
                                setOperationFailedWithReason(operationId, "Error parsing operation JSON! This operation is not supported.");
                                resetLongPollingSession();
                                return;
                            }
                        }
                        // This skips operations that another run or the platform has already moved
                        // out of PENDING.
                        if (!OperationStatus.PENDING.name().equalsIgnoreCase(operation.getStatus())) {
                            log.info("Operation {} is not in PENDING state, skip executing.", operation.getId());
                            return;
                        }
                        // The elapsed time is split for the log. For example, 125000 ms gives 2
                        // min, and 125 − 120 = 5 seconds.
                        final long start = System.currentTimeMillis();
                        if (executedOperationsCache.containsKey(operation.getId().getValue())) {
                            log.info("Operation has been executed, skipping: {}", operation.getId());
                            return;
                        }
                        try {
                            log.info("Start executing operation: [{}]", operation.getId().getValue());
                            // Setting EXECUTING on the platform before the handlers run means a
                            // later refresh of this operation sees a status other than PENDING.
                            operation.setStatus(OperationStatus.EXECUTING.name());
                            deviceControlApi.update(operation);
                            executeOperation(operation);
                        } finally {
                            long millisElapsed = System.currentTimeMillis() - start;
                            long minutesElapsed = TimeUnit.MILLISECONDS.toMinutes(millisElapsed);
                            String humanReadableTimeElapsed = String.format("%d min, %d seconds",
                                                                            minutesElapsed,
                                                                            TimeUnit.MILLISECONDS.toSeconds(
                                                                                millisElapsed)
                                                                            - TimeUnit.MINUTES.toSeconds(minutesElapsed));
                            log.info("Operation [{}] execution has been done, time elapsed: {}", operation.getId().getValue(), humanReadableTimeElapsed);
                            // The id is cached in the finally block, so it is recorded even when
                            // the update or a handler throws, and this executor will not run it
                            // again for a day.
                            executedOperationsCache.put(operation.getId().getValue(), DateTime.now());
                        }
                    } finally {
                        // The lock is removed with remove(key, value), which deletes the entry
                        // only if it still maps to this lock. The outer finally also covers the
                        // early returns above.
                        locks.remove(polledOperation.getId().getValue(), lock);
                    }
                }
            });
        }
    }

    private void resetLongPollingSession() {
        // The subscriber is looked up from the application context at call time rather than
        // injected.
        OperationSubscriber subscriber = ctx.getBean(OperationSubscriber.class);
        subscriber.resubscribe();
    }

    void executeOperation(OperationRepresentation operationRepresentation) {
        // Every handler whose supports returns true runs, in the collection's order, not just the
        // first match.
        List<OperationHandler<?>> handlers = operationHandlers.stream()
            .filter(handler -> handler.supports(operationRepresentation))
            .collect(Collectors.toList());
        if (handlers.isEmpty()) {
            setOperationFailedWithReason(operationRepresentation.getId(), "Operation is not supported!");
        } else {
            for (OperationHandler<?> handler : handlers) {
                // Each handler reads the operation fragment keyed by its supported type, cast to
                // BaseOperation. The operation and device ids are copied into the fragment for the
                // handler to use.
                BaseOperation operation = (BaseOperation) operationRepresentation.get(handler.getSupportedOperationType());
                operation.setOperationId(operationRepresentation.getId());
                operation.setDeviceId(operationRepresentation.getDeviceId());
                handler.handle(operation);
            }
        }
    }

    private void setOperationFailedWithReason(GId operationId, String reason) {
        // Only the id, FAILED status and failure reason are set on the object sent in the update.
        OperationRepresentation operation = new OperationRepresentation();
        operation.setId(operationId);
        operation.setStatus(OperationStatus.FAILED.name());
        operation.setFailureReason(reason);
        try {
            deviceControlApi.update(operation);
        } catch (SvensonRuntimeException e) {
            log.warn("Ignoring json parsing error on operation update - this is expected when operation JSON is invalid");
            log.warn(e.getMessage());
        }
    }

    public void afterPropertiesSet() {
        log.info("Registering operation handlers... ");
        operationHandlers.clear();
        // Every OperationHandler bean in the context is registered, whatever its bean name.
        Map<String, OperationHandler> allHandlers = ctx.getBeansOfType(OperationHandler.class);
        allHandlers.forEach((key, value) -> {
            log.info("Adding operation handler: {}", key);
            operationHandlers.add(value);
        });
        log.info("Initializing operation executor with queue size: {}", generalConfiguration.getOperationQueueSize());
        // The queue's capacity comes from configuration. The fairness flag makes blocked threads
        // gain access in FIFO order.
        pendingOperations = new ArrayBlockingQueue<>(generalConfiguration.getOperationQueueSize(), true);
    }

    private boolean isOperationInTheQueue(OperationRepresentation operationRepresentation) {
        // contains relies on equals. The stream then also compares ids, so a different object with
        // the same operation id counts as already queued.
        if (pendingOperations.contains(operationRepresentation)) {
            return true;
        }
        return pendingOperations.stream().anyMatch(operation -> operation.getId().equals(operationRepresentation.getId()));
    }

    private boolean isOperationOutdated(OperationRepresentation operation) {
        DateTime createdAt = operation.getCreationDateTime();
        // A missing creation time never counts as outdated. For example, an operation created at
        // 10:00 checked at 10:01:30 gives 10:01, which is before now, so it is outdated.
        return !Objects.isNull(createdAt) && createdAt.plusMinutes(1).isBeforeNow();
    }

    /**
     * Returns the live cache itself, so callers see and can change the same entries.
     */
    public ExpiringMap<String, DateTime> getExecutedOperationsCache() {
        return executedOperationsCache;
    }
}
