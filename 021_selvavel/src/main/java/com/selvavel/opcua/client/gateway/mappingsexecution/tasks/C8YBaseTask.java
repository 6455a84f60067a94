/*
 * Adds queue support to BaseTask for tasks producing representations of type T. Subclasses name
 * their repository, and addToQueue hands elements to it together with the optional processing
 * mode. Also resolves the event time from the DataValue timestamps.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;

public abstract class C8YBaseTask<T extends AbstractExtensibleRepresentation, Z> extends BaseTask {


    /**
     * Null means no mode; exposed only as an Optional.
     */
    private ProcessingMode processingMode;

    protected Optional<ProcessingMode> getProcessingMode() {
        return Optional.ofNullable(processingMode);
    }

    /**
     * The two-argument queue call is used only when a mode is set; otherwise the repository's
     * one-argument call is used.
     */
    protected void addToQueue(T elementRepresentation) {
        if (getProcessingMode().isPresent()) {
            getRepository().addToQueue(elementRepresentation, processingMode);

        } else {
            getRepository().addToQueue(elementRepresentation);
        }
    }

    /**
     * Return an instance of the repository to queue the values in
     */
    protected abstract BaseQueuedRepository<T, Z> getRepository();

    /**
     * Prefers the source timestamp, then the server timestamp, then the current time, so a value
     * is always returned.
     */
    protected DateTime getDateTimeWithFallBack(BaseDataValueEvent event) {
        if (Objects.nonNull(event.getValue().getSourceTimestamp())) {
            return new DateTime(event.getValue().getSourceTimestamp().getTimeInMillis());
        } else if (Objects.nonNull(event.getValue().getServerTimestamp())) {
            return new DateTime(event.getValue().getServerTimestamp().getTimeInMillis());
        } else {
            return DateTime.now();
        }
    }

    /**
     * Gives the raw stack value of the timestamp, or null when it is absent.
     */
    protected Long getTimeStampOrNull(com.galbevo.ua.stack.builtintypes.DateTime dateTime) {
        return Objects.nonNull(dateTime) ? dateTime.getValue() : null;
    }

    public void setProcessingMode(ProcessingMode processingMode) {
        this.processingMode = processingMode;
    }
}
