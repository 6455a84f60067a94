package com.selvavel.opcua.client.gateway.platform.repository.util;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation on element queue defined for T elements in queue and T semantics
 *
 * @param <T> type of objects that should finally reside in queue
 */
public class SingleElementQueueOperation<T extends AbstractExtensibleRepresentation> implements ElementQueueOperation<T, T> {

    private static final Logger log = LoggerFactory.getLogger(SingleElementQueueOperation.class);

    BaseQueuedRepository<T, ?> baseQueuedRepository;

    public SingleElementQueueOperation(BaseQueuedRepository<T, ?> baseQueuedRepository) {
        this.baseQueuedRepository = baseQueuedRepository;
    }

    /**
     * Adds a single element to queue
     * @param queue iternal queue of repository
     * @param element element to add
     */
    @Override
    public void addToQueue(ConcurrentLinkedQueue<T> queue, T element) {
        queue.add(element);
    }


    /**
     * Add element to actual queue of queue elements, but make a check
     * that its source is not known to be missing
     *
     * @param queue the queue to operate on
     * @param element elements to add
     */
    @Override
    public void addToQueueWithSourceCheck(ConcurrentLinkedQueue<T> queue, T element) {
        // True means the source is known to be missing, so true drops the element with a warning.
        boolean isExists = baseQueuedRepository.getInventoryPresence().isKnownMissingSource(
                baseQueuedRepository.getElementSource(element));
        if (isExists) {
            log.warn("Element {} is not added to the queue because its source is removed", element);
        } else {
            addToQueue(queue, element);
        }
    }

    /**
     * Attempt to make a source query by ManagedObject from element (possibly heavy!) and then if the source is not
     * available do not reattempt to store it in queue
     *
     * @param queue the queue to operate on
     * @param element elements needed for operation
     */
    @Override
    public void addToQueueWithSourceAvailability(ConcurrentLinkedQueue<T> queue, T element) {
        // Only elements whose source is available go on to the known-missing check, so an element
        // can still be dropped after passing this one.
        boolean accessible = baseQueuedRepository.getInventoryPresence().checkSourceAvailability(
                baseQueuedRepository.getElementSource(element));
        if (accessible) {
            // The source is looked up again here just for logging.
            log.info(baseQueuedRepository.getName() + ": Element source {} seems valid, re-adding to queue", baseQueuedRepository.getElementSource(element).getValue());
            addToQueueWithSourceCheck(queue, element);
        } else {
            log.info(baseQueuedRepository.getName() + ": Element source {} is invalid, disregarding element", baseQueuedRepository.getElementSource(element).getValue());
        }
    }

    /**
     * Polls a single element from the queue
     *
     * @param queue queue to operation on
     * @return single queued elements
     */
    @Override
    public T getFromQueue(ConcurrentLinkedQueue<T> queue) {
        // Returns null when the queue is empty; callers must treat null as nothing to process.
        return queue.poll();
    }
}
