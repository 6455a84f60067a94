/*
 * Base for operation handlers: it decides whether an incoming operation is handled, checks expiry,
 * delegates the work to handleInternal and reports the outcome through the device control API.
 * handle first filters by supported type. It then rejects expired operations, and also operations
 * that carry an expiration time but whose class lacks the ExpiringOperation annotation.
 * Time-consuming operations are marked executing before the work starts. The HandleInternalResult
 * decides between a successful and a failed update, and an exception from the work becomes a
 * failed update with an internal-error reason. Each status change goes through updateOperation,
 * which sends a representation holding only the id, status, failure reason and optional command.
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
	 * Controls only whether the stack trace is logged; the failed status update is sent either
	 * way.
	 */
	private boolean printErrorTrace = true;

	protected static String toJSON(Collection<DeviceTypeMappedNode> foundNodes) {
		return OpcuaSerializer.getInstance().toJson(foundNodes);
	}

	protected abstract HandleInternalResult handleInternal(T operation) throws OperationExecutionException;

	public boolean supports(OperationRepresentation operationRepresentation) {
		// Matches when the representation has the property named by the converter's string form of
		// the supported class.
		return operationRepresentation
				.hasProperty(ExtensibilityConverter.classToStringRepresentation(supportedOperationType));
	}

	public void handle(BaseOperation operation) {
		
		// Operations of other types return here without any status update.
		if(!supportedOperationType.isAssignableFrom(operation.getClass())) {
			return;
		}
		
		if(isExpiringOperationType(operation) && isOperationExpired(operation)) {
			log.info("Operation {} is expired.", operation.getOperationId());
			setOperationAsFailed(operation.getOperationId(), EXPIRED_FAILURE_MESSAGE, null);
			return;
		}
		
		// An operation that is not of an expiring type but carries an expiration time is rejected
		// rather than run with the time ignored.
		if(!isExpiringOperationType(operation) && Objects.nonNull(operation.getExpirationTime())) {
			log.warn("Expiration time was given for operation {}, but type {} does not support expiration", operation.getOperationId(), operation.getClass().getCanonicalName());
			setOperationAsFailed(operation.getOperationId(), EXPIRATION_NOT_SUPPORTED, null);
			return;
		}
		
		log.info("Handling operation: {}", operation);
		if (operation.isTimeConsumingOperation()) {
			// This update happens outside the try block, so a failure to mark the operation
			// executing propagates out of handle.
			setOperationAsExecuting(operation.getOperationId());
		}
		try {
			// The isAssignableFrom check at the top ensures that the runtime class fits this
			// unchecked cast.
			HandleInternalResult result = handleInternal((T)operation);
			if (result.isSuccessful()) {
				setOperationAsSuccessful(operation.getOperationId(), result.getCommand());
			} else {
				setOperationAsFailed(operation.getOperationId(), result.getFailureReason(), result.getCommand());
			}
		} catch (Exception ex) {
			// The catch also receives a RuntimeException rethrown by the success update, in which
			// case a failed update is attempted afterwards.
			if(printErrorTrace) {
				log.error("Error handling operation from event: {}", operation, ex);
			}
			setOperationAsFailed(operation.getOperationId(), "Internal error: " + ex.getMessage(), null);
		}
	}

	private void updateOperation(GId operationId, OperationStatus status, String failureReason, Command cmd) {
		try {
			log.debug("Updating operation status: " + operationId + ": " + status);
			OperationRepresentation operationRepresentation = new OperationRepresentation();
			operationRepresentation.setId(operationId);
			operationRepresentation.setStatus(status.name());
			operationRepresentation.setFailureReason(failureReason);
			// The command is attached only when one is given, so failure updates without a command
			// send just the status and the reason.
			if (cmd != null) {
				operationRepresentation.set(cmd);
			}
			OperationRepresentation update = deviceControlApi.update(operationRepresentation);
			log.debug("Updated: " + update);
		} catch (RuntimeException e) {
			log.error("Error updating operation!", e);
			// Errors are logged and then rethrown, so callers still see that the update failed.
			throw e;
		}
	}

	private void setOperationAsExecuting(GId operationId) {
		updateOperation(operationId, OperationStatus.EXECUTING, null, null);
	}

	private void setOperationAsSuccessful(GId operationId, Command cmd) {
		updateOperation(operationId, OperationStatus.SUCCESSFUL, null, cmd);
	}

	protected void setOperationAsFailed(GId operationId, String reason, Command cmd) {
		log.warn("Operation: {} has failed with reason: {}", operationId.getValue(), reason);
		updateOperation(operationId, OperationStatus.FAILED, reason, cmd);
	}
	
	protected boolean isExpiringOperationType(BaseOperation operation) {
		return operation.getClass().isAnnotationPresent(ExpiringOperation.class);
	}
	
	protected boolean isOperationExpired(BaseOperation operation) {
		if(Objects.isNull(operation.getExpirationTime())) {
			log.debug("No expiration time given for operation {} -> not expired",operation.getOperationId());
			return false;
		} else {
			// The operation counts as expired when its expiration time lies strictly before the
			// current time.
			return operation.getExpirationTime().isBeforeNow();
		}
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
