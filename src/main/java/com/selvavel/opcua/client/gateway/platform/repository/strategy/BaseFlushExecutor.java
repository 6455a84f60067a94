/*
 * Shared error handling for flush executors. When creating an element fails, it logs the failure
 * under the repository's name and returns the element to that repository's queue through
 * ElementQueueOperation. The overload that runs depends on the caught exception's static type, so
 * callers that catch SDKException get the status-code branch.
 */
package com.selvavel.opcua.client.gateway.platform.repository.strategy;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.util.ElementQueueOperation;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.SDKException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class BaseFlushExecutor<T extends AbstractExtensibleRepresentation, Z> {

	/**
	 * This supplies the repository name and queue here, and the executor and createElement in
	 * subclasses.
	 */
	protected BaseQueuedRepository<T, Z> baseQueuedRepository;
	protected ElementQueueOperation<T, Z> elementQueueOperation;
	
	public BaseFlushExecutor(BaseQueuedRepository<T, Z> baseQueuedRepository, ElementQueueOperation<T, Z> elementQueueOperation) {
		this.baseQueuedRepository = baseQueuedRepository;
		this.elementQueueOperation = elementQueueOperation;
	}
	
    protected void handleException(Exception e, Z element) {
        String repoName = baseQueuedRepository.getName();
        log.error("{}: Couldn't create the element! {}", repoName, e.getMessage());
        // The full stack trace goes out only at debug level, while the error line carries just the
        // message.
        log.debug(e.getMessage(), e);
        log.info("{}: Adding element back to queue", repoName);
        // Any failure other than an SDKException is re-queued through addToQueueWithSourceCheck.
        elementQueueOperation.addToQueueWithSourceCheck(baseQueuedRepository.getQueue(), element);
    }

    protected void handleException(SDKException e, Z element) {
        String repoName = baseQueuedRepository.getName();
        log.error("{} : Couldn't create the element! {}", repoName, e.getMessage());
        log.debug(e.getMessage(), e);
        // Status 403 or 422 routes the element to addToQueueWithSourceAvailability. Any other
        // status, such as 500, takes the else branch and addToQueueWithSourceCheck.
        if (e.getHttpStatus() == 403 || e.getHttpStatus() == 422) {
            log.warn("{}: A {} exception catched and might be a sign of a deleted source", repoName, e.getHttpStatus());
            log.warn("{}: Checking source validity", repoName);
            elementQueueOperation.addToQueueWithSourceAvailability(baseQueuedRepository.getQueue(), element);
        } else {
            log.error("{}: SDKException response code: {}", repoName, e.getHttpStatus());
            log.error("{}: Internal error, adding element back to queue", repoName);
            elementQueueOperation.addToQueueWithSourceCheck(baseQueuedRepository.getQueue(), element);
        }
    }
	
}
