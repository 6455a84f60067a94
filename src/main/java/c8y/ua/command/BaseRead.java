/*
 * Adds read parameters to an operation: a max age that defaults to 0.0 and a timestamps-to-return
 * setting that defaults to "Both".
 */
package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class BaseRead extends BaseOperation {
	protected Double maxAge = Double.valueOf(0.0);
	protected String timestampsToReturn = "Both";
}
