// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.event;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;

/**
 * Events under /event/events.
 */
public interface EventApi {

    EventRepresentation getEvent(GId id) throws SDKException;

    EventRepresentation create(EventRepresentation event) throws SDKException;

    /**
     * Sends the create in the background.
     */
    Future createAsync(EventRepresentation event) throws SDKException;

    void delete(EventRepresentation event) throws SDKException;

    /**
     * Throws IllegalArgumentException for a null filter rather than deleting every event.
     */
    void deleteEventsByFilter(EventFilter filter) throws IllegalArgumentException, SDKException;

    EventCollection getEvents() throws SDKException;

    EventCollection getEventsByFilter(EventFilter filter) throws SDKException;

    EventRepresentation update(EventRepresentation event) throws SDKException;
}
