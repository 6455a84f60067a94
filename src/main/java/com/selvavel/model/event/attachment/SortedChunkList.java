/*
 * Collects the chunks of one attachment from a source, accepting a chunk only when it follows the
 * last one held. add returns a new instance with the chunk appended instead of changing this one.
 * compactAttachment joins the chunk bodies, in list order, into one attachment that carries the
 * last chunk's metadata.
 */
package com.selvavel.model.event.attachment;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;

import com.selvavel.model.idtype.GId;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import lombok.Data;
import lombok.With;

@Data
@With
public class SortedChunkList {

    private final GId source;
    private final Iterable<Attachment> list;

    /**
     * Sorts the ranges by start and walks them from position 0, requiring each to begin one past
     * the previous stop. For example, 0-4 and 5-9 with length 10 end at index 9 and return true. A
     * gap or a null length returns false.
     */
    public boolean isCompletedAttachment(final Integer length) {
        if (length == null) {
            return false;
        }
        int index = -1;
        for (final ChunkRange range : FluentIterable.from(getList()).transform(Attachment.toRange())
                .toSortedList(ChunkRange.byStart())) {
            if (range.getStart() == index + 1) {
                index = range.getStop();
            } else {
                return false;
            }
        }
        return length == index + 1;
    }

    /**
     * Spans from the first chunk's start to the last chunk's stop and takes the length from the
     * last chunk; throws when the list is empty.
     */
    public ChunkRange getRange() {
        checkState(!Iterables.isEmpty(list));
        final ChunkRange first = Iterables.getFirst(list, null).getRange();
        final ChunkRange last = getLast().getRange();
        return ChunkRange.builder().start(first.getStart()).stop(last.getStop()).length(last.getLength()).build();
    }

    /**
     * An empty list accepts only a first chunk; otherwise the chunk must follow the last one.
     */
    public boolean isNextChunk(final Attachment chunk) {
        if (Iterables.isEmpty(list)) {
            if (chunk.isFirst()) {
                return true;
            }
        } else {
            if (chunk.isNext(getLast())) {
                return true;
            }
        }
        return false;
    }

    public SortedChunkList add(final Attachment chunk) {
        checkArgument(isNextChunk(chunk), "Is not next chunk");
        return withList(Iterables.concat(getList(), newArrayList(chunk)));
    }

    /**
     * Sums the chunk lengths, counting a chunk without a length as zero.
     */
    public int getLength() {
        int result = 0;
        for (final Attachment attachment : list) {
            if (attachment.getLength() != null) {
                result += attachment.getLength();
            }
        }
        return result;
    }

    public Attachment compactAttachment() {
        checkState(!Iterables.isEmpty(list));
        final SequenceInputStream concatenated = new SequenceInputStream(new Vector(FluentIterable.from(getList())
                .transform(new Function<Attachment, InputStream>() {
            @Override
            public InputStream apply(Attachment attachment) {
                return attachment.getBody();
            }
        }).toList()).elements());
        // Type, source, name and md5 come from the last chunk, the length is the summed length,
        // and the range is left null.
        final Attachment last = getLast();
        return Attachment.builder().body(concatenated).type(last.getType()).source(last.getSource()).name(last.getName())
                .md5(last.getMd5()).length(getLength()).range(null).build();
    }

    private Attachment getLast() {
        checkState(!Iterables.isEmpty(list));
        return Iterables.getLast(list, null);
    }

}
