/*
 * Handles a ReadNodeAttributes operation by resolving the OPC UA client for the operation's
 * server, reading all attributes of the requested node, and returning them as JSON in a command
 * result. The constructor hands the gateway and connection managers, the device control API and
 * the operation type to the base handler. If the server cannot be resolved, or the read fails, the
 * result is an OperationExecutionException rather than a failed result object.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.ReadNodeAttributes;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.core.NodeAttributes;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadNodeAttributesOperationHandler extends UAOperationHandler<ReadNodeAttributes> {

    private static final Logger log = LoggerFactory.getLogger(ReadNodeAttributesOperationHandler.class);

    @Autowired
    OpcuaSerializer serializer;

    @Autowired
    public ReadNodeAttributesOperationHandler(GatewayManager gatewayManager,
                                              ConnectionManager connectionManager, DeviceControlApi deviceControlApi) {
        super(gatewayManager, connectionManager, ReadNodeAttributes.class, deviceControlApi);
    }

    @Override
    protected HandleInternalResult handleInternal(ReadNodeAttributes operation)
            throws OperationExecutionException {
        final String nodeId = operation.getNode();
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);
        // With no client there is no server to query, so the operation fails here before any node
        // is read.
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }
        final OpcuaClient client = clientOptional.get();
        try {
            NodeAttributes nodeAttributes = client.readAttributes(nodeId);
            final String jsonValue = serializer.toJson(nodeAttributes);
            final Command cmd = new Command();
            // The serialized attributes travel back as the command's result string.
            cmd.setResult(jsonValue);
            // The success flag is true and no message is given, since the JSON result carries
            // everything.
            return new HandleInternalResult(cmd, true, null);
        } catch (final OpcuaClientException e) {
            // Wrapping the client exception keeps the cause attached while converting it to the
            // error type the base handler declares.
            throw new OperationExecutionException(e);

        }
    }
}
