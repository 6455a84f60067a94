/*
 * Buffers HTTP post elements in a concurrent set sorted by HttpPostElementComparator and drains
 * them into the httpPostTaskExecutor pool. Two fixed-delay jobs on the injected scheduler do the
 * work: every 100 ms flush takes due elements from the head and submits a factory-built task for
 * each, and every 10 seconds ensureMaxSize drops elements from the tail while the count exceeds
 * half the configured maximum. onFailed handles failed posts and re-adds an element only when the
 * retry settings and the retry limit allow it. The queueSize counter mirrors the set and changes
 * only when an add, remove or poll actually altered it.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.opcua.client.gateway.jmx.CustomActionMBean;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.client.gateway.mappingsexecution.tasks.MappingExecutionTaskFactory;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class HttpPostQueue implements InitializingBean {

  private static final Logger log = LoggerFactory.getLogger(HttpPostQueue.class);

  private final boolean retryEnabled;
  private final Set<Long> noRetryHttpCodes;
  private final int retryDelay;
  private final int maxRetries;
  private final int queueBufferMaxSize;

  private final ThreadPoolTaskScheduler scheduler;
  private final ThreadPoolTaskExecutor executor;

  private final MappingExecutionTaskFactory factory;

  private final ConcurrentSkipListSet<HttpPostElement> actions;

  private final AtomicLong elementSequence;
  private CustomActionMBean customActionMBean;
  private AtomicLong queueSize;

  @Autowired
  public HttpPostQueue(@Value("${gateway.mappingExecution.http.failureHandling.enabled:false}") boolean retryEnabled,
                              @Value("${gateway.mappingExecution.http.failureHandling.noRetryHttpCodes:}") Set<Long> noRetryHttpCodes,
                              @Value("${gateway.mappingExecution.http.failureHandling.retryDelay:120}") int retryDelay,
                              @Value("${gateway.mappingExecution.http.failureHandling.maxRetries:5}") int maxRetries,
                              @Value("${gateway.mappingExecution.http.maxQueueSize:50000}") int maxQueueSize,
                              ThreadPoolTaskScheduler scheduler,
                              @Qualifier("httpPostTaskExecutor") ThreadPoolTaskExecutor executor,
                              MappingExecutionTaskFactory factory,
                              CustomActionMBean customActionMBean) {
    this.retryEnabled = retryEnabled;
    this.noRetryHttpCodes = noRetryHttpCodes;
    this.retryDelay = retryDelay;
    this.maxRetries = maxRetries;
    // Trimming starts at half the configured maximum, using integer division: the default 50000
    // gives 25000, and a setting of 5 would give 2.
    this.queueBufferMaxSize = maxQueueSize / 2;
    this.scheduler = scheduler;
    this.executor = executor;
    this.factory = factory;
    this.queueSize = new AtomicLong(0L);
    elementSequence = new AtomicLong(0L);
    // Elements the comparator treats as equal count as duplicates, so add then returns false and
    // the counter stays unchanged.
    actions = new ConcurrentSkipListSet<>(new HttpPostElementComparator());
    this.customActionMBean = customActionMBean;
  }

  public void afterPropertiesSet() {
    // With a fixed delay, the next run starts only after the previous one ends, so a flush paused
    // in its 5-second back-off never overlaps another flush run.
    scheduler.scheduleWithFixedDelay(this::ensureMaxSize, Duration.of(10, ChronoUnit.SECONDS).toMillis());
    log.info("Scheduled housekeeping job to ensure queue max size of the queue - every 10 seconds");
    scheduler.scheduleWithFixedDelay(this::flush, Duration.of(100, ChronoUnit.MILLIS).toMillis());
    log.info("Scheduled queue flushing to run every 100 milliseconds");
  }

  public void add(HttpPostElement element) {
    boolean added = actions.add(element);
    if (added) {
      queueSize.incrementAndGet();
    }
  }

  void remove(HttpPostElement element) {
    boolean removed = actions.remove(element);
    if (removed) {
      queueSize.decrementAndGet();
    }
  }

  public void onFailed(HttpPostElement action, long statusCode) {
    log.warn("Http post to endpoint: {} failed with status code: {}", action.getEndpoint(), statusCode);
    log.debug("Http post element: {}", action);
    // The element's own flag wins when it is present, and null falls back to the global setting.
    // For example, element false with global true gives no retry, and element null with global
    // true gives a retry.
    boolean retryEnabled = Objects.nonNull(action.getRetryEnabled()) && action.getRetryEnabled()
                           || Objects.isNull(action.getRetryEnabled()) && this.retryEnabled;
    if (!retryEnabled) {
      log.warn("Retry disabled, no retry as per configuration, discarding element: {}", action);
      return;
    }
    // A non-null per-element set replaces the global codes entirely rather than adding to them.
    Set<Long> noRetryHttpCodes = this.noRetryHttpCodes;
    if (Objects.nonNull(action.getNoRetryHttpCodes())) {
      noRetryHttpCodes = action.getNoRetryHttpCodes();
    }
    if (noRetryHttpCodes.contains(statusCode)) {
      log.warn("Status code: {}, no retry as per configuration, discarding element: {}", statusCode, action);
      return;
    }
    // If flush already polled this element, remove finds nothing and the counter is left
    // unchanged. The element goes back in only after markAsRetried accepts another attempt within
    // maxRetries.
    remove(action);
    if (!action.markAsRetried(maxRetries)) {
      log.warn("Max retries reached, discarding element: {}", action);
    } else {
      log.info("Adding http post element back to the queue");
      add(action);
    }
  }

  public long nextElementId() {
    // Ids run from 1 up to Long.MAX_VALUE. On reaching it, the sequence resets to 0, so the next
    // id returned is 1 again.
    if (elementSequence.get() == Long.MAX_VALUE) {
      elementSequence.set(0L);
    }
    return elementSequence.incrementAndGet();
  }

  public long getQueueSize() {
    return queueSize.get();
  }

  void ensureMaxSize() {
    long size = queueSize.get();
    log.info("Queue buffer size: {}/{}", size, queueBufferMaxSize);
    if (size > queueBufferMaxSize) {
      log.info("Queue buffer is full, removing elements from the queue");
    }
    int removed = 0;
    while (size > queueBufferMaxSize) {
      HttpPostElement element = doPollLast();
      // The counter is read again after each removal so that concurrent adds and polls are taken
      // into account. A null poll means the set is empty, which ends the loop.
      if (Objects.nonNull(element)) {
        log.warn("Discarded element: {}", element);
        size = this.queueSize.get();
        removed += 1;
      } else {
        size = this.queueSize.get();
        break;
      }
    }
    if (removed > 0) {
      log.info("Removed {} elements from the queue", removed);
    }
    // The MBean receives the size after trimming on every run, including runs that removed
    // nothing.
    customActionMBean.setRetryQueueSize(size);
  }

  void flush() {
    // Polling stops when the set is empty or its head element is not yet due, and elements behind
    // that head wait for a later run.
    for (HttpPostElement element = pollFirst(); Objects.nonNull(element); element = pollFirst()) {
      try {
        executor.submit(factory.createHttpPostTask(element));
      } catch (TaskRejectedException exception) {
        log.warn("Http post task rejected, message: {}. Most probably the thread queue is full, adding back to http post element queue",
            exception.getMessage());
        // A rejected element goes back into the set, and this run pauses 5 seconds on the
        // scheduler thread before polling again.
        add(element);
        try {
          Thread.sleep(Duration.ofSeconds(5).toMillis());
        } catch (InterruptedException e) {
          log.error("Queue flushing interrupted");
          // The interrupt flag is restored and the run ends. The element was already re-added, so
          // it is not lost.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  private HttpPostElement pollFirst() {
    // The emptiness check guards first(), which throws NoSuchElementException on an empty set. The
    // head is only peeked here and is removed only when shouldTryNow reports it due for the retry
    // delay.
    if (actions.isEmpty()) {
      return null;
    }
    HttpPostElement action = actions.first();
    if (Objects.nonNull(action) && !action.shouldTryNow(retryDelay)) {
      return null;
    }
    return doPollFirst();
  }

  private HttpPostElement doPollFirst() {
    HttpPostElement element = actions.pollFirst();
    if (Objects.nonNull(element)) {
      queueSize.decrementAndGet();
    }
    return element;
  }

  /**
   * Like doPollFirst, this decrements the counter only when an element was actually removed.
   */
  private HttpPostElement doPollLast() {
    HttpPostElement element = actions.pollLast();
    if (Objects.nonNull(element)) {
      queueSize.decrementAndGet();
    }
    return element;
  }

  public int getQueueBufferMaxSize() {
    return queueBufferMaxSize;
  }
}
