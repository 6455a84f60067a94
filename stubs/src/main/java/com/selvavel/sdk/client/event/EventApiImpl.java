// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.event;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;
import com.selvavel.sdk.client.buffering.Futures;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link EventApi} over REST.
 */
public class EventApiImpl implements EventApi {

    static final String EVENTS = "/event/events";

    private final RestConnector rest;

    public EventApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    private static String path(GId id) {
        return EVENTS + "/" + RestConnector.encode(id.getValue());
    }

    @Override
    public EventRepresentation getEvent(GId id) throws SDKException {
        return rest.get(path(id), MediaType.APPLICATION_JSON_TYPE, EventRepresentation.class);
    }

    @Override
    public EventRepresentation create(EventRepresentation event) throws SDKException {
        return rest.post(EVENTS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, event,
                EventRepresentation.class);
    }

    @Override
    public Future createAsync(EventRepresentation event) throws SDKException {
        return Futures.run("event create", () -> create(event));
    }

    @Override
    public void delete(EventRepresentation event) throws SDKException {
        rest.delete(path(event.getId()));
    }

    @Override
    public void deleteEventsByFilter(EventFilter filter) throws IllegalArgumentException, SDKException {
        if (filter == null) {
            throw new IllegalArgumentException("A filter is needed to delete events");
        }
        rest.delete(RestConnector.withQuery(EVENTS, filter.getQueryParams()));
    }

    @Override
    public EventCollection getEvents() throws SDKException {
        return new EventCollection(rest, null);
    }

    @Override
    public EventCollection getEventsByFilter(EventFilter filter) throws SDKException {
        return new EventCollection(rest, filter);
    }

    @Override
    public EventRepresentation update(EventRepresentation event) throws SDKException {
        return rest.put(path(event.getId()), MediaType.APPLICATION_JSON_TYPE, event, EventRepresentation.class);
    }
}
