/*
 * Registers the Spring component that handles ReadValue operations. All reading behaviour comes
 * from the shared read-attribute base class. This class only supplies the ReadValue type together
 * with the gateway and connection managers, the device control API, the serializer and the event
 * publisher through its constructor.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadValue;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseReadAttributeOperationHandler;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ReadValueOperationHandler extends BaseReadAttributeOperationHandler<ReadValue> {

    @Autowired
    public ReadValueOperationHandler(final GatewayManager gatewayManager,
                                     final ConnectionManager connectionManager, final DeviceControlApi deviceControlApi,
                                     final OpcuaSerializer serializer, final ApplicationEventPublisher eventPublisher) {
        super(gatewayManager, connectionManager, ReadValue.class, deviceControlApi, serializer, eventPublisher);
    }

}
