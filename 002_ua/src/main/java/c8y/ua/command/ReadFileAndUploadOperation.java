package c8y.ua.command;

import com.selvavel.model.idtype.GId;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An operation that reads a file and uploads its content directly to an external URI.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ReadFileAndUploadOperation extends ReadFileOperation {


    @NotNull
    private String externalUri;
    @Nullable
    private String authorizationHeader;
    @Nullable
    private Integer connectTimeout;
    @Nullable
    private Integer readTimeout;

    // Builder method is declared by hand so it does not clash with ReadFileOperation.builder()
    @Builder(builderMethodName = "")
    public ReadFileAndUploadOperation(GId operationId, GId deviceId, @Nullable Long bufferSize, @NotNull String fileNodeId, boolean skipResetPosition,
                                      String externalUri, String authorizationHeader, Integer connectTimeout, Integer readTimeout) {
        // The superclass constructor must run first, so the inherited read settings are set before
        // the upload fields.
        super(operationId, deviceId, bufferSize, fileNodeId, skipResetPosition);
        this.externalUri = externalUri;
        this.authorizationHeader = authorizationHeader;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * A static builder() here would hide ReadFileOperation.builder() with a different return type,
     * which Java rejects, so this builder gets its own name.
     */
    public static ReadFileAndUploadOperationBuilder readFileAndUploadOperationBuilder() {
        return new ReadFileAndUploadOperationBuilder();
    }


}
