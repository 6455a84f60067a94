package com.selvavel.opcua.client.gateway.platform.repository.util;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations on elements queue defined for T elements in queue and list semantics for bulk operations
 *
 * @param <T> type of objects that should finally reside in queue
 */
public class BulkElementsQueueOperation<T extends AbstractExtensibleRepresentation> implements ElementQueueOperation<T, List<T>> {


    private static final Logger log = LoggerFactory.getLogger(BulkElementsQueueOperation.class);


    /**
     * Upper bound on how many elements one getFromQueue call drains from the queue.
     */
    public static final int MAX_BULK_SIZE = 1000;

    private BaseQueuedRepository<T, List<T>> baseQueuedRepository;

    public BulkElementsQueueOperation(BaseQueuedRepository<T, List<T>> baseQueuedRepository) {
        this.baseQueuedRepository = baseQueuedRepository;
    }

    /**
     * Add list of elements to queued entities
     *
     * @param queue    the queue to operate on
     * @param elements elements to add
     */
    @Override
    public void addToQueue(ConcurrentLinkedQueue<T> queue, List<T> elements) {
        // Elements are appended in list order, and an empty list leaves the queue unchanged.
        queue.addAll(elements);
    }


    /**
     * Add list of elements to queued entities; no source check is made for bulk elements
     *
     * @param queue   the queue to operate on
     * @param element elements to add
     */
    @Override
    public void addToQueueWithSourceCheck(ConcurrentLinkedQueue<T> queue, List<T> element) {
        // Bulk elements skip the known-missing-source check and go straight into the queue.
        addToQueue(queue, element);
    }

    /**
     * Attempt to make a source query by ManagedObject from element (possibly heavy!) and then if the source is not
     * available do not reattempt to store it in queue
     *
     * @param queue   the queue to operate on
     * @param element elements needed for operation
     */
    @Override
    public void addToQueueWithSourceAvailability(ConcurrentLinkedQueue<T> queue, List<T> element) {
        List<T> validElements = getOnlyWithValidSources(element);
        // Filtering runs before enqueueing, so purged elements never reach the queue; the filtered
        // list may be empty.
        addToQueueWithSourceCheck(queue, validElements);
    }

    /**
     * Polls a collection of elements from the queue
     *
     * @param queue queue to operation on
     * @return list of elements to process in a bulk
     */
    @Override
    public List<T> getFromQueue(ConcurrentLinkedQueue<T> queue) {
        List<T> elementsToCreate = new ArrayList<>();
        //bulk limit is 1000
        int moreElementsToAdd = MAX_BULK_SIZE;
        // Stops after MAX_BULK_SIZE elements or when the queue runs dry; with 2500 queued, three
        // calls return 1000, 1000 and 500, and an empty queue gives an empty list, never null.
        while (moreElementsToAdd > 0) {
            T element = queue.poll();
            if (Objects.nonNull(element)) {
                elementsToCreate.add(element);
            } else {
                break;
            }
            moreElementsToAdd--;
        }
        return elementsToCreate;
    }

    /**
     * One availability lookup per element, so cost grows with list size; the kept elements stay in
     * input order.
     */
    private List<T> getOnlyWithValidSources(List<T> elements) {
        List<T> validElements = new LinkedList<>();
        int purged = 0;
        for(T e : elements){
                GId source = baseQueuedRepository.getElementSource(e);
                boolean accessible = baseQueuedRepository.getInventoryPresence().checkSourceAvailability(source);
                if (accessible) {
                    validElements.add(e);
                } else {
                    purged++;
                }
        }
        // Logged on every call, even when nothing was purged.
        log.info("Purged out {} elements due to invalid sources", purged);
        return validElements;
    }

}
