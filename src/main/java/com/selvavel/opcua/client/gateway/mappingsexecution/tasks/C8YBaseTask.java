package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.Optional;

/**
 *
 * @param <T> object type which will be stored in Selvavel
 * @param <Z> object type returned by SDK. It might be same as T or completely different.
 */
public abstract class C8YBaseTask<T extends AbstractExtensibleRepresentation, Z> extends BaseTask {

    /**
     * Null means no explicit mode, and elements are then queued through the overload without a
     * mode.
     */
    private ProcessingMode processingMode;

    protected Optional<ProcessingMode> getProcessingMode() {
       return Optional.ofNullable(processingMode);
    }

    /**
     * Elements are only queued here; sending happens in the repository.
     */
    protected void addToQueue(T elementRepresentation) {
        if (getProcessingMode().isPresent()) {
            getRepository().addToQueue(elementRepresentation, processingMode);
        } else {
            getRepository().addToQueue(elementRepresentation);
        }
    }

    protected abstract BaseQueuedRepository<T, Z> getRepository();

    public void setProcessingMode(ProcessingMode processingMode) {
        this.processingMode = processingMode;
    }
}
