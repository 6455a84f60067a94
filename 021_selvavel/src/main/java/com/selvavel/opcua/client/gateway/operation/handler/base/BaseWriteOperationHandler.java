/*
 * Performs one write to the UA server for the operation's device and stores the server's response
 * as the command result. Subclasses supply only the WriteData. handleInternal resolves the
 * connected client, writes, serializes the WriteResponse to JSON and reports success.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;
import c8y.ua.command.BaseOperation;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.model.WriteData;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.core.WriteResponse;

import java.util.Optional;

public abstract class BaseWriteOperationHandler<T extends BaseOperation> extends UAOperationHandler<T> {

    /**
     * Protected, so subclasses can also use it.
     */
    protected final OpcuaSerializer serializer;

    public BaseWriteOperationHandler(GatewayManager gatewayManager,
                                     ConnectionManager connectionManager,
                                     Class<T> supportedOperationType,
                                     DeviceControlApi deviceControlApi,
                                     OpcuaSerializer serializer) {
        super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi);
        this.serializer = serializer;
    }

    /**
     * Called only after a connected client has been found for the operation's device.
     */
    protected abstract WriteData getWriteData(T operation);

    @Override
    protected HandleInternalResult handleInternal(T operation) throws OperationExecutionException {
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }

        OpcuaClient client = clientOptional.get();
        try {
            WriteResponse response = client.write(getWriteData(operation));
            Command command = new Command();
            // The whole response, including any per-node status codes, is serialized as it is.
            // Those codes are not inspected, so the operation is reported successful whenever
            // write returns.
            command.setResult(serializer.toJson(response));
            return new HandleInternalResult(command, true, null);
        } catch (OpcuaClientException e) {
            throw new OperationExecutionException(e);
        }

    }

}
