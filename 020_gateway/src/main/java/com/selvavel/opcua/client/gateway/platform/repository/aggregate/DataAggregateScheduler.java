/*
 * Runs a recurring task that empties a DataAggregator and feeds what it held into a
 * QueuedRepository. The constructor only stores its four collaborators; nothing is scheduled until
 * afterPropertiesSet is called, and each call registers one more task.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.opcua.client.gateway.platform.repository.QueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public class DataAggregateScheduler<T extends AbstractExtensibleRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(DataAggregateScheduler.class);

    private final long fixedDelay;
    private final DataAggregator<T> aggregate;
    private final TaskScheduler taskScheduler;
    private final QueuedRepository<T> repository;

    public DataAggregateScheduler(
            long fixedDelay,
            DataAggregator<T> aggregate,
            TaskScheduler taskScheduler,
            QueuedRepository<T> repository) {
        this.fixedDelay = fixedDelay;
        this.aggregate = aggregate;
        this.taskScheduler = taskScheduler;
        this.repository = repository;
    }

    public void afterPropertiesSet() {
        doSchedule();
    }

    void doSchedule() {
        log.info("Start scheduling data aggregate with fixed delay: {} seconds", fixedDelay);

        // Fixed delay counts in seconds from the end of one run to the start of the next: with
        // fixedDelay 30, a run ending at t=100s is followed by one starting at t=130s.
        taskScheduler.scheduleWithFixedDelay(() -> {
            final Collection<T> aggregatedData = aggregate.getAndClear();
            // Each element goes through the one-argument addToQueue, so no processing mode is
            // passed.
            aggregatedData.forEach(repository::addToQueue);
        }, Duration.of(fixedDelay, ChronoUnit.SECONDS));
    }


}
