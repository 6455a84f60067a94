// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.alarm;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;

/**
 * Alarms under /alarm/alarms.
 */
public interface AlarmApi {

    AlarmRepresentation getAlarm(GId id) throws SDKException;

    AlarmRepresentation create(AlarmRepresentation alarm) throws SDKException;

    /**
     * Sends the create in the background.
     */
    Future createAsync(AlarmRepresentation alarm) throws SDKException;

    /**
     * Sends the alarm's changes (e.g. status CLEARED) to the alarm with its id.
     */
    AlarmRepresentation update(AlarmRepresentation alarm) throws SDKException;

    AlarmCollection getAlarms() throws SDKException;

    AlarmCollection getAlarmsByFilter(AlarmFilter filter) throws SDKException;

    /**
     * Throws IllegalArgumentException for a null filter rather than deleting every alarm.
     */
    void deleteAlarmsByFilter(AlarmFilter filter) throws IllegalArgumentException, SDKException;

    /**
     * @deprecated use {@link #update(AlarmRepresentation)}
     */
    @Deprecated
    AlarmRepresentation updateAlarm(AlarmRepresentation alarm) throws SDKException;
}
