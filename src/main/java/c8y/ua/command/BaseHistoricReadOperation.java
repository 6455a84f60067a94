/*
 * Holds the request fields shared by historic read operations: a date range kept as strings, a
 * node id, ranges and a batch size. The two DateTime getters parse those strings each time they
 * are called, and Svenson skips them when writing JSON, so only the raw strings are serialized.
 */
package c8y.ua.command;

import com.selvavel.model.DateTimeConverter;

import lombok.Data;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.svenson.JSONProperty;
import org.svenson.SvensonRuntimeException;

@Data
public abstract class BaseHistoricReadOperation extends BaseOperation {

    private static final Logger log = LoggerFactory.getLogger(BaseHistoricReadOperation.class);

    private String dateFrom;
    private String dateTo;
    private String nodeId;
    private String ranges;
    private Integer batchSize;

    @JSONProperty(ignore = true)
    public DateTime getDateTimeFrom() {
        return convertToDateTime(dateFrom);
    }

    @JSONProperty(ignore = true)
    public DateTime getDateTimeTo() {
        return convertToDateTime(dateTo);
    }

    /**
     * A string the converter rejects is logged and rethrown as a SvensonRuntimeException with one
     * fixed message, so callers see a single exception type for a bad date.
     */
    private DateTime convertToDateTime(String date) {
        String dateErrorMessage = "Historic operation date format is incorrect";
        try {
            return DateTimeConverter.string2Date(date);
        } catch (IllegalArgumentException e) {
            log.error(dateErrorMessage, e);
            throw new SvensonRuntimeException(dateErrorMessage);
        }
    }
}
