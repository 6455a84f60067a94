// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.event.attachment;

import com.selvavel.model.idtype.GId;
import com.google.common.base.Function;

import java.io.InputStream;

import lombok.Builder;
import lombok.Getter;

/**
 * A binary attached to a source object, or one chunk of it: the chunk covers the positions of its
 * range (start and stop inclusive); a whole attachment has no range.
 */
@Getter
@Builder
public class Attachment {

    private final InputStream body;
    private final String type;
    private final GId source;
    private final String name;
    private final String md5;
    private final Integer length;
    private final ChunkRange range;

    public static Function<Attachment, ChunkRange> toRange() {
        return Attachment::getRange;
    }

    /**
     * The chunk starts at position 0.
     */
    public boolean isFirst() {
        return range.getStart() == 0;
    }

    /**
     * The chunk starts right after the last position of the previous one.
     */
    public boolean isNext(Attachment previous) {
        return range.getStart() == previous.getRange().getStop() + 1;
    }
}
