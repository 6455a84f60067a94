/*
 * Reads the description of an OPC UA method node from a connected server and returns it as JSON in
 * a Command result. handleInternal resolves the client for the operation and fetches the method
 * description. Before serializing, it rewrites the node ids in that description into namespace-URI
 * form, using the client's namespace table, so the JSON carries that form. getQueryNodes reports
 * the one node the operation names.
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
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetMethodDescriptionOperationHandler extends UAOperationHandler<GetMethodDescriptionOperation> {
    private static final Logger log = LoggerFactory.getLogger(GetMethodDescriptionOperationHandler.class);

    @Autowired
    public GetMethodDescriptionOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
                                                DeviceControlApi deviceControlApi, InventoryApi inventoryApi,
                                                UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, GetMethodDescriptionOperation.class, deviceControlApi, inventoryApi, nodeValidator);
    }

    @Override
    protected HandleInternalResult handleInternal(GetMethodDescriptionOperation operation) throws OperationExecutionException {
        String nodeId = operation.getNodeId();
        Optional<OpcuaClient> clientOptional = resolveClient(operation);
        // With no resolvable or connected client the operation fails before any call to the
        // server.
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }
        OpcuaClient client = clientOptional.get();
        try {
            MethodDescription methodDescription = client.getMethodDescription(nodeId);
            // This must run before toJson, because the description object is changed in place and
            // serialized afterwards.
            useNsUriForMethod(nodeId, methodDescription, client);
            String jsonValue = OpcuaSerializer.getInstance().toJson(methodDescription);
            Command cmd = new Command();
            cmd.setResult(jsonValue);
            return new HandleInternalResult(cmd, true, null);
        } catch (OpcuaClientException e) {
            throw new OperationExecutionException(e);
        }
    }

    private void useNsUriForMethod(String originalNodeId, MethodDescription method, OpcuaClient client) {
        // The description's own id is rebuilt from the node id the operation asked for, not from
        // an id the server returned.
        method.setNodeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), originalNodeId));
        // isNoneEmpty on a single value is true only when it is non-null and non-empty, so an
        // absent parent id is left untouched.
        if (StringUtils.isNoneEmpty(method.getParentNodeId())) {
            method.setParentNodeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), method.getParentNodeId()));
        }
        // A null argument list is skipped. Otherwise each argument's data type id is converted in
        // place, and the same applies to output arguments below.
        if (Objects.nonNull(method.getInputArguments())) {
            for (MethodArgument inputArg: method.getInputArguments()) {
                inputArg.setDataTypeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), inputArg.getDataTypeId()));
            }
        }
        if (Objects.nonNull(method.getOutputArguments())) {
            for (MethodArgument outputArg: method.getOutputArguments()) {
                outputArg.setDataTypeId(NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), outputArg.getDataTypeId()));
            }
        }
    }

    @Override
    protected Set<String> getQueryNodes(GetMethodDescriptionOperation operation) {
        // The check is needed because Set.of throws NullPointerException on a null element; with
        // no node id the set is empty.
        return operation.getNodeId() != null ? Set.of(operation.getNodeId()) : Set.of();
    }
}
