package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Sent to a device created for a device type: reads the attribute, given as its numeric id in a
 * string, of the nodes mapped for that device and runs the mappings on the values read. The
 * attribute defaults to Value (id 13).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ProcessMappingsForDeviceValues extends BaseRead {
    private String attribute = "13";
}
