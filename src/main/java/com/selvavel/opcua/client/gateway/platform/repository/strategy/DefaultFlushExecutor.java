/*
 * Flushes one element asynchronously by running the repository's createElement on the repository's
 * executor. Failures go to the inherited handlers, which put the element back on the queue.
 */
package com.selvavel.opcua.client.gateway.platform.repository.strategy;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.util.ElementQueueOperation;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.SDKException;

public class DefaultFlushExecutor<T extends AbstractExtensibleRepresentation, Z> extends BaseFlushExecutor<T, Z> {

	public DefaultFlushExecutor(BaseQueuedRepository<T, Z> baseQueuedRepository,
			ElementQueueOperation<T, Z> elementQueueOperation) {
		super(baseQueuedRepository, elementQueueOperation);
	}

    /**
     * Returns as soon as the task is handed over. Success or failure shows up only inside the
     * task.
     */
    public void executeFlush(Z element) {
        baseQueuedRepository.getExecutor().execute(() -> {
        	try {
        		baseQueuedRepository.createElement(element);
            } catch (SDKException e) {
                handleException(e, element);
            } catch (Exception e) {
                handleException(e, element);
            }
        });
    }
	
}
