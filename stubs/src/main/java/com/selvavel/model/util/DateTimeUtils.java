// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeUtils {

    /**
     * Throws IllegalArgumentException when the date is not in UTC; null passes.
     */
    public static void checkChronologyUTC(DateTime dateTime) {
        if (dateTime != null && !DateTimeZone.UTC.equals(dateTime.getZone())) {
            throw new IllegalArgumentException("Date " + dateTime + " is not in UTC");
        }
    }
}
