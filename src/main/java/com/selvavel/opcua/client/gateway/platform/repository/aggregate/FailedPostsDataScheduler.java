package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.opcua.client.gateway.platform.model.PlatformConnectionReadyEvent;
import com.selvavel.opcua.client.gateway.platform.repository.QueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;

/**
 * FailedPostsDataScheduler configure two schedules
 * <p>
 * 1. Flush values stored in failedPostElementsQueue(@link FailedPostsElementQueue) onto the event repo (C8Y)
 * every flushQueueDelay(represents time in seconds) seconds.
 * <p>
 * 2. get a list of unsent failed HTTP posts from the event repo, retry these posts and store unsent posts to (event repo)
 * every reScheduleDelay(represents time in seconds) seconds.
 */
public class FailedPostsDataScheduler<T extends AbstractExtensibleRepresentation> implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(FailedPostsDataScheduler.class);

    private final int flushQueueDelay;
    private final int reScheduleDelay;
    private final int reScheduleElements;
    private final FailedPostsElementQueue failPostElementsQueue;
    private final TaskScheduler taskScheduler;
    private final QueuedRepository<T> repository;

    @Value("${gateway.mappingExecution.http.failureHandling.maxRetries:5}")
    private int maxRetries;

    @Value("${gateway.scheduler.connectionReadyWaitTime:5000}")
    private int connectionReadyWaitTime;

    /**
     * Both delays are in seconds. reScheduleElements is the page size used when pending events are
     * read back for retry.
     */
    public FailedPostsDataScheduler(int flushQueueDelay,
                                    int reScheduleDelay,
                                    int reScheduleElements,
                                    FailedPostsElementQueue failPostElementsQueue,
                                    TaskScheduler taskScheduler,
                                    QueuedRepository repository) {
        this.flushQueueDelay = flushQueueDelay;
        this.reScheduleDelay = reScheduleDelay;
        this.reScheduleElements = reScheduleElements;
        this.failPostElementsQueue = failPostElementsQueue;
        this.taskScheduler = taskScheduler;
        this.repository = repository;
    }

    @Override
    public void afterPropertiesSet() {

    }

    /**
     * Any failure, including an unreachable platform, makes this wait connectionReadyWaitTime
     * milliseconds (default 5000) and then try again. The event thread stays blocked until the
     * schedule is set up.
     */
    @EventListener
    public void createSchedulePendingFailedCustomActionsPersistence(PlatformConnectionReadyEvent platformConnectionReadyEvent) throws InterruptedException {
        try {
            doSchedulePendingFailedCustomActionsPersistance();
        } catch (Throwable throwable) {
            Thread.sleep(connectionReadyWaitTime);
            createSchedulePendingFailedCustomActionsPersistence(platformConnectionReadyEvent);
        }
    }

    /**
     * The method creates a scheduler to reschedule retry for unsent failed posts
     */
    @EventListener
    public void createScheduleRetryFailedCustomActions(PlatformConnectionReadyEvent platformConnectionReadyEvent) throws InterruptedException {
        try {
            doScheduleRetryFailedCustomActions();
        } catch (Throwable throwable) {
            Thread.sleep(connectionReadyWaitTime);
            createScheduleRetryFailedCustomActions(platformConnectionReadyEvent);
        }
    }

    private void doSchedulePendingFailedCustomActionsPersistance() {
        log.info("Start flushing queue of failed custom actions with a fixed delay: {} seconds", flushQueueDelay);
        // The fixed delay counts from the end of the previous run, so a slow flush never overlaps
        // the next one.
        taskScheduler.scheduleWithFixedDelay(() -> {
            if (!failPostElementsQueue.isEmpty()) {
                // The snapshot is stored as one pending event carrying maxRetries as its count.
                // The queue is cleared only after that call returns, so a throwing store leaves
                // the elements queued for the next run. The queue's lock, which addElement holds,
                // keeps a post added meanwhile from being cleared unstored.
                synchronized (failPostElementsQueue) {
                    failPostElementsQueue.storeAsEvent(failPostElementsQueue.toArray(), maxRetries, true);
                    failPostElementsQueue.clear();
                }
                if (log.isDebugEnabled()) {
                    log.debug("Queue cleared");
                }
            }

        }, Duration.of(flushQueueDelay, ChronoUnit.SECONDS));
    }

    private void doScheduleRetryFailedCustomActions() {
        log.info("Rescheduling retries of failed custom actions with a fixed delay: {} seconds", reScheduleDelay);
        taskScheduler.scheduleWithFixedDelay(() -> {
            failPostElementsQueue.retryFailed(reScheduleDelay, reScheduleElements);
        }, Duration.of(reScheduleDelay, ChronoUnit.SECONDS));
    }

}
