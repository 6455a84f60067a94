// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.svenson.converter.TypeConverter;

/**
 * Svenson converter between a joda DateTime and an ISO-8601 string with milliseconds and offset,
 * e.g. 2026-12-17T12:00:00.000Z.
 */
public class DateTimeConverter implements TypeConverter {

    private static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTime();
    private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    /**
     * Throws IllegalArgumentException when the text is not an ISO-8601 date-time.
     */
    public static DateTime string2Date(String text) {
        return PARSER.parseDateTime(text);
    }

    public static String date2String(DateTime dateTime) {
        return PRINTER.print(dateTime);
    }

    @Override
    public Object fromJSON(Object in) {
        if (in == null || in instanceof DateTime) {
            return in;
        }
        return string2Date(in.toString());
    }

    @Override
    public Object toJSON(Object in) {
        if (in == null) {
            return null;
        }
        if (in instanceof Date) {
            return date2String(new DateTime(in));
        }
        return date2String((DateTime) in);
    }
}
