// Stand-in: a stand-in for an OPC UA device, written for the gateway's calls.
package standin.opcua;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryData;
import org.eclipse.milo.opcua.stack.core.types.structured.HistoryReadResult;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRawModifiedDetails;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stored values of one historized variable, oldest first, and its raw history read:
 * start/end (a start after the end reads backwards), bounding values when asked, paging by
 * numValuesPerNode with continuation points, and TimestampsToReturn.
 */
final class ValueHistory {

    private static final int MAX_VALUES = 100_000;
    private static final int MAX_CONTINUATION_POINTS = 100;

    private final List<DataValue> values = new ArrayList<>();
    /** The values still to be sent for each continuation point handed out; the oldest points are dropped. */
    private final Map<ByteString, List<DataValue>> continuations = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ByteString, List<DataValue>> eldest) {
            return size() > MAX_CONTINUATION_POINTS;
        }
    };

    /** Stores a value; one without a source time gets the current time. */
    synchronized void add(DataValue value) {
        DateTime time = value.getSourceTime() != null && value.getSourceTime().isNotNull() ? value.getSourceTime() : DateTime.now();
        values.add(new DataValue(value.getValue(), value.getStatusCode(), time, time));
        if (values.size() > MAX_VALUES) {
            values.remove(0);
        }
    }

    synchronized HistoryReadResult readRaw(ReadRawModifiedDetails details, TimestampsToReturn timestamps,
                                           ByteString continuationPoint, EncodingContext context) {
        List<DataValue> found;
        if (continuationPoint != null && continuationPoint.isNotNull() && continuationPoint.length() > 0) {
            found = continuations.remove(continuationPoint);
            if (found == null) {
                return new HistoryReadResult(new StatusCode(StatusCodes.Bad_ContinuationPointInvalid), null, null);
            }
        } else {
            found = select(details);
        }
        long max = details.getNumValuesPerNode() == null ? 0 : details.getNumValuesPerNode().longValue();
        ByteString next = null;
        List<DataValue> page = found;
        if (max > 0 && found.size() > max) {
            page = found.subList(0, (int) max);
            UUID id = UUID.randomUUID();
            next = ByteString.of(ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array());
            continuations.put(next, new ArrayList<>(found.subList((int) max, found.size())));
        }
        DataValue[] data = page.stream().map(v -> stamp(v, timestamps)).toArray(DataValue[]::new);
        return new HistoryReadResult(StatusCode.GOOD, next, ExtensionObject.encode(context, new HistoryData(data)));
    }

    /** Values with start <= time < end, plus the bounding values when asked (Bad_BoundNotFound where none). */
    private List<DataValue> select(ReadRawModifiedDetails details) {
        long start = millis(details.getStartTime(), Long.MIN_VALUE);
        long end = millis(details.getEndTime(), Long.MAX_VALUE);
        // Only when both times are set does a start after the end read backwards; with only an end
        // time this stub reads forward from the oldest value, unlike the OPC UA standard, where an
        // unset start with an end time and a NumValuesPerNode returns values backwards from the
        // end.
        boolean backwards = start != Long.MIN_VALUE && end != Long.MAX_VALUE && start > end;
        long from = Math.min(start, end);
        long to = Math.max(start, end);
        List<DataValue> found = new ArrayList<>();
        DataValue before = null;
        DataValue after = null;
        for (DataValue value : values) {
            long time = value.getSourceTime().getJavaTime();
            if (time < from) {
                before = value;
            } else if (time < to) {
                found.add(value);
            } else if (after == null) {
                after = value;
            }
        }
        if (Boolean.TRUE.equals(details.getReturnBounds())) {
            boolean startMatched = !found.isEmpty() && found.get(0).getSourceTime().getJavaTime() == from;
            if (from != Long.MIN_VALUE && !startMatched) {
                found.add(0, before != null ? before : notFound(from));
            }
            if (to != Long.MAX_VALUE) {
                found.add(after != null ? after : notFound(to));
            }
        }
        if (backwards) {
            Collections.reverse(found);
        }
        return found;
    }

    private static DataValue notFound(long millis) {
        DateTime time = new DateTime(Instant.ofEpochMilli(millis));
        return new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_BoundNotFound), time, time);
    }

    private static long millis(DateTime time, long unset) {
        return time == null || time.isNull() || time.getUtcTime() <= 0 ? unset : time.getJavaTime();
    }

    private static DataValue stamp(DataValue value, TimestampsToReturn timestamps) {
        boolean source = timestamps == TimestampsToReturn.Source || timestamps == TimestampsToReturn.Both;
        boolean server = timestamps == TimestampsToReturn.Server || timestamps == TimestampsToReturn.Both;
        return new DataValue(value.getValue(), value.getStatusCode(),
                source ? value.getSourceTime() : null, server ? value.getServerTime() : null);
    }
}
