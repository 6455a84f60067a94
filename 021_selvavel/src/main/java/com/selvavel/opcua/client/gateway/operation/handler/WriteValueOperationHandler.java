/*
 * Converts a WriteValue operation into WriteData for the base write handler, aiming every entry at
 * the OPC UA Value attribute.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.WriteValue;
import c8y.ua.data.RangedValue;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseWriteOperationHandler;
import com.selvavel.opcua.client.model.WriteData;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.core.Attributes;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WriteValueOperationHandler extends BaseWriteOperationHandler<WriteValue> {

    @Autowired
    public WriteValueOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi, OpcuaSerializer serializer){
        super(gatewayManager, connectionManager, WriteValue.class, deviceControlApi, serializer);
    }

    @Override
    protected WriteData getWriteData(WriteValue operation) {
        WriteData writeData = new WriteData();
        // Each map key is passed through unchanged, and its RangedValue is copied into a new one
        // with the same ranges and value. An empty map yields WriteData with nothing added.
        for (Map.Entry<String, RangedValue> entry: operation.getValues().entrySet()) {
            RangedValue rangedValue = new RangedValue(entry.getValue().getRanges(), entry.getValue().getValue());
            // The attribute is named by the decimal text of the Value attribute's numeric id, not
            // by a name.
            writeData.addRangedAttributeValue(entry.getKey(), String.valueOf(Attributes.Value.longValue()), rangedValue);
        }

        return writeData;
    }
}
