/*
 * Builds the read configuration for attribute reads. A single attribute, given in the operation as
 * a string, is read with the given index ranges from every listed node, while the reading itself
 * is left to the parent read handler.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.ua.command.ReadAttribute;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

import org.springframework.context.ApplicationEventPublisher;

public abstract class BaseReadAttributeOperationHandler<T extends ReadAttribute> extends ReadOperationHandler<T> {

	public BaseReadAttributeOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi, OpcuaSerializer serializer, ApplicationEventPublisher eventPublisher, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi, serializer, eventPublisher, inventoryApi, nodeValidator);
	}

	@Override
	protected ReadConfig getReadConfig(ReadAttribute operation, OpcuaClient client) {
		// The attribute string is parsed as an unsigned integer id, and the node collection is
		// turned into an array in its iteration order.
		return ReadConfig.attributeOfNodes(UnsignedInteger.parseUnsignedInteger(operation.getAttribute()), operation.getRanges(), operation.getNodes().toArray(new String[0]));
	}

}
