/*
 * Handles ReadComplex operations on top of ReadOperationHandler and adds only one thing of its
 * own: how to build the read configuration from the operation's map of nodes to attributes.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadComplex;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.ReadOperationHandler;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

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
            ApplicationEventPublisher eventPublisher
    ) {
        super(gatewayManager, connectionManager, ReadComplex.class, deviceControlApi, serializer, eventPublisher);
    }

    /**
     * Copies the operation's map of nodes to attributes into a new ReadConfig and leaves every
     * other builder setting at its default. The client argument is not used here.
     */
    @Override
    protected ReadConfig getReadConfig(ReadComplex operation, OpcuaClient client) {
        return ReadConfig
                .builder()
                .nodeAttributesMap(operation.getNodeAttrs())
                .build();
    }
}
