/*
 * Holds the settings for one subscription: sampling rate, deadband type and value, an index range
 * string, queue size, data change trigger and queue discard policy. Jackson writes only the fields
 * that are not null. isValid checks the text fields against the names of the stack's enums and the
 * range syntax.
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
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SubscriptionParameters extends AbstractDynamicProperties {
    private Long samplingRate;
    private String deadbandType;
    private Double deadbandValue;
    private String ranges;
    private Long queueSize;
    @Builder.Default
    private String dataChangeTrigger = DataChangeTrigger.StatusValue.name();
    @Builder.Default
    private Boolean discardOldest = true;

    /**
     * Both annotations keep this check out of Jackson and svenson output, so the getter-style name
     * never becomes a JSON property.
     */
    @JsonIgnore
    @JSONProperty(ignore = true)
    public boolean isValid() {
        boolean valid = true;

        // The type is checked only when a value is present too: "Absolute" with 0.5 passes, "Foo"
        // with 0.5 fails, and "Foo" with a null value passes.
        if (!Objects.isNull(deadbandType) && !Objects.isNull(deadbandValue)) {
            valid = deadbandType.equals(DeadbandType.Absolute.name()) ||
                    deadbandType.equals(DeadbandType.Percent.name()) ||
                    deadbandType.equals(DeadbandType.None.name());
        }

        // Each later check runs only while valid is still true, so the first failure decides the
        // result.
        if (valid && Objects.nonNull(dataChangeTrigger)) {
            valid = dataChangeTrigger.equals(DataChangeTrigger.Status.name()) ||
                    dataChangeTrigger.equals(DataChangeTrigger.StatusValue.name()) ||
                    dataChangeTrigger.equals(DataChangeTrigger.StatusValueTimestamp.name());
        }

        // A null or empty range skips parsing; the parsed range is thrown away, and only whether
        // parsing throws matters.
        if (valid && !StringUtils.isEmpty(ranges)) {
            try {
                NumericRange.parse(ranges);
            } catch (ServiceResultException e) {
                valid = false;
            }
        }

        return valid;
    }
}
