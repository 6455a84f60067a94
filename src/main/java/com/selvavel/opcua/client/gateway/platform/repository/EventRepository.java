/*
 * Wraps EventApi so events can be created directly or handled through the queued-repository
 * machinery inherited from BaseQueuedRepository. The base class gets its flush strategy from
 * getFlushStrategy: a FlushExecutor built around a SingleElementQueueOperation, with this
 * repository given to both. createElement posts one element through eventApi. The monitoring hooks
 * read active threads and queue length from the "eventsTaskExecutor" pool, and reportExecutor
 * sends the queue length to QueueMonitoringService. The remaining EventApi methods delegate
 * one-to-one.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.monitoring.QueueMonitoringService;
import com.selvavel.opcua.client.gateway.platform.repository.strategy.FlushExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.util.SingleElementQueueOperation;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;
import com.selvavel.sdk.client.event.EventApi;
import com.selvavel.sdk.client.event.EventCollection;
import com.selvavel.sdk.client.event.EventFilter;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Repository;

@Repository
public class EventRepository extends BaseQueuedRepository<EventRepresentation, EventRepresentation> implements EventApi, QueuedRepository<EventRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(EventRepository.class);
    
    private final EventApi eventApi;

    /**
     * Field-injected and replaceable through setExecutor; getActiveThreads, getQueuedThreads,
     * getExecutor and reportExecutor all read this field, so it must be set before they are
     * called.
     */
    @Autowired
    @Qualifier("eventsTaskExecutor")
    private ThreadPoolTaskExecutor executor;
    @Autowired
    private final QueueMonitoringService queueMonitoringService;

    @Override
    public String getName() {
        return "Event Repository";
    }

    /**
     * Created once per repository; both the queue operation and the executor receive this
     * repository as their target.
     */
    private final FlushExecutor<EventRepresentation, EventRepresentation> singleElementFlushExecutor =
        new FlushExecutor<>(new SingleElementQueueOperation<>(this), this);

    /**
     * Builds an event stamped with the current time and a source stub that carries only the id. It
     * then sends the event synchronously and returns the representation the API gives back.
     */
    public EventRepresentation createEvent(GId source, String type, String text) {
        ManagedObjectRepresentation sourceMO = new ManagedObjectRepresentation();
        sourceMO.setId(source);
        
        EventRepresentation event = new EventRepresentation();
        event.setDateTime(DateTime.now());
        event.setCreationDateTime(null);
        event.setSource(sourceMO);
        event.setType(type);        
        event.setText(text);
        
        return eventApi.create(event);
    }
    @Override
    public void createElement (EventRepresentation event) {
        eventApi.create(event);
    }

    @Override
    protected FlushExecutor<EventRepresentation, EventRepresentation> getFlushStrategy() {
        return singleElementFlushExecutor;
    }

    @Override
    public int getActiveThreads() {
        return executor.getActiveCount();
    }

    @Override
    public int getQueuedThreads() {
        // Counts tasks waiting in the underlying ThreadPoolExecutor's work queue, not running
        // threads.
        return executor.getThreadPoolExecutor().getQueue().size();
    }

    @Override
    public GId getElementSource(EventRepresentation element) {
        // Returns null when the event has no source, so callers must handle a missing source id.
        return element.getSource()!=null ? element.getSource().getId() : null;
    }

    public ThreadPoolTaskExecutor getExecutor() {
        return executor;
    }

    @Override
    public void reportExecutor() {
        // Reports the same queue length as getQueuedThreads under the fixed key "EventRepository".
        queueMonitoringService.report("EventRepository", executor.getThreadPoolExecutor().getQueue().size());
    }

    @Autowired
    public EventRepository(EventApi eventApi, QueueMonitoringService queueMonitoringService) {
        this.eventApi = eventApi;
        this.queueMonitoringService = queueMonitoringService;
    }
    
    /**
     * Replaces the injected pool; the monitoring methods read whichever executor is set at call
     * time.
     */
    public void setExecutor(ThreadPoolTaskExecutor executor) {
        this.executor = executor;
    }


    /**
     * The EventApi methods from here on delegate straight to the injected client, so SDK
     * exceptions reach the caller unchanged.
     */
    @Override
    public EventRepresentation getEvent(GId id) throws SDKException {
        return eventApi.getEvent(id);
    }

    @Override
    public EventRepresentation create(EventRepresentation event) throws SDKException {
        return eventApi.create(event);
    }

    @Override
    public Future createAsync(EventRepresentation event) throws SDKException {
        return eventApi.createAsync(event);
    }

    @Override
    public void delete(EventRepresentation event) throws SDKException {
        eventApi.delete(event);
    }

    @Override
    public void deleteEventsByFilter(EventFilter filter) throws IllegalArgumentException, SDKException {
        eventApi.deleteEventsByFilter(filter);
    }

    @Override
    public EventCollection getEvents() throws SDKException {
        return eventApi.getEvents();
    }

    @Override
    public EventCollection getEventsByFilter(EventFilter filter) throws SDKException {
        return eventApi.getEventsByFilter(filter);
    }

    @Override
    public EventRepresentation update(EventRepresentation event) throws SDKException {
        return eventApi.update(event);
    }
}
