// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.event;

import com.selvavel.rest.representation.BaseCollectionRepresentation;
import com.selvavel.rest.representation.event.EventRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * A page of events: {"events": [...]}.
 */
public class PagedEventCollectionRepresentation extends BaseCollectionRepresentation<EventRepresentation> {

    private List<EventRepresentation> events = new ArrayList<>();

    @JSONTypeHint(EventRepresentation.class)
    public List<EventRepresentation> getEvents() {
        return events;
    }

    @JSONTypeHint(EventRepresentation.class)
    public void setEvents(List<EventRepresentation> events) {
        this.events = events;
    }

    @Override
    protected List<EventRepresentation> elements() {
        return events;
    }
}
