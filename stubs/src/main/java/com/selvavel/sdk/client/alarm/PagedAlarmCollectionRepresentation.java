// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.alarm;

import com.selvavel.rest.representation.BaseCollectionRepresentation;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * A page of alarms: {"alarms": [...]}.
 */
public class PagedAlarmCollectionRepresentation extends BaseCollectionRepresentation<AlarmRepresentation> {

    private List<AlarmRepresentation> alarms = new ArrayList<>();

    @JSONTypeHint(AlarmRepresentation.class)
    public List<AlarmRepresentation> getAlarms() {
        return alarms;
    }

    @JSONTypeHint(AlarmRepresentation.class)
    public void setAlarms(List<AlarmRepresentation> alarms) {
        this.alarms = alarms;
    }

    @Override
    protected List<AlarmRepresentation> elements() {
        return alarms;
    }
}
