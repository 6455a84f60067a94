/*
 * Handles ReadValue operations through the shared read-attribute base handler. The constructor
 * forwards the injected collaborators with ReadValue.class as the operation type, and the only
 * override supplies the node IDs to read.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadValue;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseReadAttributeOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ReadValueOperationHandler extends BaseReadAttributeOperationHandler<ReadValue> {

    @Autowired
    public ReadValueOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            OpcuaSerializer serializer,
            ApplicationEventPublisher eventPublisher,
            InventoryApi inventoryApi,
            UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, ReadValue.class, deviceControlApi, serializer, eventPublisher, inventoryApi, nodeValidator);
    }

    @Override
    protected Set<String> getQueryNodes(ReadValue operation) {
        // A null node set becomes an empty immutable set, so callers can iterate without a null
        // check. For example, null gives {}, while {"ns=2;i=5"} is returned unchanged.
        return operation.getNodes() != null ? operation.getNodes() : Set.of();
    }
}
