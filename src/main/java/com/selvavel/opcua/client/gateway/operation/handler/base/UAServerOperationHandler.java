/*
 * Base for operation handlers that act on an OPC UA server connection, keeping the gateway and
 * connection managers for subclasses. resolveClient finds the connection by using the operation's
 * device id as the server identifier, and failWithReason builds an unsuccessful result carrying a
 * failure reason.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.ua.command.BaseOperation;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UAServerOperationHandler<T extends BaseOperation> extends OperationHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(UAServerOperationHandler.class);

    protected final ConnectionManager connectionManager;
    protected final GatewayManager gatewayManager;

    public UAServerOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi) {
        super(deviceControlApi, supportedOperationType);
        this.gatewayManager = gatewayManager;
        this.connectionManager = connectionManager;
    }

    protected Optional<OpcuaClient> resolveClient(T operation) {
        // An empty Optional means no connection is currently held for that device id.
        return connectionManager.getConnection(new ServerIdentifier(operation.getDeviceId()));
    }

    /**
     * Builds a result marked unsuccessful with the given reason and no other fields set.
     */
    protected HandleInternalResult failWithReason(String reason) {
        HandleInternalResult result = new HandleInternalResult();
        result.setSuccessful(false);
        result.setFailureReason(reason);

        return result;
    }
}
