/*
 * Value holder pairing a numeric status code with optional source and server timestamps and a map
 * of named value fields.
 */
package c8y.ua.data;

import com.selvavel.model.util.Alias;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@Alias("c8y_ua_DataValue")
public class C8YDataValue {
    private long statusCode;
    /**
     * Timestamps are boxed so they can be absent, while the primitive status code reads 0 when
     * unset.
     */
    private Long sourceTimestamp;
    private Long serverTimestamp;
    private Map<String, Object> value;

    public C8YDataValue() {
    }

    public C8YDataValue(long statusCode, Long sourceTimestamp, Long serverTimestamp, Map<String, Object> value) {
        this.statusCode = statusCode;
        this.sourceTimestamp = sourceTimestamp;
        this.serverTimestamp = serverTimestamp;
        this.value = value;
    }
}
