package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Matches every device type against the server's address space and returns the matching nodes.
 * Deprecated in favour of TestDeviceTypeMatching and DryRunDeviceTypeMatching.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FindMatchingDeviceTypesOperation extends BaseOperation {
}
