/*
 * Carries one attribute read from a node: its id, value, range string, status code and source and
 * server timestamps with picosecond parts.
 */
package c8y.ua.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NodeAttribute {

    private Long attributeId;
    private Object value;
    private String ranges;

    private long statusCode;

    private DateTime sourceTimestamp;
    private DateTime serverTimestamp;
    private Long sourcePicoseconds;
    private Long serverPicoseconds;
}
