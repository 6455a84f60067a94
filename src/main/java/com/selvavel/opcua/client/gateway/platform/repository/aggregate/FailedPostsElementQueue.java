/*
 * Buffers failed HTTP posts in memory and moves them to the platform event store as events sourced
 * on the gateway device. addElement fills the queue up to queueSize and, when full, stores the
 * whole contents as one pending event and starts over empty. retryFailed pages through recent
 * pending events, replays each post, deletes the event and stores whatever still fails as a new
 * event with its retry count lowered by one. Once that count drops below zero the posts go into a
 * permanently failed event, which retryFailed never queries. The last HTTP response and a lazily
 * built request executor are kept in fields shared by all retries.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.mappingsexecution.HttpRequestExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.event.EventCollection;
import com.selvavel.sdk.client.event.EventFilter;
import com.selvavel.sdk.client.event.PagedEventCollectionRepresentation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;

@Scope("singleton")
public class FailedPostsElementQueue extends ConcurrentLinkedQueue {

    private static final Logger log = LoggerFactory.getLogger(FailedPostsElementQueue.class);

    /**
     * Last response seen by retryFailedEvents; it persists across calls and is exposed through
     * getResponse.
     */
    private HttpResponse response;

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private ConnectionManager connectionManager;

    @Value("${gateway.mappingExecution.http.connectionRequestTimeout:3000}")
    private int connectionRequestTimeout;

    @Value("${gateway.mappingExecution.http.connectionTimeout:3000}")
    private int connectionTimeout;

    @Value("${gateway.mappingExecution.http.socketTimeout:5000}")
    private int socketTimeout;

    /**
     * Window in seconds: retryFailed only fetches pending events dated within the last maxAge
     * seconds, so with the default 86400 anything older than one day is never retried.
     */
    @Value("${gateway.mappingExecution.http.failureHandling.pendingMaxAge:86400}")
    private int maxAge;

    /**
     * Retry count given to posts when the full queue is flushed by addElement.
     */
    @Value("${gateway.mappingExecution.http.failureHandling.maxRetries:5}")
    private int maxRetries;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private HttpRequestExecutor httpRequestExecutor;
    /**
     * Capacity at which addElement flushes the queue.
     */
    private int queueSize;
    private EventCollection retryElements;
    private PagedEventCollectionRepresentation pagedEvents;


    public FailedPostsElementQueue(int queueSize) {

        this.queueSize = queueSize;
    }

    /**
     * Synchronized on this queue, the same lock the scheduler holds while flushing. Example with
     * queueSize 3: the fourth call stores the three queued posts as one pending event, clears the
     * queue and recurses, so the fourth post lands in the empty queue and size becomes 1. With a
     * queueSize of at least 1 the recursive call always takes the offer branch.
     */
    public synchronized void addElement(FailedPostElement failedPostElement) {
        if (this.size() < this.queueSize) {
            this.offer(failedPostElement);
        } else {
            this.storeAsEvent(this.toArray(), maxRetries, true);
            this.clear(); // clear queue
            this.addElement(failedPostElement);
        }
    }

    /**
     * The event type ends with the gateway id and differs between pending and permanent, and
     * retryFailed filters on the pending type only. The retryCount and queue properties set below
     * are what retryFailed reads back.
     */
    public void storeAsEvent(Object[] failedElements, long retryCount, boolean pending) {
        long gatewayId = gatewayManager.getGatewayDetails().getGatewayDevice().getId().getLong();
        ManagedObjectRepresentation sourceMo = new ManagedObjectRepresentation();
        sourceMo.setId(GId.asGId(gatewayId));
        EventRepresentation eventRepresentation = new EventRepresentation();
        eventRepresentation.setSource(sourceMo);
        eventRepresentation.setDateTime(new DateTime());
        if (pending) {
            eventRepresentation.setType(String.format("c8y_opcua_pendingCustomActionEvent_%s", gatewayId));
            eventRepresentation.setText(String.format("The custom action requests listed are failed. Current retry count is _%s", retryCount));
            if (log.isDebugEnabled()) {
                log.debug("Saving failed http posts to event repo");
            }
        } else {
            eventRepresentation.setType(String.format("c8y_opcua_permanentlyFailedCustomActionEvent_%s", gatewayId));
            eventRepresentation.setText("The custom action requests listed are permanently failed and would not be retried.");
            if (log.isDebugEnabled()) {
                log.debug("Saved permanently failed http posts to event repo");
            }
        }
        eventRepresentation.setProperty("queue", failedElements);
        eventRepresentation.setProperty("retryCount", retryCount);
        eventRepresentation.setProperty("gatewayId", gatewayId);
        eventRepository.create(eventRepresentation);
    }

    /**
     * Each pending event is retried with its stored count minus one and then deleted. Example with
     * maxRetries 5: failures are re-stored with 4, 3, 2, 1 and 0 on successive runs, and the sixth
     * retry yields -1, so the remaining posts become a permanently failed event.
     */
    public void retryFailed(int reScheduleDelay, int reScheduleElements) {
        long gatewayId = gatewayManager.getGatewayDetails().getGatewayDevice().getId().getLong();
        DateTime currentDate = new DateTime();
        EventFilter filter = new EventFilter()
                .byType(String.format("c8y_opcua_pendingCustomActionEvent_%s", gatewayId))
                .byDate(currentDate.minusSeconds(maxAge).toDate(),
                        currentDate.toDate());
        retryElements = eventRepository.getEventsByFilter(filter);
        pagedEvents = retryElements.get(reScheduleElements);

        // Because every processed event is deleted, fetching the first page again returns the next
        // unprocessed events, and the loop ends when a page comes back empty.
        while (pagedEvents.getEvents().size() != 0) {
            pagedEvents.getEvents().forEach(event -> {
                // The queue property is read back as a List and the count is assumed to be a Long.
                retryFailedEvents((List) event.getProperty("queue"), (Long) event.getProperty("retryCount") - 1L);
                eventRepository.delete(event);
            });
            // Processed events were deleted, so the first page now holds the remaining ones.
            pagedEvents = retryElements.get(reScheduleElements);
        }
    }

    private void retryFailedEvents(List failedElements, long retryCount) {
        ConcurrentLinkedQueue retryFailedElements = new ConcurrentLinkedQueue();
        for (Object failedMapElement : failedElements) {
            FailedPostElement failedElement = objectMapper.convertValue(failedMapElement, FailedPostElement.class);
            try {
                // The StringEntity constructor can throw an encoding exception, which is an
                // IOException, so that case also re-queues the post.
                response = getHttpRequestExecutor().httpPostRequest(failedElement.getEndPoint(), failedElement.getHeaders(), new StringEntity(failedElement.getHttpEntity()));
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status outside 200–299 counts as a failure to retry later.
                if (statusCode < 200 || statusCode > 299) {
                    if (log.isDebugEnabled()) log.debug("Couldn't send httpRequest:\n" + failedElement.getEndPoint() + "\n\nreturned status code: " + statusCode);
                    retryFailedElements.offer(failedElement);
                }
            } catch (IOException e) {
                if (log.isDebugEnabled()) log.debug("Couldn't send httpRequest:\n" + failedElement.getEndPoint() + "\n\nerror message: " + e.getMessage(), e);
                retryFailedElements.offer(failedElement);
            } finally {
                // Consuming the entity releases the connection back to the executor.
                if (Objects.nonNull(response)) {
                    EntityUtils.consumeQuietly(response.getEntity());
                }

            }
        }
        if (retryFailedElements.isEmpty()) {
            log.info("All elements successful retried");
        } else if (retryCount >= 0L) {
            storeAsEvent(retryFailedElements.toArray(), retryCount, true);
        } else {
            storeAsEvent(retryFailedElements.toArray(), retryCount, false);
        }
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Synchronized so concurrent retry runs build and share a single executor with the configured
     * timeouts.
     */
    private synchronized HttpRequestExecutor getHttpRequestExecutor() {
        if (httpRequestExecutor == null) {
            httpRequestExecutor = new HttpRequestExecutor(connectionRequestTimeout, connectionTimeout, socketTimeout);
        }
        return httpRequestExecutor;
    }


}
