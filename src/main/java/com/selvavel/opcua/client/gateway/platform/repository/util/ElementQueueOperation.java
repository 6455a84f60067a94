package com.selvavel.opcua.client.gateway.platform.repository.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Interface to define custom methods for element queueing operations
 * T - actual class of element stored in queue
 * C - class of the unit passed to and returned from the queue operations
 */
public interface ElementQueueOperation<T, C> {
    /**
     * Explicit addition of element to queue
     * @param queue the queue to operate on
     * @param element elements needed for operation
     */
    void addToQueue(ConcurrentLinkedQueue<T> queue, C element);

    /**
     * Intercept addition of element based on its source being removed
     * @param queue the queue to operate on
     * @param element elements needed for operation
     */
    void addToQueueWithSourceCheck(ConcurrentLinkedQueue<T> queue, C element);

    /**
     * Check if source is still existing before adding to queue again
     * @param queue the queue to operate on
     * @param element elements needed for operation
     */
    void addToQueueWithSourceAvailability(ConcurrentLinkedQueue<T> queue, C element);

    /**
     * Maximum polling of resource from queue
     * @param queue the queue to operate on
     * @return polled element(s)
     */
    C getFromQueue(ConcurrentLinkedQueue<T> queue);
}
