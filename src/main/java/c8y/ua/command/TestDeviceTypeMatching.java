/*
 * Carries a device type id and a root node id, and reports itself as time-consuming.
 */
package c8y.ua.command;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.svenson.JSONProperty;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TestDeviceTypeMatching extends BaseOperation {

	private String deviceTypeId;
	private String rootNodeId;

	@Override
	@JSONProperty(ignore = true)
	public boolean isTimeConsumingOperation() {
		return true;
	}

}
