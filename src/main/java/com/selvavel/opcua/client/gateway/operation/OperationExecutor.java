/*
 * Accepts platform operations into a bounded queue and runs them through the registered handlers.
 * A background loop drains the queue every 100 ms and hands each operation to the shared thread
 * pool. A per-id lock makes tasks for the same id run one at a time. Each task refreshes stale
 * operations, runs only PENDING ones not already in the one-day executed cache, marks them
 * EXECUTING, dispatches them to every supporting handler and records the id as executed.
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

import javax.annotation.PostConstruct;

import net.jodah.expiringmap.ExpiringMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.svenson.SvensonRuntimeException;

@Component
public class OperationExecutor implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(OperationExecutor.class);

    /**
     * Pause in milliseconds between passes of the drain loop.
     */
    private static final long EXECUTION_DELAY = 100L;

    /**
     * Ids of operations whose execution finished, each kept for one day, so a redelivered
     * operation with the same id is skipped rather than run again.
     */
    private final ExpiringMap<String, DateTime> executedOperationsCache = ExpiringMap.builder()
        .expiration(1, TimeUnit.DAYS)
        .build();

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
     * Refilled in afterPropertiesSet from every OperationHandler bean in the context.
     */
    private Collection<OperationHandler<?>> operationHandlers = new ArrayList<>();

    /**
     * Created in afterPropertiesSet as a fair ArrayBlockingQueue with the configured capacity, and
     * null before that.
     */
    private Queue<OperationRepresentation> pendingOperations;

    /**
     * Maps an operation id to the monitor its task synchronizes on while the entry exists, so two
     * tasks for one id run one after the other.
     */
    private Map<String, Object> locks = new ConcurrentHashMap<>();

    // operator of jobs from the pendingOperations queue, started by PostConstruct annotation
    private Future<?> executorJob;
 
    /**
     * A queued operation equal to this one, or with the same id, is not added again. When the
     * queue is at capacity, add throws IllegalStateException and the operation is marked FAILED on
     * the platform instead.
     */
    public void submit(OperationRepresentation operationRepresentation) {
        try {
            if (!isOperationInTheQueue(operationRepresentation)) {
                pendingOperations.add(operationRepresentation);
            } else if (log.isDebugEnabled()) {
                log.debug("Operation {} has been already in the queue", operationRepresentation.getId().getValue());
            }
        } catch (IllegalStateException ex) {
            log.warn("Operations queue is full, rejecting operation: {}", operationRepresentation);
            setOperationFailedWithReason(operationRepresentation.getId(), "Agent operation queue is full!");
        }
    }

    /**
     * Runs 60 s after the previous run ends and starts a new drain loop if the old one has ended,
     * for example after an interrupt or an exception thrown by execute.
     */
    @Scheduled(fixedDelay = 60000)
    public void monitorExecutor() {
    	if (executorJob.isDone() || executorJob.isCancelled())
    		startOperationExecutor();
    }

    /**
     * The loop gets its own single-thread executor. Calling shutdown accepts no further tasks but
     * lets this one keep running, so every restart builds a new executor.
     */
    @PostConstruct
    private void startOperationExecutor() {
    	ExecutorService executorService = Executors.newSingleThreadExecutor();
    	executorJob = executorService.submit(() -> {
    		while (true) {
                    // Spring calls @PostConstruct methods before afterPropertiesSet, so the loop
                    // can start while the queue is still null.
                    if (pendingOperations != null) {
                        execute();
                    }
                    try {
                            Thread.sleep(EXECUTION_DELAY);
                    } catch (InterruptedException e) {
                            log.error("Operation executor job interrupted", e);
                            // Restores the interrupt flag and ends the loop, which completes the
                            // future so monitorExecutor restarts it.
                            Thread.currentThread().interrupt();
                            break;
                    }
    		}
    	});
    	executorService.shutdown();
    }
    
    /**
     * Polls until the queue is empty and only submits each operation to the pool, so a pass does
     * not wait for handlers to finish.
     */
    void execute() {
    	while(!pendingOperations.isEmpty()) {			
            final OperationRepresentation polledOperation = pendingOperations.poll();
            // If an earlier task for this id has not yet removed its entry, this task reuses that
            // lock and waits on it.
            final Object lock = locks.computeIfAbsent(polledOperation.getId().getValue(), key -> new Object());
			executor.execute(() -> {
				synchronized (lock) {
					try {
						OperationRepresentation operation = polledOperation;
						GId operationId = operation.getId();
                                                // Operations created more than a minute ago are
                                                // fetched again so the status reflects changes made
                                                // while they were queued. For example, an operation
                                                // created at 10:00 and run at 10:02 is re-read. If
                                                // the fetched JSON cannot be parsed, the operation
                                                // is marked failed and the subscription is renewed.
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
                    
                        // Only PENDING continues, compared without regard to case, so operations
                        // already executing, done or failed are dropped.
                        if (!OperationStatus.PENDING.name().equalsIgnoreCase(operation.getStatus())) {
                            log.info("Operation {} is not in PENDING state, skip executing.", operation.getId());
                            return;
                        }

						final long start = System.currentTimeMillis();
                        // The cache check comes after the status check, so a PENDING operation
                        // whose id finished within the last day is still skipped.
                        if (executedOperationsCache.containsKey(operation.getId().getValue())) {
                            log.info("Operation has been executed, skipping: {}", operation.getId());
                            return;
                        }
                        // The status is set to EXECUTING on the platform before any handler runs.
                        operation.setStatus(OperationStatus.EXECUTING.name());
                        deviceControlApi.update(operation);
                        try {
                            log.info("Start executing operation: [{}]", operation.getId().getValue());
                            executeOperation(operation);
                        } finally {
							// For example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds,
							// which is logged as "2 min, 5 seconds".
							final long millisElapsed = System.currentTimeMillis() - start;
							final long minutesElapsed = TimeUnit.MILLISECONDS.toMinutes(millisElapsed);
							final String humanReadableTimeElapsed = String
									.format("%d min, %d seconds", minutesElapsed,
											TimeUnit.MILLISECONDS.toSeconds(millisElapsed)
													- TimeUnit.MINUTES.toSeconds(minutesElapsed));
							log.info("Operation [{}] execution has been done, time elapsed: {}",
									operation.getId().getValue(), humanReadableTimeElapsed);
                                                        // Because this is in the finally block, the id is
                                                        // cached even when a handler throws, and the
                                                        // exception still reaches the pool.
                                                        executedOperationsCache.put(operation.getId().getValue(), DateTime.now());
                                                }
						
					} finally {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this task's lock.
                        locks.remove(polledOperation.getId().getValue(), lock);
					}
				}
			});
    	}
    }

    /**
     * Gets the subscriber from the context when it is needed and asks it to subscribe again.
     */
    private void resetLongPollingSession() {
        OperationSubscriber subscriber = ctx.getBean(OperationSubscriber.class);
        subscriber.resubscribe();
    }

    /**
     * Every handler whose supports method accepts the operation runs in turn. Each one gets the
     * fragment stored under its supported type, cast to BaseOperation and stamped with the
     * operation and device ids. If no handler accepts it, the operation is marked FAILED.
     */
    void executeOperation(OperationRepresentation operationRepresentation) {

        List<OperationHandler<?>> handlers = operationHandlers.stream().filter(handler -> handler.supports(operationRepresentation)).collect(Collectors.toList());

        if (handlers.isEmpty()) {
            setOperationFailedWithReason(operationRepresentation.getId(), "Operation is not supported!");
            return;
        }

        for (OperationHandler<?> handler : handlers) {
            BaseOperation operation = (BaseOperation) operationRepresentation.get(handler.getSupportedOperationType());
            operation.setOperationId(operationRepresentation.getId());
            operation.setDeviceId(operationRepresentation.getDeviceId());

            handler.handle(operation);
        }
    }

    /**
     * Sends an update that carries only the id, the FAILED status and the reason, and logs a parse
     * error in the response without rethrowing it.
     */
    private void setOperationFailedWithReason(GId operationId, String reason) {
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

    /**
     * Builds the handler list from all OperationHandler beans, then creates the queue with the
     * configured capacity and fair ordering for waiting threads.
     */
    @Override
    public void afterPropertiesSet() {
        log.info("Registering operation handlers... ");

        // reinitialize there
        operationHandlers.clear();

        Map<String, OperationHandler> allHandlers = ctx.getBeansOfType(OperationHandler.class);
        allHandlers.forEach((key, value) -> {
            log.info("Adding operation handler: {}", key);
            operationHandlers.add(value);
        });

        log.info("Initializing operation executor with queue size: {}", generalConfiguration.getOperationQueueSize());
        pendingOperations = new ArrayBlockingQueue<>(generalConfiguration.getOperationQueueSize(), true);

    }

    /**
     * The first check uses the operation's equals method, and the second catches a different
     * instance that has the same id.
     */
    private boolean isOperationInTheQueue(OperationRepresentation operationRepresentation) {
        if (pendingOperations.contains(operationRepresentation)) {
            return true;
        }

        return pendingOperations.stream().anyMatch(operation -> operation.getId().equals(operationRepresentation.getId()));
    }

    /**
     * An operation with no creation time is never treated as outdated.
     */
    private boolean isOperationOutdated(OperationRepresentation operation) {
        final DateTime createdAt = operation.getCreationDateTime();
        return !Objects.isNull(createdAt) && createdAt.plusMinutes(1).isBeforeNow();
    }

    /**
     * Returns the live cache itself, so callers see current entries and can change them.
     */
    public ExpiringMap<String, DateTime> getExecutedOperationsCache() {
        return executedOperationsCache;
    }
}
