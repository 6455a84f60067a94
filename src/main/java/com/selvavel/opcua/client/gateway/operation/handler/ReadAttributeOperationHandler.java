/*
 * Handles ReadAttribute operations through the shared read-attribute base handler. The constructor
 * forwards the injected collaborators with ReadAttribute.class as the operation type, and the only
 * override supplies the node IDs the operation targets.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadAttribute;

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
public class ReadAttributeOperationHandler extends BaseReadAttributeOperationHandler<ReadAttribute> {

    @Autowired
    public ReadAttributeOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            OpcuaSerializer serializer,
            ApplicationEventPublisher eventPublisher,
            InventoryApi inventoryApi,
            UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, ReadAttribute.class, deviceControlApi, serializer, eventPublisher, inventoryApi, nodeValidator);
    }

    /**
     * Returns the operation's node set as is. A null set is passed on unchanged to whatever calls
     * this.
     */
    @Override
    protected Set<String> getQueryNodes(ReadAttribute operation) {
        return operation.getNodes();
    }


}
