// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.alarm;

import com.selvavel.model.event.AlarmStatus;
import com.selvavel.model.idtype.GId;
import com.selvavel.sdk.client.BaseFilter;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * Filter of alarms: type, source, status, resolved (not CLEARED), time from.
 */
public class AlarmFilter extends BaseFilter {

    public AlarmFilter byType(String type) {
        put("type", type);
        return this;
    }

    public AlarmFilter bySource(GId source) {
        put("source", source == null ? null : source.getValue());
        return this;
    }

    /**
     * Alarms with any of the statuses.
     */
    public AlarmFilter byStatus(AlarmStatus... statuses) {
        put("status", Arrays.stream(statuses).map(AlarmStatus::name).collect(Collectors.joining(",")));
        return this;
    }

    /**
     * true: only CLEARED alarms; false: only alarms that are not CLEARED.
     */
    public AlarmFilter byResolved(Boolean resolved) {
        put("resolved", resolved == null ? null : resolved.toString());
        return this;
    }

    public AlarmFilter byFromDate(Date from) {
        put("dateFrom", format(from));
        return this;
    }
}
