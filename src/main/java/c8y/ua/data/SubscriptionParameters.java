/*
 * Holds the monitoring settings for a subscription: sampling rate, deadband, index ranges, queue
 * size, data-change trigger and discard policy. isValid checks them against the OPC UA stack's
 * enum names and its range syntax, and Lombok generates the accessors, both constructors and the
 * builder.
 */
package c8y.ua.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.galbevo.ua.stack.common.ServiceResultException;
import com.galbevo.ua.stack.core.DataChangeTrigger;
import com.galbevo.ua.stack.core.DeadbandType;
import com.galbevo.ua.stack.utils.NumericRange;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubscriptionParameters extends AbstractDynamicProperties {

    private Long   samplingRate;
    private String deadbandType;
    private Double deadbandValue;
    private String ranges;
    private Long   queueSize;
    @Builder.Default
    private String dataChangeTrigger = "StatusValue";
    @Builder.Default
    private Boolean discardOldest = true;

    @JsonIgnore
    @JSONProperty(ignore = true)
    public boolean isValid() {
        boolean valid = true;

        // The deadband type is checked only when a value is also set, so a name such as "Relative"
        // with a null value still passes.
        if (!Objects.isNull(deadbandType) && !Objects.isNull(deadbandValue)) {
            valid = deadbandType.equals(DeadbandType.Absolute.name()) || deadbandType.equals(DeadbandType.Percent.name())
                    || deadbandType.equals(DeadbandType.None.name());
        }
        // Each later check runs only while valid is still true, and a null trigger skips its
        // check.
        if (valid && Objects.nonNull(dataChangeTrigger)) {
            valid = dataChangeTrigger.equals(DataChangeTrigger.Status.name())
                    || dataChangeTrigger.equals(DataChangeTrigger.StatusValue.name())
                    || dataChangeTrigger.equals(DataChangeTrigger.StatusValueTimestamp.name());
        }
        if (valid && !StringUtils.isEmpty(ranges)) {
            try {
                // Only whether parsing succeeds matters here; the parsed range is dropped, and a
                // ServiceResultException marks the string invalid.
                NumericRange.parse(ranges);
            } catch (ServiceResultException e) {
                valid = false;
            }
        }
        return valid;
    }
}
