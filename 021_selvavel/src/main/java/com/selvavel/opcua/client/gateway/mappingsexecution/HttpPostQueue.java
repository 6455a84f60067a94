/*
 * Buffers outgoing HTTP POST elements in a sorted concurrent set and hands them to a thread-pool
 * executor, and puts failed ones back in for a later retry. A scheduled job, `flush`, runs every
 * 100 ms and submits each head element whose retry delay has passed, and `onFailed` decides
 * whether a failed element goes back into the set. A second job runs every 10 s and trims the set
 * from its tail to half the configured maximum queue size. The set and the `queueSize` counter are
 * shared by these threads, so every insert and removal goes through `add`, `remove` or the
 * `doPoll` helpers to keep the counter in step.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.opcua.client.gateway.jmx.CustomActionMBean;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.client.gateway.mappingsexecution.tasks.MappingExecutionTaskFactory;

import java.time.Duration;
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

import static java.time.Duration.ofSeconds;
import static java.time.temporal.ChronoUnit.MILLIS;
import static java.time.temporal.ChronoUnit.SECONDS;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Simple http post queue used internally for retrying purposes.
 * Thread safe, acts as a proxy between executor and executor queue.
 */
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
    /**
     * Order is defined by `HttpPostElementComparator`, and elements it treats as equal are stored
     * only once.
     */
    private final ConcurrentSkipListSet<HttpPostElement> actions;
    private final AtomicLong elementSequence;
    private CustomActionMBean customActionMBean;
    /**
     * Kept apart from `actions.size()`, because that call on a `ConcurrentSkipListSet` walks the
     * whole set; it changes only when an element is really added or removed.
     */
    private AtomicLong queueSize;

    @Autowired
    public HttpPostQueue(@Value("${gateway.mappingExecution.http.failureHandling.enabled:false}") boolean retryEnabled,
                         @Value("${gateway.mappingExecution.http.failureHandling.noRetryHttpCodes:}") Set<Long> noRetryHttpCodes,
                         @Value("${gateway.mappingExecution.http.failureHandling.retryDelay:120}") int retryDelay,
                         @Value("${gateway.mappingExecution.http.failureHandling.maxRetries:5}") int maxRetries,
                         @Value("${gateway.mappingExecution.http.maxQueueSize:50000}") int maxQueueSize,
                         ThreadPoolTaskScheduler scheduler,
                         @Qualifier("httpPostTaskExecutor") ThreadPoolTaskExecutor executor,
                         MappingExecutionTaskFactory factory, CustomActionMBean customActionMBean) {
        this.retryEnabled = retryEnabled;
        this.noRetryHttpCodes = noRetryHttpCodes;
        this.retryDelay = retryDelay;
        this.maxRetries = maxRetries;
        // Only half of the setting is used for this buffer; with the default of 50000, trimming
        // starts above 25000 elements.
        this.queueBufferMaxSize = maxQueueSize / 2;
        this.scheduler = scheduler;
        this.executor = executor;
        this.factory = factory;
        this.queueSize = new AtomicLong(0L);
        this.elementSequence = new AtomicLong(0L);
        this.actions = new ConcurrentSkipListSet<>(new HttpPostElementComparator());
        this.customActionMBean = customActionMBean;
    }

    /**
     * Start queue housekeeping job.
     * Start http post elements flushing job moving buffered ones to executor.
     */
    public void afterPropertiesSet() {
        // This overload of `scheduleWithFixedDelay` takes milliseconds, so the delay is 10000 here
        // and 100 for the flush job below.
        scheduler.scheduleWithFixedDelay(this::ensureMaxSize, Duration.of(10, SECONDS).toMillis());
        log.info("Scheduled housekeeping job to ensure queue max size of the queue - every 10 seconds");
        scheduler.scheduleWithFixedDelay(this::flush, Duration.of(100, MILLIS).toMillis());
        log.info("Scheduled queue flushing to run every 100 milliseconds");
    }

    /**
     * Add actions element to the queue.
     *
     * @param element {@link HttpPostElement}
     */
    public void add(HttpPostElement element) {
        // A duplicate by comparator makes `add` return false and leaves the counter unchanged.
        boolean added = actions.add(element);
        if (added) {
            queueSize.incrementAndGet();
        }
    }

    /**
     * Remove actions element from the queue.
     *
     * @param element {@link HttpPostElement}
     */
    void remove(HttpPostElement element) {
        boolean removed = actions.remove(element);
        if (removed) {
            queueSize.decrementAndGet();
        }
    }

    /**
     * Process action failing, possibly with retries.
     *
     * @param action     http post element
     * @param statusCode status code
     */
    public void onFailed(HttpPostElement action, long statusCode) {
        log.warn("Http post to endpoint: {} failed with status code: {}", action.getEndpoint(), statusCode);
        // The element's own flag wins when it is set; a null flag falls back to the global
        // setting. For example, element null with global true means retry, and element false with
        // global true means discard.
        boolean retryEnabled = (nonNull(action.getRetryEnabled()) && action.getRetryEnabled()) || (isNull(action.getRetryEnabled()) && this.retryEnabled);
        if (!retryEnabled) {
            log.warn("Retry disabled, no retry as per configuration, discarding element: {}", action);
            return;
        }
        // A non-null set on the element replaces the global set completely rather than merging
        // with it.
        Set<Long> noRetryHttpCodes = this.noRetryHttpCodes;
        if (nonNull(action.getNoRetryHttpCodes())) {
            noRetryHttpCodes = action.getNoRetryHttpCodes();
        }
        if (noRetryHttpCodes.contains(statusCode)) {
            log.warn("Status code: {}, no retry as per configuration, discarding element: {}", statusCode, action);
            return;
        }
        // The element is taken out before `markAsRetried` changes its state and is then
        // reinserted. If `flush` has already polled it, `remove` finds nothing and the counter
        // stays correct.
        remove(action);
        // With `maxRetries` 5, `retries` becomes 1 to 4 on the first four failures and the element
        // is re-added each time; the fifth failure gives 5, which is not less than 5, so it is
        // discarded.
        if (action.markAsRetried(maxRetries)) {
            log.info("Adding http post element back to the queue");
            add(action);
        } else {
            log.warn("Max retries reached, discarding element: {}", action);
        }
    }

    public long nextElementId() {
        // The sequence wraps before it can overflow: after reaching `Long.MAX_VALUE` it restarts,
        // and the next id returned is 1.
        if (elementSequence.get() == Long.MAX_VALUE) {
            elementSequence.set(0L);
        }
        return elementSequence.incrementAndGet();
    }

    /**
     * Ensure queue does not exceed capacity defined as a half for maximum http post queue size setting.
     * If there is too much elements in a queue remove them from the queue end.
     */
    void ensureMaxSize() {
        long size = queueSize.get();
        log.info("Queue buffer size: {}/{}", size, queueBufferMaxSize);
        if (size > queueBufferMaxSize) {
            log.info("Queue buffer is full, removing elements from the queue");
        }
        int removed = 0;
        // Each pass removes one element from the set's end and rereads the shared counter, because
        // `add` may run at the same time. Example: size 25003 with a limit of 25000 removes 3
        // elements.
        while (size > queueBufferMaxSize) {
            HttpPostElement element = doPollLast();
            if (nonNull(element)) {
                log.warn("Discarded element: {}", element);
                size = queueSize.get();
                removed++;
            } else {
                size = queueSize.get();
                break;
            }
        }
        if (removed > 0) {
            log.info("Removed {} elements from the queue", removed);
        }
        // The size is published through JMX on every run, whether or not anything was trimmed.
        customActionMBean.setRetryQueueSize(size);
    }

    /**
     * Submit every element that is due to the executor.
     */
    void flush() {
        HttpPostElement element = pollFirst();
        // The loop drains elements until `pollFirst` returns null, either because the set is empty
        // or because the head element is not yet due; due elements behind a not-due head wait for
        // a later run.
        while (nonNull(element)) {
            try {
                executor.submit(factory.createHttpPostTask(element));
            } catch (TaskRejectedException exception) {
                log.warn("Http post task rejected, message: {}. Most probably the thread queue is full, adding back to http post element queue", exception.getMessage());
                // A rejected element goes back into the set, and the 5-second pause gives the
                // executor queue time to drain before the next `pollFirst`.
                add(element);
                try {
                    Thread.sleep(ofSeconds(5).toMillis());
                } catch (InterruptedException e) {
                    log.error("Queue flushing interrupted");
                    // The interrupt flag is restored so the scheduler thread can see it.
                    Thread.currentThread().interrupt();
                }
            }
            element = pollFirst();
        }
    }

    private HttpPostElement pollFirst() {
        // This guard is needed because `first()` throws `NoSuchElementException` on an empty set.
        if (actions.isEmpty()) {
            return null;
        }
        HttpPostElement action = actions.first();
        // Only the head is checked: a head whose last try is more recent than `retryDelay` seconds
        // blocks the poll.
        if (nonNull(action) && !action.shouldTryNow(retryDelay)) {
            return null;
        }
        return doPollFirst();
    }

    private HttpPostElement doPollFirst() {
        HttpPostElement element = actions.pollFirst();
        if (nonNull(element)) {
            queueSize.decrementAndGet();
        }
        return element;
    }

    private HttpPostElement doPollLast() {
        HttpPostElement element = actions.pollLast();
        if (nonNull(element)) {
            queueSize.decrementAndGet();
        }
        return element;
    }

}
