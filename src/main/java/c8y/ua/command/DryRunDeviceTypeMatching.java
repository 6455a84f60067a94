package c8y.ua.command;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * This class is for verifying configuration using the device type matching strategy
 *
 */
@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class DryRunDeviceTypeMatching extends BaseOperation {
    /**
     * The device type checked by this verification. Equality also compares the BaseOperation
     * fields.
     */
    private String deviceTypeId;
}
