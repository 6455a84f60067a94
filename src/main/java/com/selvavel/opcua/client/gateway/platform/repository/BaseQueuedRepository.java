/*
 * Buffers elements in four lock-free queues and drains them on a fixed-delay schedule through a
 * flush strategy that the subclass supplies. Elements added with no mode, with PERSISTENT or with
 * an unlisted mode go to the default queue, while TRANSIENT, QUIESCENT and CEP each have their own
 * queue. Insertion is delegated to a SingleElementQueueOperation that holds a reference to this
 * repository. The mode queues are flushed inside processingModeContext with their mode, and the
 * default queue is flushed with no context. Subclasses provide the element source, the executor
 * and the flush strategy.
 */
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
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class BaseQueuedRepository<T extends AbstractExtensibleRepresentation, Z> implements QueuedRepository<T> {
    private static final Logger log = LoggerFactory.getLogger(BaseQueuedRepository.class);
    /**
     * Default queue; it also serves getQueue whenever no processing-mode context is active.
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

    @Override
    public int getQueueSize() {
        // Sums all four queues; ConcurrentLinkedQueue.size walks each queue and is only
        // approximate while other threads add or drain.
        return queue.size() + queueForTransientPMode.size() + queueForQuiescentPMode.size() + queueForCepPMode.size();
    }

    @Override
    public void addToQueue(final T element) {
        addToQueue(queue, DEFAULT_MODE_NAME, element);
    }

    @Override
    public void addToQueue(final T element, final ProcessingMode processingMode) {
        // A null processingMode throws NullPointerException from the switch in getQueue.
        final ConcurrentLinkedQueue<T> queue = getQueue(processingMode);
        addToQueue(queue, processingMode.name(), element);
    }

    private void addToQueue(final ConcurrentLinkedQueue<T> queue, final String modeName, final T element) {

        log.trace("{}: Adding element {} to queue with processing mode {}:", getName(), element, modeName);
        singleElementQueueOperation.addToQueueWithSourceCheck(queue, element);
        log.trace("{}: Queue size with processing mode {}: {}", getName(), modeName, queue.size());
    }

    /**
     * Fixed delay means the next run starts only after this one returns. Queues are drained in the
     * order transient, quiescent, CEP, then default.
     */
    @Scheduled(fixedDelayString = "${gateway.repositories.flushInterval}")
    @Override
    public void flush() {

        // Empty queues are skipped, so no strategy call or mode context is set up for them.
        if (!queueForTransientPMode.isEmpty())
            flush(queueForTransientPMode, ProcessingMode.TRANSIENT);

        if (!queueForQuiescentPMode.isEmpty())
            flush(queueForQuiescentPMode, ProcessingMode.QUIESCENT);

        if (!queueForCepPMode.isEmpty())
            flush(queueForCepPMode, ProcessingMode.CEP);

        if (!queue.isEmpty())
            flush(queue);
    }

    private void flush(final ConcurrentLinkedQueue<T> queue) {
        // Each flush catches its own exception, so a failing queue does not stop the remaining
        // queues or throw out of the scheduled task.
        try {
            getFlushStrategy().flush(queue);
        } catch (Exception e) {
            log.error("{}: Cannot flush default queue", getName(), e);
        }
    }

    private void flush(final ConcurrentLinkedQueue<T> queue, final ProcessingMode processingMode) {
        try {
            // The strategy runs inside the context for this mode, so code it calls that reads the
            // current context sees this mode.
            processingModeContext.executeInPMContext(processingMode, () -> getFlushStrategy().flush(queue));
        } catch (Exception e) {
            log.error("{}: Cannot flush queue for processing mode {}", getName(), processingMode.name(), e);
        }
    }

    public String getModeName() {
        // Reflects the calling thread's active processing-mode context; with no active context it
        // reports DEFAULT.
        if (ProcessingModeContext.isInPMContext()) {
            return ProcessingModeContext.PMContext.getPM().get().name();
        }
        return DEFAULT_MODE_NAME;
    }

    public ConcurrentLinkedQueue<T> getQueue() {
        if (ProcessingModeContext.isInPMContext()) {
            return getQueue(ProcessingModeContext.PMContext.getPM().get());
        }
        return queue;
    }

    private ConcurrentLinkedQueue<T> getQueue(final ProcessingMode processingMode) {
        // PERSISTENT shares the default queue; any other unlisted mode is logged and also lands
        // there.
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

    /**
     * Counts tasks waiting in the executor's work queue, not buffered elements; compare
     * getQueueSize.
     */
    public int getItemsWaitingToFlush() {
        return getExecutor().getThreadPoolExecutor().getQueue().size();
    }

    public abstract void createElement(Z element);

    public abstract GId getElementSource(T element);

    public abstract ThreadPoolTaskExecutor getExecutor();

    public abstract void reportExecutor();

    /**
     * Supplies the strategy that every flush call above hands its queue to.
     */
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
