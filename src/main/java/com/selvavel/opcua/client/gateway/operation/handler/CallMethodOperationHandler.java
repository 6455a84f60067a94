/*
 * Runs an OPC UA method call for a method-call operation. It resolves the connected client for the
 * operation and calls the requested method. It then rewrites the data type id of each result
 * argument into namespace-URI form, using the client's namespace table. Finally it returns the
 * response, serialized to JSON, as the command result.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.CallMethodOperation;
import c8y.ua.data.MethodArgument;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;

import com.selvavel.opcua.client.NodeIds;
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

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallMethodOperationHandler extends UAOperationHandler<CallMethodOperation> {

    private static final Logger log = LoggerFactory.getLogger(CallMethodOperationHandler.class);

    @Autowired
    public CallMethodOperationHandler(GatewayManager gatewayManager,
                                      ConnectionManager connectionManager,
                                      DeviceControlApi deviceControlApi,
                                      InventoryApi inventoryApi,
                                      UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, CallMethodOperation.class, deviceControlApi, inventoryApi, nodeValidator);
    }

    @Override
    protected HandleInternalResult handleInternal(CallMethodOperation operation) throws OperationExecutionException {
        final MethodRequest request = operation.getRequest();
        // If no client can be resolved, the operation fails with an exception rather than a
        // failure result.
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);

        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }

        OpcuaClient client = clientOptional.get();
        MethodResponse response;
        try {
            // Client errors from the call or the id rewrite are wrapped, so only
            // OperationExecutionException leaves this method.
            response = client.call(request);
            useNsUriForMethod(response, client);
            String jsonValue = OpcuaSerializer.getInstance().toJson(response);
            Command cmd = new Command();
            cmd.setResult(jsonValue);
            return new HandleInternalResult(cmd, true, null);
        } catch (OpcuaClientException e) {
            throw new OperationExecutionException(e);
        }
    }

    private void useNsUriForMethod(MethodResponse method, OpcuaClient client) {
        // A null result list is left as it is. Otherwise each argument's data type id is replaced
        // in place, before the response is serialized.
        if (Objects.nonNull(method.getResult())) {
            for (MethodArgument arg : method.getResult()) {
                arg.setDataTypeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), arg.getDataTypeId()));
            }
        }
    }

    @Override
    protected Set<String> getQueryNodes(CallMethodOperation operation) {
        // The only node checked for this operation is the method's node id. A null id gives an
        // empty set, because Set.of rejects null elements.
        return operation.getRequest().getNodeId() != null ? Set.of(operation.getRequest().getNodeId()) : Set.of();
    }
}
