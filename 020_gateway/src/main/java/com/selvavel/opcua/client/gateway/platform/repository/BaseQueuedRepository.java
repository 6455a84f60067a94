package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.client.gateway.platform.repository.strategy.FlushExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.util.SingleElementQueueOperation;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * This class is used to create a base repository based on queue. This base
 * repository contains standard persistence : PERSISTENT, TRANSIENT,
 * QUIESCENT, CEP
 *
 * @param <T> type of element which need me persisted
 * @param <Z> type of element return to persist
 */
public abstract class BaseQueuedRepository<T extends AbstractExtensibleRepresentation, Z> implements QueuedRepository<T> {

    private static final Logger log = LoggerFactory.getLogger(BaseQueuedRepository.class);
    /**
     * Default queue. It holds elements added without a mode and elements added with PERSISTENT or
     * an unlisted mode. The other three queues each belong to one processing mode.
     */
    ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<T> queueForTransientPMode = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<T> queueForQuiescentPMode = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<T> queueForCepPMode = new ConcurrentLinkedQueue<>();
    private final SingleElementQueueOperation<T> singleElementQueueOperation = new SingleElementQueueOperation<>(this);


    private static final String DEFAULT_MODE_NAME = "DEFAULT";

    @Autowired
    InventoryPresence inventoryPresence;

    @Autowired
    ProcessingModeContext processingModeContext;

    /**
     * Gets number of elements in a queue.
     *
     * @return {@link Integer queue size}
     */
    @Override
    public int getQueueSize() {
        // The sum over all four queues. ConcurrentLinkedQueue.size() walks the whole queue, so
        // this costs O(n) and is only approximate while other threads add or remove elements.
        return queue.size() + queueForTransientPMode.size() + queueForQuiescentPMode.size() + queueForCepPMode.size();
    }

    @Override
    public void addToQueue(T element) {
        // Elements added without a mode go to the default queue and are logged under the name
        // "DEFAULT".
        addToQueue(queue, DEFAULT_MODE_NAME, element);
    }

    /**
     * Add element to the queue
     *
     * @param element        element to add
     * @param processingMode specified the relevant queue
     */
    @Override
    public void addToQueue(T element, ProcessingMode processingMode) {
        // PERSISTENT and unlisted modes resolve to the default queue, but the log still shows the
        // mode name that was passed in.
        ConcurrentLinkedQueue<T> queue = getQueue(processingMode);
        addToQueue(queue, processingMode.name(), element);
    }

    private void addToQueue(ConcurrentLinkedQueue<T> queue, String modeName, T element) {
        log.trace("{}: Adding element {} to queue with processing mode {}:", getName(), element, modeName);
        singleElementQueueOperation.addToQueueWithSourceCheck(queue, element);
        log.trace("{}: Queue size with processing mode {}: {}",
                getName(), modeName, queue.size());
    }

    /**
     * Order matters: each mode queue is flushed inside its own processing mode context, and the
     * default queue is flushed last with no context. Empty queues are skipped, so no context is
     * entered for nothing. A failure in one queue is logged and does not stop the queues after it.
     */
    @Override
    public void flush() {
        // The default queue is flushed without setting a processing mode context
        if (!queueForTransientPMode.isEmpty()) {
            flush(queueForTransientPMode, ProcessingMode.TRANSIENT);
        }
        if (!queueForQuiescentPMode.isEmpty()) {
            flush(queueForQuiescentPMode, ProcessingMode.QUIESCENT);
        }
        if (!queueForCepPMode.isEmpty()) {
            flush(queueForCepPMode, ProcessingMode.CEP);
        }
        if (!queue.isEmpty()) {
            flush(queue);
        }
    }

    /**
     * Flush every element from queue
     */
    private void flush(final ConcurrentLinkedQueue<T> queue) {
        // Exceptions are caught here so that a failing flush cannot abort the other queues in
        // flush().
        try {
            getFlushStrategy().flush(queue);
        } catch (Exception e) {
            log.error("{}: Cannot flush default queue", getName(), e);
        }
    }

    private void flush(final ConcurrentLinkedQueue<T> queue, final ProcessingMode processingMode) {
        try {
            processingModeContext.executeInPMContext(processingMode,
                    () -> getFlushStrategy().flush(queue)
            );
        } catch (Exception e) {
            log.error("{}: Cannot flush queue for processing mode {}", getName(), processingMode.name(), e);
        }
    }

    /**
     * @return {@link String name} the name of processing mode.
     * Outside of a processing mode context the 'DEFAULT' name will be returned,
     * otherwise name of the context's {@link ProcessingMode}.
     */
    public String getModeName() {
        if (ProcessingModeContext.isInPMContext()) {
            return ProcessingModeContext.PMContext.getPM().get().name();
        }
        return DEFAULT_MODE_NAME;
    }

    public ConcurrentLinkedQueue<T> getQueue() {
        // Inside a processing mode context this returns that mode's queue, and outside one it
        // returns the default queue. It relies on getPM() holding a mode whenever isInPMContext()
        // is true.
        if (ProcessingModeContext.isInPMContext()) {
            return getQueue(ProcessingModeContext.PMContext.getPM().get());
        }
        return queue;
    }

    /**
     * Returns the queue for the appropriate {@link ProcessingMode}.
     *
     * @return the corresponding queue for the {@link ProcessingMode}
     */
    private ConcurrentLinkedQueue<T> getQueue(ProcessingMode processingMode) {
        // A mode with no case of its own falls back to the default queue and logs an error,
        // instead of throwing and losing the element.
        switch (processingMode) {
            case PERSISTENT:
                return queue;
            case TRANSIENT:
                return queueForTransientPMode;
            case QUIESCENT:
                return queueForQuiescentPMode;
            case CEP:
                return queueForCepPMode;
            default:
                log.error("Unexpected processing mode: {}. Returning PERSISTENT queue", processingMode.name());
                return queue;
        }
    }

    public int getItemsWaitingToFlush() {
        // Counts tasks waiting in the executor's work queue, not elements held in this
        // repository's queues. For those, use getQueueSize().
        return this.getExecutor().getThreadPoolExecutor().getQueue().size();
    }

    public abstract void createElement(Z element);

    public abstract GId getElementSource(T element);

    public abstract ThreadPoolTaskExecutor getExecutor();

    public abstract void reportExecutor();

    protected abstract FlushExecutor<T, Z> getFlushStrategy();

    public ConcurrentLinkedQueue<T> getQueueForTransientPMode() {
        return queueForTransientPMode;
    }

    public ConcurrentLinkedQueue<T> getQueueForQuiescentPMode() {
        return queueForQuiescentPMode;
    }

    public ConcurrentLinkedQueue<T> getQueueForCepPMode() {
        return queueForCepPMode;
    }

    public void setInventoryPresence(InventoryPresence inventoryPresence) {
        this.inventoryPresence = inventoryPresence;
    }

    public InventoryPresence getInventoryPresence() {
        return inventoryPresence;
    }

    public void setProcessingModeContext(ProcessingModeContext processingModeContext) {
        this.processingModeContext = processingModeContext;
    }
}
