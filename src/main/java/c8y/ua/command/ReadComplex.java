/*
 * Read operation that carries a map of string maps named nodeAttrs and is marked as expiring. It
 * reports itself as time-consuming, where the base class returns false.
 */
package c8y.ua.command;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ExpiringOperation
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReadComplex extends BaseRead {
	private Map<String, Map<String, String>> nodeAttrs;

	@Override
	public boolean isTimeConsumingOperation() {
		return true;
	}
}
