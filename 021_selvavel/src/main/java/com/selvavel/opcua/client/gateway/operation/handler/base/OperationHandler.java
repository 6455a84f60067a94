/*
 * Base for all operation handlers. It decides whether an incoming device-control operation belongs
 * to this handler, checks expiration, runs the subclass's handleInternal and writes the resulting
 * status back through DeviceControlApi. handle is the single entry point: it may first mark the
 * operation EXECUTING, then marks it SUCCESSFUL or FAILED from the HandleInternalResult, and turns
 * any exception into a FAILED update. Each status change is sent as a new OperationRepresentation
 * holding only the id, status, failure reason and an optional command.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;
import c8y.ua.command.BaseOperation;
import c8y.ua.command.ExpiringOperation;
import c8y.ua.data.DeviceTypeMappedNode;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.operation.OperationStatus;
import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OperationHandler<T extends BaseOperation> {

    private static final Logger log = LoggerFactory.getLogger(OperationHandler.class);
    private static final String EXPIRED_FAILURE_MESSAGE = "Operation expired";
    private static final String EXPIRATION_NOT_SUPPORTED = "Expiration not supported for this operation type";

    protected final DeviceControlApi deviceControlApi;
    protected final Class<T> supportedOperationType;
    /**
     * When false, exceptions from handleInternal still become FAILED updates, but their stack
     * trace is not logged.
     */
    private boolean printErrorTrace = true;

    /**
     * Uses the shared serializer instance rather than one passed to the handler.
     */
    protected static String toJSON(Collection<DeviceTypeMappedNode> foundNodes) {
        return OpcuaSerializer.getInstance().toJson(foundNodes);
    }

    /**
     * Returning a result reports either success or a chosen failure reason; throwing makes handle
     * mark the operation failed with the exception message.
     */
    protected abstract HandleInternalResult handleInternal(T operation)
            throws OperationExecutionException;

    /**
     * Matches when the operation has a fragment named after the supported operation class, in the
     * form ExtensibilityConverter produces.
     */
    public boolean supports(OperationRepresentation operationRepresentation) {
        return operationRepresentation.hasProperty(
                ExtensibilityConverter.classToStringRepresentation(supportedOperationType));
    }

    public void handle(BaseOperation operation) {
        // Subclasses of the supported type are accepted as well, because the check uses
        // isAssignableFrom.
        if (!supportedOperationType.isAssignableFrom(operation.getClass())) {
            // ignore, is not supported
            return;
        }

        // Only types annotated with ExpiringOperation are checked, and an operation without an
        // expiration time is never treated as expired.
        if (isExpiringOperationType(operation)) {
            if (isOperationExpired(operation)) {
                log.info("Operation {} is expired.",
                        operation.getOperationId());
                setOperationAsFailed(operation.getOperationId(),
                        EXPIRED_FAILURE_MESSAGE,
                        null);
                // if operation is expired don't bother to handle it
                return;
            }
        }

        // A non-expiring type that carries an expiration time is rejected outright instead of
        // being run with the time ignored.
        if (!isExpiringOperationType(operation) && Objects.nonNull(operation.getExpirationTime())) {
            log.warn("Expiration time was given for operation {}, but type {} does not support expiration",
                    operation.getOperationId(),
                    operation.getClass().getCanonicalName());
            setOperationAsFailed(operation.getOperationId(), EXPIRATION_NOT_SUPPORTED, null);
            return;
        }

        log.info("Handling operation: {}", operation);
        // Time-consuming operations are reported as EXECUTING before work starts; other operations
        // get only their final status.
        if (operation.isTimeConsumingOperation()) {
            setOperationAsExecuting(operation.getOperationId());
        }

        try {
            HandleInternalResult result = handleInternal((T) operation);
            if (result.isSuccessful()) {
                setOperationAsSuccessful(operation.getOperationId(), result.getCommand());
            } else {
                setOperationAsFailed(operation.getOperationId(), result.getFailureReason(), result.getCommand());
            }
        } catch (Exception ex) {
            if (printErrorTrace) {
                log.error("Error handling operation from event: {}", operation, ex);
            }
            setOperationAsFailed(operation.getOperationId(), "Internal error: " + ex.getMessage(), null);
        }
    }

    private void updateOperation(final GId operationId,
                                 final OperationStatus status,
                                 final String failureReason,
                                 final Command cmd) {
        final OperationRepresentation operationRepresentation = new OperationRepresentation();
        operationRepresentation.setId(operationId);
        operationRepresentation.setStatus(status.name());
        operationRepresentation.setFailureReason(failureReason);
        // Without a command, the update carries only the status and the reason.
        if (cmd != null) {
            operationRepresentation.set(cmd);
        }
        deviceControlApi.update(operationRepresentation);
    }

    private void setOperationAsExecuting(final GId operationId) {
        updateOperation(operationId, OperationStatus.EXECUTING, null, null);
    }

    private void setOperationAsSuccessful(final GId operationId, final Command cmd) {
        updateOperation(operationId, OperationStatus.SUCCESSFUL, null, cmd);
    }

    protected void setOperationAsFailed(final GId operationId, final String reason, final Command cmd) {
        log.warn("Operation: {} has failed with reason: {}", operationId.getValue(), reason);
        updateOperation(operationId, OperationStatus.FAILED, reason, cmd);
    }

    protected boolean isExpiringOperationType(BaseOperation operation) {
        // Expiration support depends on the annotation on the runtime class, not on the declared
        // type.
        return operation.getClass().isAnnotationPresent(ExpiringOperation.class);
    }

    protected boolean isOperationExpired(BaseOperation operation) {
        if (Objects.isNull(operation.getExpirationTime())) {
            log.debug("No expiration time given for operation {} -> not expired", operation.getOperationId());
            return false;
        }

        // The operation counts as expired when its expiration time is already in the past at the
        // moment of the check.
        return operation.getExpirationTime().isBeforeNow();
    }

    @Autowired
    public OperationHandler(DeviceControlApi deviceControlApi, Class<T> supportedOperationType) {
        this.deviceControlApi = deviceControlApi;
        this.supportedOperationType = supportedOperationType;
    }

    public Class<T> getSupportedOperationType() {
        return supportedOperationType;
    }

    public void setPrintErrorTrace(boolean printErrorTrace) {
        this.printErrorTrace = printErrorTrace;
    }
}
