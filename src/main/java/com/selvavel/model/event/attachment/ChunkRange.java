/*
 * Describes an inclusive span of an attachment chunk, from start through stop, with an optional
 * total length. It offers the span's size, an overlap test, ordering by start and a text form.
 */
package com.selvavel.model.event.attachment;

import java.util.Comparator;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ChunkRange {
    private static final Logger log = LoggerFactory.getLogger(ChunkRange.class);
    private Integer start;
    @Nullable
    private Integer stop, length;

    /**
     * Both ends count: start 0 and stop 9 give 10.
     */
    public int size() {
        return stop - start + 1;
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * An inclusive overlap test: 0-9 and 9-12 share position 9.
     */
    public boolean hasCommonPart(final ChunkRange other) {
        return other.getStart() <= getStop() && other.getStop() >= getStart() && other.size() > 0;
    }

    public static Comparator<ChunkRange> byStart() {
        return new Comparator<ChunkRange>() {
            @Override
            public int compare(final ChunkRange o1, final ChunkRange o2) {
                return o1.getStart() - o2.getStart();
            }
        };
    }

    /**
     * Gives start-stop/length, such as 0-9/100, with * when the length is unknown.
     */
    public String asString() {
        final String lenghtString = getLength() == null ? "*" : String.valueOf(getLength());
        return String.valueOf(getStart()) + "-" + String.valueOf(getStop()) + "/" + lenghtString;
    }
}
