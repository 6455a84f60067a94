/*
 * Carries a request to read one file node, with the node id, an optional buffer size and a flag to
 * skip resetting the read position, and always reports itself as time-consuming.
 */
package c8y.ua.command;

import com.selvavel.model.idtype.GId;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.svenson.JSONProperty;

/**
 * Operation to read the content of a file node.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ReadFileOperation extends BaseOperation
{

    @Nullable
    private Long bufferSize;
    @NotNull
    private String fileNodeId;
    /**
     * Stays false when built through the no-argument constructor.
     */
    private boolean skipResetPosition = false;

    /**
     * The empty method name stops Lombok generating the static builder method, so builder() below
     * supplies it.
     */
    @Builder(builderMethodName = "")
    public ReadFileOperation(GId operationId, GId deviceId, @Nullable Long bufferSize, @NotNull String fileNodeId, boolean skipResetPosition) {
        super(operationId, deviceId);
        this.bufferSize = bufferSize;
        this.fileNodeId = fileNodeId;
        this.skipResetPosition = skipResetPosition;
    }

    @Override
    @JSONProperty(ignore=true)
    public boolean isTimeConsumingOperation()
    {
        return true;
    }

    public static ReadFileOperationBuilder builder() {
        return new ReadFileOperationBuilder();
    }

}
