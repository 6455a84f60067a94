// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.alarm;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;
import com.selvavel.sdk.client.buffering.Futures;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link AlarmApi} over REST.
 */
public class AlarmApiImpl implements AlarmApi {

    static final String ALARMS = "/alarm/alarms";

    private final RestConnector rest;

    public AlarmApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    private static String path(GId id) {
        return ALARMS + "/" + RestConnector.encode(id.getValue());
    }

    @Override
    public AlarmRepresentation getAlarm(GId id) throws SDKException {
        return rest.get(path(id), MediaType.APPLICATION_JSON_TYPE, AlarmRepresentation.class);
    }

    @Override
    public AlarmRepresentation create(AlarmRepresentation alarm) throws SDKException {
        return rest.post(ALARMS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, alarm,
                AlarmRepresentation.class);
    }

    @Override
    public Future createAsync(AlarmRepresentation alarm) throws SDKException {
        return Futures.run("alarm create", () -> create(alarm));
    }

    @Override
    public AlarmRepresentation update(AlarmRepresentation alarm) throws SDKException {
        return rest.put(path(alarm.getId()), MediaType.APPLICATION_JSON_TYPE, alarm, AlarmRepresentation.class);
    }

    @Override
    public AlarmCollection getAlarms() throws SDKException {
        return new AlarmCollection(rest, null);
    }

    @Override
    public AlarmCollection getAlarmsByFilter(AlarmFilter filter) throws SDKException {
        return new AlarmCollection(rest, filter);
    }

    @Override
    public void deleteAlarmsByFilter(AlarmFilter filter) throws IllegalArgumentException, SDKException {
        if (filter == null) {
            throw new IllegalArgumentException("A filter is needed to delete alarms");
        }
        rest.delete(RestConnector.withQuery(ALARMS, filter.getQueryParams()));
    }

    @Deprecated
    @Override
    public AlarmRepresentation updateAlarm(AlarmRepresentation alarm) throws SDKException {
        return update(alarm);
    }
}
