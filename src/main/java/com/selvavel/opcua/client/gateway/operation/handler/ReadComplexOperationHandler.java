/*
 * Handles ReadComplex operations, where each node ID maps to the attributes to read for it.
 * getReadConfig wraps that node-to-attributes map in a ReadConfig for the generic read handler.
 * getQueryNodes exposes the map's keys as the nodes the operation touches.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadComplex;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.ReadOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ReadComplexOperationHandler extends ReadOperationHandler<ReadComplex> {

    @Autowired
    public ReadComplexOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            OpcuaSerializer serializer,
            ApplicationEventPublisher eventPublisher,
            InventoryApi inventoryApi,
            UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, ReadComplex.class, deviceControlApi, serializer, eventPublisher, inventoryApi, nodeValidator);
    }

    /**
     * The config depends only on the operation; the client argument is not used.
     */
    @Override
    protected ReadConfig getReadConfig(ReadComplex operation, OpcuaClient client) {
        return ReadConfig.builder().nodeAttributesMap(operation.getNodeAttrs()).build();
    }

    @Override
    protected Set<String> getQueryNodes(ReadComplex operation) {
        // Only the keys are returned. For example, {"ns=2;s=A": [...], "ns=2;s=B": [...]} yields
        // {"ns=2;s=A", "ns=2;s=B"}, whatever attributes are listed for each.
        return operation.getNodeAttrs().keySet();
    }
}
