// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.event;

import com.selvavel.sdk.client.BaseFilter;

import java.util.Date;

/**
 * Filter of events: type and time range.
 */
public class EventFilter extends BaseFilter {

    public EventFilter byType(String type) {
        put("type", type);
        return this;
    }

    public EventFilter byDate(Date from, Date to) {
        put("dateFrom", format(from));
        put("dateTo", format(to));
        return this;
    }
}
