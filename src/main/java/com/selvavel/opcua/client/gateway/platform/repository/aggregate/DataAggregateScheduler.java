/*
 * Periodically drains a DataAggregator and adds each drained element to a QueuedRepository queue.
 * Spring calls afterPropertiesSet once the bean is built, and that call starts the schedule.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.opcua.client.gateway.platform.repository.QueuedRepository;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
public class DataAggregateScheduler<T extends AbstractExtensibleRepresentation> implements InitializingBean {

    /**
     * Seconds between the end of one drain and the start of the next, as doSchedule converts it
     * into a Duration.
     */
    private final long fixedDelay;
    private final DataAggregator<T> aggregate;
    private final TaskScheduler taskScheduler;
    private final QueuedRepository<T> repository;

    public DataAggregateScheduler(long fixedDelay, DataAggregator<T> aggregate, TaskScheduler taskScheduler, QueuedRepository<T> repository) {
        this.fixedDelay = fixedDelay;
        this.aggregate = aggregate;
        this.taskScheduler = taskScheduler;
        this.repository = repository;
    }

    @Override
    public void afterPropertiesSet() {
        doSchedule();
    }

    void doSchedule() {
        log.info("Start scheduling data aggregate with fixed delay: {} seconds", fixedDelay);
        // With a fixed delay, a slow drain pushes back the next run, so two drains never overlap.
        taskScheduler.scheduleWithFixedDelay(() -> {
            Collection<T> aggregatedData = aggregate.getAndClear();
            aggregatedData.forEach(repository::addToQueue);
        }, Duration.of(fixedDelay, ChronoUnit.SECONDS));
    }
}
