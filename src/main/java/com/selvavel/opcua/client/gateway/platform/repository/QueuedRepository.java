/*
 * Contract for repositories that buffer elements, optionally per processing mode, drain them on
 * flush, and report queue and thread counts.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.sdk.client.ProcessingMode;

public interface QueuedRepository<T> {
    int getQueueSize();

    void addToQueue(T element);

    void addToQueue(final T element, final ProcessingMode processingMode);

    void flush();

    String getName();

    int getActiveThreads();

    int getQueuedThreads();
}
