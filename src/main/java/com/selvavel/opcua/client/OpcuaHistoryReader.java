/*
 * Reads raw historical values for one node from an OPC UA server, one page at a time. historyRead
 * turns the date range into UTC OPC dates, asks for at most readItemLimit values with bounds, and
 * can resume from a continuation point. toHistoricReadResult then decodes the returned history
 * data and hands back any new continuation point, so a caller can pass it into the next call to
 * get the next page. Connection, service and decoding failures are logged and rethrown as
 * OpcuaClientException.
 */
package com.selvavel.opcua.client;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.ServerConnectionException;
import com.galbevo.ua.client.UaClient;

import java.util.Arrays;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.HistoryData;
import com.galbevo.ua.stack.core.HistoryReadDetails;
import com.galbevo.ua.stack.core.HistoryReadResult;
import com.galbevo.ua.stack.core.HistoryReadValueId;
import com.galbevo.ua.stack.core.ReadRawModifiedDetails;
import com.galbevo.ua.stack.core.TimestampsToReturn;
import com.galbevo.ua.stack.encoding.DecodingException;
import com.galbevo.ua.stack.encoding.EncoderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class OpcuaHistoryReader extends NodeIdConvertible {

    private static final Logger log = LoggerFactory.getLogger(OpcuaHistoryReader.class);

    /**
     * dateFrom and dateTo must be non-null because convertToOpcDate calls withZone on them, and
     * continuationPoint must be an Optional, not null; pass Optional.empty() for a first read.
     */
    public HistoricReadResult historyRead(
            DateTime dateFrom,
            DateTime dateTo,
            String nodeId,
            String indexRange,
            Optional<byte[]> continuationPoint,
            int readItemLimit,
            UaClient client
    ) throws OpcuaClientException {
        final com.galbevo.ua.stack.builtintypes.DateTime opcDateFrom = convertToOpcDate(dateFrom);
        final com.galbevo.ua.stack.builtintypes.DateTime opcDateTo = convertToOpcDate(dateTo);
        final NodeId opcNodeId = toNodeId(client, nodeId);

        log.info("History read date from: {}, date to: {} for node: {}", opcDateFrom, opcDateTo, opcNodeId);

        // ReadRawModifiedDetails = isReadModified, startTime, endTime, count, getBounds
        final HistoryReadDetails details = new ReadRawModifiedDetails(false, opcDateFrom, opcDateTo,
                new UnsignedInteger(readItemLimit), true);

        // The data encoding is left as QualifiedName.NULL so the server uses its default encoding,
        // and the continuation point starts as null until it is set below.
        final HistoryReadValueId nodeToRead = new HistoryReadValueId(opcNodeId, indexRange, QualifiedName.NULL, null);
        // A continuation point from an earlier result resumes that read where it stopped. With no
        // continuation point, the read starts at dateFrom.
        continuationPoint.ifPresent(bytes -> nodeToRead.setContinuationPoint(ByteString.valueOf(bytes)));

        try {
            // TimestampsToReturn.Both returns source and server timestamps. Passing false for
            // releaseContinuationPoints keeps the server's continuation point alive, so the next
            // page can still be read. Only one node is sent, so the server is expected to return
            // one result.
            final HistoryReadResult[] result = client.historyRead(details, TimestampsToReturn.Both, false, new HistoryReadValueId[]{nodeToRead});
            log.debug("History result from opcua {}", Arrays.toString(result));
            return toHistoricReadResult(result, client.getEncoderContext());
        } catch (ServerConnectionException | ServiceException | DecodingException e) {
            log.error("History read failed", e);
            throw new OpcuaClientException("Couldn't read history from OPC UA server", e);
        }

    }

    /**
     * Only whole seconds are copied, so milliseconds in the input are dropped. For example,
     * 10:00:05.750 is sent as 10:00:05.
     */
    private com.galbevo.ua.stack.builtintypes.DateTime convertToOpcDate(DateTime date) {
        // The date is converted to UTC before its fields are read, so the OPC date always holds
        // UTC fields. For example, 12:00+02:00 becomes 10:00.
        date = date.withZone(DateTimeZone.UTC);
        final int year = date.getYear();
        final int month = date.getMonthOfYear();
        final int day = date.getDayOfMonth();
        final int hour = date.getHourOfDay();
        final int minute = date.getMinuteOfHour();
        final int second = date.getSecondOfMinute();
        log.debug("History read original UTC dateTime: {}-{}-{} {}:{}:{}", year, month, day, hour, minute, second);
        // The OPC DateTime constructor expects a zero-based month
        return new com.galbevo.ua.stack.builtintypes.DateTime(year, month - 1, day, hour, minute, second);
    }

    /**
     * Relies on the result array holding at least one entry, which matches the single node sent in
     * historyRead.
     */
    private HistoricReadResult toHistoricReadResult(HistoryReadResult[] result, EncoderContext encoderContext) throws DecodingException {
        final HistoricReadResult historicReadResult = new HistoricReadResult();
        // Only one node is requested, so only the first result is used.
        final ExtensionObject historyDataObj = result[0].getHistoryData();
        final ByteString continuationPoint = result[0].getContinuationPoint();
        // The continuation point stays unset when the server returns none.
        if (continuationPoint != null) {
            historicReadResult.setContinuationPoint(Optional.of(continuationPoint.getValue()));
        }
        // Data values stay unset when the result carries no history data.
        if (historyDataObj != null) {
            // The cast to HistoryData matches a raw read request. The client's encoder context is
            // used to decode the extension object into data values.
            final HistoryData historyData = (HistoryData) historyDataObj.decode(encoderContext);
            historicReadResult.setDataValues(historyData.getDataValues());
        }
        return historicReadResult;
    }
}
