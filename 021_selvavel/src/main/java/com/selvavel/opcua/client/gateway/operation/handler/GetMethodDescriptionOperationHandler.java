/*
 * Reads the description of an OPC UA method from the server connection resolved for the operation
 * and returns it as JSON. Before serializing, it rewrites the method's node id, its parent id and
 * its arguments' data type ids with NodeIds.toNodeIdWithNsUri, using the client's namespace table.
 * A missing client and any client error both end as an OperationExecutionException.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.GetMethodDescriptionOperation;
import c8y.ua.data.MethodArgument;
import c8y.ua.data.MethodDescription;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetMethodDescriptionOperationHandler extends UAOperationHandler<GetMethodDescriptionOperation> {
    private static final Logger log = LoggerFactory.getLogger(GetMethodDescriptionOperationHandler.class);

    @Autowired
    public GetMethodDescriptionOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi) {
        super(gatewayManager, connectionManager, GetMethodDescriptionOperation.class, deviceControlApi);
    }

    @Override
    protected HandleInternalResult handleInternal(GetMethodDescriptionOperation operation) throws OperationExecutionException {
        final String nodeId = operation.getNodeId();
        // This is empty when no client can be resolved for the operation's device, and the
        // operation then fails at once.
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }

        OpcuaClient client = clientOptional.get();
        try {
            final MethodDescription methodDescription = client.getMethodDescription(nodeId);
            // Changes the description in place, so it must run after the read and before
            // serialization for the JSON to carry the rewritten ids.
            useNsUriForMethod(nodeId, methodDescription, client);
            final String jsonValue = OpcuaSerializer.getInstance().toJson(methodDescription);

            Command cmd = new Command();
            cmd.setResult(jsonValue);
            return new HandleInternalResult(cmd, true, null);
        } catch (OpcuaClientException e) {
            // The client exception is kept as the cause.
            throw new OperationExecutionException(e);
        }
    }

    /**
     * The method's own id is rebuilt from the id that was requested, not from the id returned in
     * the description. The parent id is converted only when it is not empty, and a null argument
     * list is skipped. Each argument's data type id is converted.
     */
    private void useNsUriForMethod(String originalNodeId, MethodDescription method, OpcuaClient client) {
        method.setNodeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), originalNodeId));
        // With a single value, isNoneEmpty is true only for a string that is neither null nor
        // empty.
        if (StringUtils.isNoneEmpty(method.getParentNodeId())) {
            method.setParentNodeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), method.getParentNodeId()));
        }
        if (Objects.nonNull(method.getInputArguments())) {
            for (MethodArgument inputArg : method.getInputArguments()) {
                inputArg.setDataTypeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), inputArg.getDataTypeId()));
            }
        }
        if (Objects.nonNull(method.getOutputArguments())) {
            for (MethodArgument outputArg : method.getOutputArguments()) {
                outputArg.setDataTypeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), outputArg.getDataTypeId()));
            }
        }
    }
}
