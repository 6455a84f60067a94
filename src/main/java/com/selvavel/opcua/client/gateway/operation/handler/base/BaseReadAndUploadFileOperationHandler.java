/*
 * Reads an OPC UA file node into a local temporary file by calling the node's Open, SetPosition,
 * Read and Close methods, then hands that file to a subclass for upload. handleInternal drives the
 * order: resolve the server connection, open the file to get a handle, optionally rewind to
 * position 0, call Read repeatedly and append each chunk to the temp file, then call uploadFile.
 * The handle returned by Open is passed to every later method call. Close and temp-file deletion
 * run in finally blocks, so they happen whether reading and uploading succeed or throw.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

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
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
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
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class BaseReadAndUploadFileOperationHandler<T extends ReadFileOperation> extends UAOperationHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(BaseReadAndUploadFileOperationHandler.class);

    private static final String OPCUA_FILES = "opcua-files-";
    /**
     * Chunk length requested per Read call when the operation gives none, one million bytes.
     */
    private static final long DEFAULT_BUFFER_SIZE = 1000_000L;
    /**
     * Upper bound on the requested chunk length; larger requested sizes are lowered to this value
     * rather than rejected.
     */
    private static final long MAX_ALLOWED_BUFFER_IN_BYTES = 10_000_000L;
    private static final String OPCUA_FILE_TYPE = "ua-file-type";

    @Autowired
    public BaseReadAndUploadFileOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi,
            InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi, inventoryApi, nodeValidator);
    }

    @Override
    @SneakyThrows
    public HandleInternalResult handleInternal(T operation) {
        // Without a live connection for the operation's device the handler returns an unsuccessful
        // result without throwing.
        Optional<OpcuaClient> connection = resolveClient(operation);
        if (!connection.isPresent()) {
            return new HandleInternalResult(null, false, "Server not connected");
        }

        // Example: a null buffer size gives 1,000,000, and a requested 25,000,000 is logged and
        // capped to 10,000,000.
        long bufferSize = Objects.isNull(operation.getBufferSize()) ? DEFAULT_BUFFER_SIZE : operation.getBufferSize();
        if (bufferSize > MAX_ALLOWED_BUFFER_IN_BYTES) {
            log.warn("Provided buffer size is too big, using the maximum-allowed one: {} bytes", MAX_ALLOWED_BUFFER_IN_BYTES);
            bufferSize = MAX_ALLOWED_BUFFER_IN_BYTES;
        }

        OpcuaClient client = connection.get();
        // Opening happens before the try block, so if Open fails no Close is attempted and no temp
        // file exists yet.
        UnsignedInteger fileHandle = openFileForRead(client, operation.getFileNodeId());
        Path localFilePath = null;

        try {
            // Unless the operation asks to skip it, the position is set to 0 so reading starts at
            // the beginning of the file even if the server kept an earlier position.
            if (!operation.isSkipResetPosition()) {
                log.info("Resetting position for file: {}", operation.getFileNodeId());
                resetPosition(client, operation.getFileNodeId(), fileHandle);
            }

            log.info("Start reading file: {}", operation.getFileNodeId());
            Node readFileMethodNode = findFileMethodNode(client, operation.getFileNodeId(), "Read");
            if (Objects.isNull(readFileMethodNode)) {
                throw new OperationExecutionException(String.format("Unable to find the Read method of file: %s", operation.getFileNodeId()));
            }

            int bytesRead;
            // The temp file is created empty; readMore opens it with APPEND on every chunk, which
            // requires the file to already exist.
            localFilePath = Files.createTempFile(OPCUA_FILES, null);
            // keep reading while the server returns full buffers
            do {
                // Example with a buffer of 1,000,000 and a 2,500,000-byte file: reads return
                // 1,000,000, 1,000,000 and 500,000, and the short third chunk ends the loop. An
                // empty or missing chunk returns 0 and also ends it.
                bytesRead = readMore(client, operation.getFileNodeId(), readFileMethodNode, fileHandle, bufferSize, localFilePath);
                if (bytesRead > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Read {} bytes", bytesRead);
                    }
                }
            } while (bytesRead > 0 && bytesRead >= bufferSize);

            log.info("Read file completed!");

            uploadFile(operation, localFilePath);

        } catch (OpcuaClientException | IOException e) {
            throw new OperationExecutionException(e);
        } finally {
            // The inner finally deletes the temp file even when the Close call itself throws.
            try {
                closeFile(client, operation.getFileNodeId(), fileHandle);
            } finally {
                if (localFilePath != null) {
                    Files.deleteIfExists(localFilePath);
                }
            }
        }

        // Only reached after the upload returned without throwing, so success here means read and
        // upload both completed.
        return new HandleInternalResult(new Command("Read file completed"), true, "");
    }

    /**
     * Calls the file node's Open method in read mode and returns the handle from its first output
     * argument.
     */
    protected UnsignedInteger openFileForRead(OpcuaClient client, String fileNodeId) throws OpcuaClientException, OperationExecutionException {
        log.info("Opening file for read: {}", fileNodeId);
        Node openMethodNode = findFileMethodNode(client, fileNodeId, "Open");
        if (Objects.isNull(openMethodNode)) {
            throw new OperationExecutionException(String.format("Unable to find the Open method of file: %s", fileNodeId));
        }

        MethodArgument mode = MethodArgument.basic(Identifiers.Byte, "Mode", OpenFileMode.Read.getValue());
        MethodResponse response = client.call(MethodRequest.rawResponse(fileNodeId, openMethodNode.getNodeId(), mode));
        if (response.getResult().size() >= 1) {
            MethodArgument output = response.getResult().get(0);
            if (!Objects.isNull(output.getRawValue())) {
                // The handle may arrive as an UnsignedInteger or as some other value whose string
                // form is parsed as one.
                return (output.getRawValue() instanceof UnsignedInteger) ?
                        (UnsignedInteger) output.getRawValue() :
                        UnsignedInteger.parseUnsignedInteger(output.getRawValue().toString());
            }
        }

        // Reached when the response has no output or a null first output, so a missing handle is
        // reported as a client error.
        throw new OpcuaClientException(String.format("Unable to open file, method response: %s", response));
    }

    /**
     * A missing Close method is only logged, which keeps the cleanup in handleInternal from
     * failing for that reason.
     */
    protected void closeFile(OpcuaClient client, String fileNodeId, UnsignedInteger fileHandle) throws OpcuaClientException {
        log.info("Closing file: {}, file handle: {}", fileNodeId, fileHandle);
        Node closeMethodNode = findFileMethodNode(client, fileNodeId, "Close");
        if (Objects.isNull(closeMethodNode)) {
            log.warn("Unable to find Close method for file: {}", fileNodeId);
            return;
        }

        MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32, "FileHandle", fileHandle);
        client.call(MethodRequest.rawResponse(fileNodeId, closeMethodNode.getNodeId(), fileHandleArg));
    }

    /**
     * Moves the read position of the open handle back to byte 0; a missing SetPosition method is
     * logged and the rewind is skipped.
     */
    protected void resetPosition(OpcuaClient client, String fileNodeId, UnsignedInteger fileHandle) throws OpcuaClientException {
        log.info("Resetting position for file: {}, file handle: {}", fileNodeId, fileHandle);
        Node setPositionMethod = findFileMethodNode(client, fileNodeId, "SetPosition");
        if (Objects.isNull(setPositionMethod)) {
            log.warn("Unable to find SetPosition method for file: {}, skipped resetting position", fileNodeId);
            return;
        }

        MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32, "FileHandle", fileHandle.toString());
        MethodArgument position = MethodArgument.basic(Identifiers.UInt64, "Position", 0);
        client.call(MethodRequest.rawResponse(fileNodeId, setPositionMethod.getNodeId(), fileHandleArg, position));
    }

    /**
     * Performs one Read call for up to bufferSize bytes, appends any returned bytes to the local
     * file and returns how many were written.
     */
    private int readMore(OpcuaClient client, String fileNodeId, Node readMethodNode, UnsignedInteger fileHandle, long bufferSize, Path localFilePath)
            throws OpcuaClientException, IOException {
        MethodArgument fileHandleArg = MethodArgument.basic(Identifiers.UInt32, "FileHandle", fileHandle);
        MethodArgument lengthArg = MethodArgument.basic(Identifiers.Int32, "Length", bufferSize);
        MethodResponse response = client.call(MethodRequest.rawResponse(fileNodeId, readMethodNode.getNodeId(), fileHandleArg, lengthArg));
        if (response.getResult().size() >= 1) {
            MethodArgument output = response.getResult().get(0);
            ByteString buffer = (ByteString) output.getRawValue();
            // A null or zero-length ByteString is treated the same as no output, which the
            // caller's loop reads as end of file.
            if (!Objects.isNull(buffer) && buffer.getLength() > 0) {
                Files.write(localFilePath, buffer.getValue(), StandardOpenOption.APPEND);
                return buffer.getLength();
            }
        }

        return 0;
    }

    /**
     * Receives the fully written temp file; it is deleted after this returns or throws, so
     * implementations must finish using it within the call.
     */
    protected abstract void uploadFile(T operation, Path localFilePath) throws IOException, OperationExecutionException;

    /**
     * Looks up a method child of the file node by browse name, first with the name as parsed and
     * then, if not found, with the namespace index of the file node itself.
     */
    private Node findFileMethodNode(OpcuaClient client, String nodeId, String simpleName) throws OpcuaClientException {
        Node methodNode = client.findMethodNode(nodeId, QualifiedName.parseQualifiedName(simpleName));
        if (Objects.isNull(methodNode)) {
            // Example: for file node "ns=2;s=Log" and name "Read", the retry searches for the
            // qualified name with namespace index 2 and name "Read".
            int nsIndex = NodeIds.parseNodeId(nodeId).getNamespaceIndex();
            methodNode = client.findMethodNode(nodeId, new QualifiedName(nsIndex, simpleName));
        }

        return methodNode;
    }

    /**
     * Only the file node is reported for validation; an operation without a file node id yields an
     * empty set.
     */
    @Override
    protected Set<String> getQueryNodes(ReadFileOperation operation) {
        return operation.getFileNodeId() != null ? Set.of(operation.getFileNodeId()) : Set.of();
    }
}
