/*
 * Drains a queue of pending elements and hands each one to the repository's thread pool. It
 * chooses between a mode-aware and a default executor by whether the flushing thread currently has
 * a processing mode set. The mode is read on the calling thread and passed on explicitly, since
 * pooled worker threads cannot be relied on to carry it. After scheduling it logs how many tasks
 * are still waiting in the pool.
 */
package com.selvavel.opcua.client.gateway.platform.repository.strategy;

import com.selvavel.opcua.client.gateway.platform.repository.BaseQueuedRepository;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.client.gateway.platform.repository.util.ElementQueueOperation;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class FlushExecutor<T extends AbstractExtensibleRepresentation, Z> {

  private static final Logger log = LoggerFactory
      .getLogger(com.selvavel.opcua.client.gateway.platform.repository.strategy.FlushExecutor.class);

  protected ElementQueueOperation<T, Z> elementQueueOperation;

  protected BaseQueuedRepository<T, Z> baseQueuedRepository;
  /**
   * Both executors are built once here and share the same repository and queue operation.
   */
  private final ProcessingFlushExecutor<T, Z> processingFlushExecutor;
  private final DefaultFlushExecutor<T, Z> defaultFlushExecutor;

  public FlushExecutor(ElementQueueOperation<T, Z> elementQueueOperation,
      BaseQueuedRepository<T, Z> baseQueuedRepository) {
    this.elementQueueOperation = elementQueueOperation;
    this.baseQueuedRepository = baseQueuedRepository;
    this.processingFlushExecutor = new ProcessingFlushExecutor<>(baseQueuedRepository,
        elementQueueOperation);
    this.defaultFlushExecutor = new DefaultFlushExecutor<>(baseQueuedRepository,
        elementQueueOperation);
  }

  /**
   * Elements added while draining are picked up by the same loop, which relies on getFromQueue
   * taking elements off the queue to end.
   */
  public void flush(ConcurrentLinkedQueue<T> queue) {
    baseQueuedRepository.reportExecutor();
    String pmName = baseQueuedRepository.getModeName();
    if (!queue.isEmpty()) {
      log.debug("{}: Scheduling elements with processing mode: {}, queue size: {}",
          baseQueuedRepository.getName(), pmName, queue.size());
      while (!queue.isEmpty()) {
        Z element = elementQueueOperation.getFromQueue(queue);
        // Checked per element on the flushing thread, so the choice follows the mode of whoever
        // called flush.
        if (ProcessingModeContext.isInPMContext()) {
          processingFlushExecutor.executeFlush(element,
              ProcessingModeContext.PMContext.getPM().get());
        } else {
          defaultFlushExecutor.executeFlush(element);
        }
      }
      log.debug("{}: Scheduling elements with processing mode {} done. Current executor stats: ",
          baseQueuedRepository.getName(), pmName);
      dumpCurrentExecutorState();
    }
    // Counts tasks accepted by the pool but not yet started, from this or earlier flushes, that
    // are still waiting for a worker.
    int elementsLeft = baseQueuedRepository.getExecutor().getThreadPoolExecutor().getQueue().size();
    if (elementsLeft > 0) {
      log.info("{}: Elements left to flush with processing mode {}: {}",
          baseQueuedRepository.getName(), pmName, elementsLeft);
    }
  }

  /**
   * All three figures are read only when debug logging is on.
   */
  private void dumpCurrentExecutorState() {
    if (log.isDebugEnabled()) {
      String repositoryName = baseQueuedRepository.getName();
      ThreadPoolTaskExecutor executor = baseQueuedRepository.getExecutor();
      log.debug("{} executor pool size: {}", repositoryName, executor.getPoolSize());
      log.debug("{} executor active count: {}", repositoryName, executor.getActiveCount());
      log.debug("{} executor queue size: {}", repositoryName, executor.getThreadPoolExecutor()
          .getQueue()
          .size());
    }
  }

}
