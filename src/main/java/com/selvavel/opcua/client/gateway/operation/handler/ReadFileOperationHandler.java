/*
 * Copies a file exposed as an OPC UA file node into platform binary storage. The handler finds the
 * connection by device id and clamps the chunk size. It calls the node's Open method to get a
 * handle and can reset the position to 0. It then calls Read repeatedly, appending each chunk to a
 * temp file, uploads that file and always calls Close on the handle. Each file method (Open, Read,
 * SetPosition, Close) is found by name on the file node, trying a plain qualified name first and
 * then the file node's own namespace.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.Node;
import c8y.ua.command.ReadFileOperation;
import c8y.ua.data.MethodArgument;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.client.gateway.platform.repository.BinariesRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.builtintypes.ByteString;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.OpenFileMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadFileOperationHandler extends UAOperationHandler<ReadFileOperation> {

    private static final Logger log = LoggerFactory.getLogger(ReadFileOperationHandler.class);

    /**
     * Chunk size used when the operation gives none: 1,000,000 bytes per Read call.
     */
    private static final long DEFAULT_BUFFER_SIZE = 1000 * 1000;
    /**
     * Upper cap on a requested chunk size: 10,000,000 bytes; anything larger is clamped down to
     * this.
     */
    private static final long MAX_ALLOWED_BUFFER_IN_BYTES = 10 * 1000 * 1000;

    /**
     * Type set on the managed object that wraps each uploaded binary.
     */
    private static final String OPCUA_FILE_TYPE = "ua-file-type";

    private final BinariesRepository binariesRepository;

    @Autowired
    public ReadFileOperationHandler(final GatewayManager gatewayManager,
                                    final ConnectionManager connectionManager, final DeviceControlApi deviceControlApi,
                                    final BinariesRepository binariesRepository) {
        super(gatewayManager, connectionManager, ReadFileOperation.class, deviceControlApi);
        this.binariesRepository = binariesRepository;
    }

    @Override
    @SneakyThrows
    protected HandleInternalResult handleInternal(final ReadFileOperation operation) {
        // The device id's value identifies the server. A missing connection is reported as a
        // failed result, not thrown.
        final Optional<OpcuaClient> connection = connectionManager
                .getConnection(ServerIdentifier.of(operation.getDeviceId().getValue()));
        if (!connection.isPresent()) {
            return new HandleInternalResult(null, false, "Server not connected");
        }
        // Examples: a null size gives 1,000,000, 500 stays 500, and 25,000,000 is clamped below to
        // 10,000,000.
        long bufferSize = Objects.isNull(operation.getBufferSize()) ? DEFAULT_BUFFER_SIZE :
                operation.getBufferSize();
        if (bufferSize > MAX_ALLOWED_BUFFER_IN_BYTES) {
            log.warn("Provided buffer size is too big, using the maximum-allowed one: {} bytes",
                    MAX_ALLOWED_BUFFER_IN_BYTES);
            bufferSize = MAX_ALLOWED_BUFFER_IN_BYTES;
        }
        final OpcuaClient client = connection.get();
        // The file is opened before the try so the finally can close this handle. If opening
        // fails, nothing is open and the exception leaves directly, via @SneakyThrows.
        final UnsignedInteger fileHandle = openFileForRead(client, operation.getFileNodeId());
        try {
            // By default reading starts from position 0. Skipping the reset continues from
            // wherever the server's position for this handle currently is.
            if (!operation.isSkipResetPosition()) {
                log.info("Resetting position for file: {}", operation.getFileNodeId());
                resetPosition(client, operation.getFileNodeId(), fileHandle);
            }
            log.info("Start reading file: {}", operation.getFileNodeId());
            // The Read method node is looked up once and reused for every chunk.
            final Node readFileMethodNode = findFileMethodNode(client, operation.getFileNodeId(), "Read");
            if (Objects.isNull(readFileMethodNode)) {
                throw new OperationExecutionException(String.format("Unable to find the Read method of file: %s",
                        operation.getFileNodeId()));
            }
            // The temp file must exist before the loop, because readMore writes with APPEND only
            // and no CREATE option. It is deleted once reading and uploading end.
            final Path localFilePath = Files.createTempFile("opcua-files-", null);
            try {
                int bytesRead;
                do {
                    bytesRead = readMore(client, operation.getFileNodeId(), readFileMethodNode, fileHandle,
                            bufferSize, localFilePath);
                    if (log.isDebugEnabled() && bytesRead > 0) {
                        log.debug("Read {} bytes", bytesRead);
                    }
                } while (bytesRead > 0 && bytesRead >= bufferSize);
                log.info("Read file completed!");
                uploadFile(operation.getFileNodeId(), localFilePath);
            } finally {
                // The temp file is removed even when reading or uploading throws.
                Files.deleteIfExists(localFilePath);
            }
        } catch (final OpcuaClientException | IOException e) {
            throw new OperationExecutionException(e);
        } finally {
            // Close runs on every path once the file has been opened, including errors.
            closeFile(client, operation.getFileNodeId(), fileHandle);
        }
        return new HandleInternalResult(new Command("Read file completed"), true, "");
    }

    /**
     * Calls Open with mode Read and returns the first output argument as the file handle. An
     * UnsignedInteger is used directly; any other value is parsed from its string form.
     */
    protected UnsignedInteger openFileForRead(final OpcuaClient client,
                                              final String fileNodeId) throws OpcuaClientException, OperationExecutionException {
        log.info("Opening file for read: {}", fileNodeId);
        final Node openMethodNode = findFileMethodNode(client, fileNodeId, "Open");
        if (Objects.isNull(openMethodNode)) {
            throw new OperationExecutionException(String.format("Unable to find the Open method of file: %s",
                    fileNodeId));
        }
        final MethodArgument mode = MethodArgument.basic(Identifiers.Byte, "Mode",
                OpenFileMode.Read.getValue());
        final MethodResponse response = client.call(MethodRequest.rawResponse(
                fileNodeId, openMethodNode.getNodeId(), mode));
        if (response.getResult().size() >= 1) {
            final MethodArgument output = response.getResult().get(0);
            if (!Objects.isNull(output.getRawValue())) {
                if (output.getRawValue() instanceof UnsignedInteger) {
                    return (UnsignedInteger) output.getRawValue();
                } else {
                    return UnsignedInteger.parseUnsignedInteger(output.getRawValue().toString());
                }
            }
        }
        // Reached when the response has no outputs or the first output is null.
        throw new OpcuaClientException(String.format("Unable to open file, method response: %s", response));
    }

    /**
     * Calls Close with the handle. A missing Close method is only logged, so cleanup does not fail
     * for that reason.
     */
    protected void closeFile(final OpcuaClient client, final String fileNodeId,
                             final UnsignedInteger fileHandle) throws OpcuaClientException {
        log.info("Closing file: {}, file handle: {}", fileNodeId, fileHandle);
        final Node closeMethodNode = findFileMethodNode(client, fileNodeId, "Close");
        if (Objects.isNull(closeMethodNode)) {
            log.warn("Unable to find Close method for file: {}", fileNodeId);
            return;
        }
        final MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32,
                "FileHandle", fileHandle);
        client.call(MethodRequest.rawResponse(fileNodeId, closeMethodNode.getNodeId(), fileHandleArg));
    }

    /**
     * Calls SetPosition with position 0 for the handle. If the method is absent, the reset is
     * skipped with a warning and reading begins at the current position.
     */
    protected void resetPosition(final OpcuaClient client, final String fileNodeId,
                                 final UnsignedInteger fileHandle) throws OpcuaClientException {
        log.info("Resetting position for file: {}, file handle: {}", fileNodeId, fileHandle);
        final Node setPositionMethod = findFileMethodNode(client, fileNodeId, "SetPosition");
        if (Objects.isNull(setPositionMethod)) {
            log.warn("Unable to find SetPosition method for file: {}, skipped resetting position", fileNodeId);
            return;
        }
        final MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32,
                "FileHandle", fileHandle.toString());
        final MethodArgument position = MethodArgument.basic(Identifiers.UInt64, "Position",
                0);
        client.call(MethodRequest.rawResponse(fileNodeId, setPositionMethod.getNodeId(), fileHandleArg,
                position));
    }

    /**
     * Performs one Read call asking for up to bufferSize bytes and appends the returned bytes to
     * the temp file. It returns their count, or 0 when there is no output or the buffer is null or
     * empty, which ends the caller's loop.
     */
    private int readMore(final OpcuaClient client, final String fileNodeId,
                         final Node readMethodNode, final UnsignedInteger fileHandle, final long bufferSize,
                         final Path localFilePath) throws OpcuaClientException, IOException {
        final MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32,
                "FileHandle", fileHandle);
        final MethodArgument lengthArg = MethodArgument.basic(Identifiers.Int32, "Length", bufferSize);
        final MethodResponse response = client.call(MethodRequest.rawResponse(fileNodeId,
                readMethodNode.getNodeId(), fileHandleArg, lengthArg));
        if (response.getResult().size() >= 1) {
            final MethodArgument output = response.getResult().get(0);
            // The first output argument is taken as the ByteString holding this chunk.
            final ByteString buffer = (ByteString) output.getRawValue();
            if (!Objects.isNull(buffer) && buffer.getLength() > 0) {
                Files.write(localFilePath, buffer.getValue(), StandardOpenOption.APPEND);
                return buffer.getLength();
            }
        }
        return 0;
    }

    /**
     * Wraps the upload in a managed object typed as a file, named with the node id, and streams
     * the temp file's contents to the binaries repository. Deleting the file afterwards is
     * compatible with the caller's later deleteIfExists, which simply finds nothing.
     */
    private void uploadFile(final String node, final Path localFilePath) throws IOException {
        log.info("Uploading file: {}", node);
        final ManagedObjectRepresentation wrapper = new ManagedObjectRepresentation();
        wrapper.setType(OPCUA_FILE_TYPE);
        wrapper.setName(node);
        binariesRepository.uploadFile(wrapper, Files.newInputStream(localFilePath));
        Files.deleteIfExists(localFilePath);
    }

    /**
     * Looks up a method child of the file node by browse name. It first uses the name parsed as a
     * qualified name and, if that finds nothing, retries with the file node's namespace index. It
     * returns null when neither matches, and each caller decides whether that is fatal.
     */
    private Node findFileMethodNode(final OpcuaClient client, final String nodeId,
                                    final String simpleName) throws OpcuaClientException {
        Node methodNode = client.findMethodNode(nodeId, QualifiedName.parseQualifiedName(simpleName));
        if (Objects.isNull(methodNode)) {
            final int nsIndex = NodeIds.parseNodeId(nodeId).getNamespaceIndex();
            methodNode = client.findMethodNode(nodeId, new QualifiedName(nsIndex, simpleName));
        }
        return methodNode;
    }
}
