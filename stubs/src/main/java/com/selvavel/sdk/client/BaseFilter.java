// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.model.DateTimeConverter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Base of the filters of collection resources: the query parameters they set, with plain
 * (not yet URL-encoded) values.
 */
public abstract class BaseFilter {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    protected void put(String name, String value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    protected static String format(Date date) {
        return date == null ? null : DateTimeConverter.date2String(new DateTime(date));
    }

    public Map<String, String> getQueryParams() {
        return parameters;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + parameters;
    }
}
