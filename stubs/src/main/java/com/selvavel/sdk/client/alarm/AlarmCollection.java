// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.alarm;

import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * Alarms matching a filter, by pages.
 */
public class AlarmCollection extends PagedCollectionResource<AlarmRepresentation, PagedAlarmCollectionRepresentation> {

    public AlarmCollection(RestConnector rest, AlarmFilter filter) {
        super(rest, AlarmApiImpl.ALARMS, filter, PagedAlarmCollectionRepresentation.class);
    }
}
