/*
 * Schedules one element's creation on the repository's thread pool, with the given processing mode
 * set on the worker thread for the duration of the task.
 */
package com.selvavel.opcua.client.gateway.platform.repository.strategy;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.client.gateway.platform.repository.util.ElementQueueOperation;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.ProcessingMode;
import com.selvavel.sdk.client.SDKException;

public class ProcessingFlushExecutor<T extends AbstractExtensibleRepresentation, Z> extends
    BaseFlushExecutor<T, Z> {

  public ProcessingFlushExecutor(
      BaseQueuedRepository<T, Z> baseQueuedRepository,
      ElementQueueOperation<T, Z> elementQueueOperation) {
    super(baseQueuedRepository, elementQueueOperation);
  }

  public void executeFlush(Z element, ProcessingMode processingMode) {
    baseQueuedRepository.getExecutor()
        .execute(() -> {
          // Set inside the task because pooled threads are reused; this makes the mode visible to
          // anything the creation runs on this thread, such as ProcessingModeHttpInterceptor.
          ProcessingModeContext.PMContext.setPM(processingMode);
          try {
            baseQueuedRepository.createElement(element);
          } catch (SDKException e) {
            handleException(e, element);
          } catch (Exception e) {
            handleException(e, element);
          } finally {
            // Cleared after every task, failed or not, so the next task on the same worker does
            // not run with this mode.
            ProcessingModeContext.PMContext.remove();
          }
        });
  }

}
