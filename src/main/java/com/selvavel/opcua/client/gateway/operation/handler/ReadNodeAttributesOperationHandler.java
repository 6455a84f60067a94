/*
 * Reads the full attribute set of one OPC UA node and returns it as JSON in the operation result.
 * handleInternal resolves the client for the operation, calls readAttributes, serializes the
 * result with the field-injected OpcuaSerializer, and wraps the JSON in a Command returned as a
 * successful result. Client errors are rethrown as OperationExecutionException. getQueryNodes
 * reports the single node, or no nodes when none is given.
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
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.core.NodeAttributes;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadNodeAttributesOperationHandler extends UAOperationHandler<ReadNodeAttributes> {

    private static final Logger log = LoggerFactory.getLogger(ReadNodeAttributesOperationHandler.class);

    /**
     * This field is injected by Spring after the constructor runs. It is first used in
     * handleInternal, which runs only after the bean is fully built.
     */
    @Autowired
    OpcuaSerializer serializer;

    @Autowired
    public ReadNodeAttributesOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            InventoryApi inventoryApi,
            UAOperationNodeValidator nodeValidator) {

        super(gatewayManager, connectionManager, ReadNodeAttributes.class, deviceControlApi, inventoryApi, nodeValidator);
    }

    @Override
    protected HandleInternalResult handleInternal(ReadNodeAttributes operation) throws OperationExecutionException {
        String nodeId = operation.getNode();
        Optional<OpcuaClient> clientOptional = resolveClient(operation);
        // An unresolvable client is reported by throwing, not by returning a failed result.
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }
        OpcuaClient client = clientOptional.get();
        try {
            NodeAttributes nodeAttributes = client.readAttributes(nodeId);
            String jsonValue = serializer.toJson(nodeAttributes);
            Command cmd = new Command();
            // The serialized attributes become the command's result string. The result is flagged
            // true with no failure reason.
            cmd.setResult(jsonValue);
            return new HandleInternalResult(cmd, true, null);

        } catch (OpcuaClientException e) {
            // The client exception is kept as the cause, so the underlying OPC UA error is not
            // lost.
            throw new OperationExecutionException(e);
        }
    }

    @Override
    protected Set<String> getQueryNodes(ReadNodeAttributes operation) {
        // Set.of rejects null elements, so the null check is required: a null node gives an empty
        // set instead of a NullPointerException.
        return operation.getNode() != null ? Set.of(operation.getNode()) : Set.of();
    }
}
