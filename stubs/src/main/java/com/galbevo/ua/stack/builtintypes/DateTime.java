// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * OPC UA DateTime: 100-nanosecond ticks since 1601-01-01 UTC.
 */
public final class DateTime implements Serializable, Comparable<DateTime> {

    private static final long serialVersionUID = 1L;

    /** Milliseconds between 1601-01-01 and 1970-01-01. */
    private static final long EPOCH_DIFF_MILLIS = 11644473600000L;
    private static final long TICKS_PER_MILLI = 10000L;

    public static final DateTime MIN_VALUE = new DateTime(0L);

    private final long value;

    public DateTime(long ticks) {
        this.value = ticks;
    }

    /**
     * UTC fields; the month is zero-based, as in java.util.Calendar.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this(fromJavaMillis(LocalDateTime.of(year, month + 1, day, hour, minute, second)
                .toInstant(ZoneOffset.UTC).toEpochMilli()));
    }

    public static DateTime fromMillis(long javaMillis) {
        return new DateTime(fromJavaMillis(javaMillis));
    }

    private static long fromJavaMillis(long javaMillis) {
        return (javaMillis + EPOCH_DIFF_MILLIS) * TICKS_PER_MILLI;
    }

    /**
     * Ticks of 100 ns since 1601, the OPC UA encoding of the value.
     */
    public long getValue() {
        return value;
    }

    /**
     * Milliseconds since 1970 (Java time).
     */
    public long getTimeInMillis() {
        return value / TICKS_PER_MILLI - EPOCH_DIFF_MILLIS;
    }

    @Override
    public int compareTo(DateTime o) {
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    /**
     * ISO-8601 in UTC, e.g. 2024-01-31T12:00:00.123Z.
     */
    @Override
    public String toString() {
        return Instant.ofEpochMilli(getTimeInMillis()).toString();
    }
}
