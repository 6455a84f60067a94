/*
 * Turns a write-attribute operation into write data for the shared write handler. Each map entry
 * names a node id and carries the attribute to write, together with a value and its index ranges;
 * the same node ids are also reported for querying.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.WriteAttribute;
import c8y.ua.data.AttributeRangedValue;
import c8y.ua.data.RangedValue;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseWriteOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.WriteData;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WriteAttributeOperationHandler extends BaseWriteOperationHandler<WriteAttribute>{

	@Autowired
	public WriteAttributeOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi, OpcuaSerializer serializer, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, WriteAttribute.class, deviceControlApi, serializer, inventoryApi, nodeValidator);
	}

	@Override
	protected WriteData getWriteData(WriteAttribute operation) {
		WriteData writeData = new WriteData();

		// Each entry contributes one ranged write, so an empty map produces a WriteData to which
		// nothing was added.
		for (Map.Entry<String, AttributeRangedValue> entry : operation.getValues().entrySet()) {
			// The value and ranges are wrapped in a new RangedValue, while the attribute string is
			// passed through exactly as the operation gives it.
			writeData.addRangedAttributeValue(entry.getKey(), entry.getValue().getAttribute(), new RangedValue(entry.getValue().getRanges(), entry.getValue().getValue()));
		}
		
		return writeData;
	}

	@Override
	protected Set<String> getQueryNodes(WriteAttribute operation) {
		// Returns the map's key set, which is exactly the set of node ids that getWriteData writes
		// to.
		return operation.getValues().keySet();
	}

}
