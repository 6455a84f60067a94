// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.event;

import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * Events matching a filter, by pages.
 */
public class EventCollection extends PagedCollectionResource<EventRepresentation, PagedEventCollectionRepresentation> {

    public EventCollection(RestConnector rest, EventFilter filter) {
        super(rest, EventApiImpl.EVENTS, filter, PagedEventCollectionRepresentation.class);
    }
}
