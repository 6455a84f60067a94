/*
 * Adds two things to the base handler: a lookup of the UA server connection for an operation's
 * device, and a helper that builds a failed result.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.ua.command.BaseOperation;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Optional;

public abstract class UAOperationHandler<T extends BaseOperation> extends OperationHandler<T> {

    protected final ConnectionManager connectionManager;
    protected final GatewayManager gatewayManager;

    public UAOperationHandler(GatewayManager gatewayManager,
                              ConnectionManager connectionManager,
                              Class<T> supportedOperationType,
                              DeviceControlApi deviceControlApi) {
        super(deviceControlApi, supportedOperationType);
        this.gatewayManager = gatewayManager;
        this.connectionManager = connectionManager;
   }

    protected Optional<OpcuaClient> resolveClient(final T operation) {
        // The operation's device id serves as the server identifier. An empty Optional means no
        // connection was found, and the read, write and history handlers turn that into an
        // exception.
        return connectionManager.getConnection(new ServerIdentifier(operation.getDeviceId()));
    }

    protected HandleInternalResult failWithReason(final String reason) {
        // Leaves the command null, so the failed update carries only the reason.
        final HandleInternalResult result = new HandleInternalResult();
        result.setSuccessful(false);
        result.setFailureReason(reason);
        return result;
    }

}
