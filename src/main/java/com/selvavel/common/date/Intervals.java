/*
 * Builds a Joda time interval from two dates and turns a null date or a reversed range into a
 * bad-request exception.
 */
package com.selvavel.common.date;

import com.selvavel.exception.resource.ResourceBadRequestException;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class Intervals {
    public static Interval createInterval(DateTime from, DateTime to) {
        ensureDatesNotNull(from, to);
        try {
            return new Interval(from, to);
        } catch (IllegalArgumentException ex) {
            // Joda rejects an end before the start, but equal instants are accepted and give a
            // zero-length interval.
            throw new ResourceBadRequestException("Given Date From should be before or equal to Date To");
        }
    }

    private static void ensureDatesNotNull(DateTime from, DateTime to) {
        if(to == null || from == null) {
            throw new ResourceBadRequestException("Given Date From or Date To is null.");
        }
    }
}
