/*
 * Holds the upload target for a file read: a URI, an optional authorization header, and optional
 * connect and read timeouts. These sit on top of the settings ReadFileOperation holds.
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

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class ReadFileAndUploadOperation extends ReadFileOperation {

	@NotNull
	private String externalUri;

	@Nullable
	private String authorizationHeader;

	@Nullable
	private Integer connectTimeout;

	@Nullable
	private Integer readTimeout;

	/**
	 * This builder has its own name so it does not clash with the builder() inherited from
	 * ReadFileOperation.
	 */
	@Builder(builderMethodName = "readFileAndUploadOperationBuilder")
	public ReadFileAndUploadOperation(GId operationId, GId deviceId, @Nullable Long bufferSize,
			@NotNull String fileNodeId, boolean skipResetPosition, String externalUri, String authorizationHeader,
			Integer connectTimeout, Integer readTimeout) {
		super(operationId, deviceId, bufferSize, fileNodeId, skipResetPosition);
		this.externalUri = externalUri;
		this.authorizationHeader = authorizationHeader;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

}
