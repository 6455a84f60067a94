/*
 * A node-aware operation with a skipSync flag that stays false unless set. It reports itself as
 * time-consuming.
 */
package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.svenson.JSONProperty;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ScanAddressSpace extends NodeAwareOperation {

	private boolean skipSync = false;

	@Override
	@JSONProperty(ignore = true)
	public boolean isTimeConsumingOperation() {
		return true;
	}
}
