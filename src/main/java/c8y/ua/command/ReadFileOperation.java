/*
 * Holds the node id, optional buffer size and skip-reset flag for a file read, and reports itself
 * as time-consuming.
 */
package c8y.ua.command;

import com.selvavel.model.idtype.GId;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.svenson.JSONProperty;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class ReadFileOperation extends BaseOperation {

	@Nullable
	private Long bufferSize;

	@NotNull
	private String fileNodeId;

	private boolean skipResetPosition = false;

	@Builder
	public ReadFileOperation(GId operationId, GId deviceId,
			@Nullable Long bufferSize, @NotNull String fileNodeId, boolean skipResetPosition) {
		super(operationId, deviceId);
		this.bufferSize = bufferSize;
		this.fileNodeId = fileNodeId;
		this.skipResetPosition = skipResetPosition;
	}

	@Override
	@JSONProperty(ignore = true)
	public boolean isTimeConsumingOperation() {
		return true;
	}

}
