/*
 * Registers the handler for ReadAttribute operations as a Spring component. All reading,
 * serialization and event publishing are inherited from BaseReadAttributeOperationHandler; this
 * class only passes its dependencies along with the ReadAttribute type.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadAttribute;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseReadAttributeOperationHandler;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ReadAttributeOperationHandler extends BaseReadAttributeOperationHandler<ReadAttribute>{

    @Autowired
    public ReadAttributeOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            OpcuaSerializer serializer,
            ApplicationEventPublisher eventPublisher) {
        // ReadAttribute.class binds the generic base handler to this operation type.
        super(gatewayManager, connectionManager, ReadAttribute.class, deviceControlApi, serializer, eventPublisher);
    }
}
