/*
 * Operation that carries a device type id and a list of matching root node names, with
 * Lombok-generated accessors that include parent fields.
 */
package c8y.ua.command;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetDeviceTypeApplicationState extends BaseOperation {
    private String deviceTypeId;
    private List<String> matchingRootNodes;
}
