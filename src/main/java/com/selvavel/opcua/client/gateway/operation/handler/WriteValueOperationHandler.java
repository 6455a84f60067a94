/*
 * Turns a write-value operation into write data for the shared write handler, aiming every write
 * at the Value attribute of each listed node. Unlike the attribute variant, the attribute is fixed
 * here rather than taken from each entry.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.WriteValue;
import c8y.ua.data.RangedValue;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseWriteOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.WriteData;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.core.Attributes;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WriteValueOperationHandler extends BaseWriteOperationHandler<WriteValue>{

	@Autowired
	public WriteValueOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi, OpcuaSerializer serializer, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, WriteValue.class, deviceControlApi, serializer, inventoryApi, nodeValidator);
	}

	@Override
	protected WriteData getWriteData(WriteValue operation) {
		WriteData writeData = new WriteData();

		for (Map.Entry<String, RangedValue> entry : operation.getValues().entrySet()) {
			// A new RangedValue is built from the entry's ranges and value instead of reusing the
			// entry object itself.
			RangedValue rangedValue = new RangedValue(entry.getValue().getRanges(), entry.getValue().getValue());
			// The attribute is passed as the decimal string of the standard Value attribute id, so
			// every write in this operation goes to that one attribute.
			writeData.addRangedAttributeValue(entry.getKey(), String.valueOf(Attributes.Value.longValue()), rangedValue);
		}
		
		return writeData;
	}

	@Override
	protected Set<String> getQueryNodes(WriteValue operation) {
		// The nodes reported for querying are the same map keys that getWriteData writes to.
		return operation.getValues().keySet();
	}

}
