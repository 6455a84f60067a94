package c8y.ua.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of testing one device type against one root node: whether it matches and, if not, the
 * first reason found.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceTypeMatchingDiagnostic {

    private boolean matches;
    private String reason;

    public DeviceTypeMatchingDiagnostic(boolean matches) {
        this.matches = matches;
    }

    public static DeviceTypeMatchingDiagnostic nonMatch(String reason) {
        return new DeviceTypeMatchingDiagnostic(false, reason);
    }
}
