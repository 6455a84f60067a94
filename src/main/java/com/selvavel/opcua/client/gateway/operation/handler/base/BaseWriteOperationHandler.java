/*
 * Executes write operations against the resolved server in a single request. Subclasses only build
 * the WriteData; this class sends it, serializes the server's write response to JSON as the
 * command result and reports success.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;
import c8y.ua.command.BaseOperation;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.model.WriteData;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.core.WriteResponse;

import java.util.Optional;

public abstract class BaseWriteOperationHandler<T extends BaseOperation> extends UAOperationHandler<T> {

	/**
	 * Serializer supplied through the constructor and used to render the write response as the
	 * command result.
	 */
	protected final OpcuaSerializer serializer;

	public BaseWriteOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi, OpcuaSerializer serializer, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi, inventoryApi, nodeValidator);
		this.serializer = serializer;
	}

	@Override
	protected HandleInternalResult handleInternal(T operation) throws OperationExecutionException {
		Optional<OpcuaClient> clientOptional = resolveClient(operation);
		
		// Without a client no write is attempted, and the operation ends with an exception rather
		// than with a failure result.
		if(!clientOptional.isPresent()) {
			throw new OperationExecutionException("UA Server is not resolvable / not connected!");
		}
		
		OpcuaClient client = clientOptional.get();
		
		try {
			WriteResponse response = client.write(getWriteData(operation));
			Command command = new Command();
			command.setResult(serializer.toJson(response));
			// Success here means only that the write request returned. The per-node results inside
			// the response are not inspected and reach the caller only through the serialized
			// JSON.
			return new HandleInternalResult(command, true, null);
			
		} catch (OpcuaClientException e) {
			throw new OperationExecutionException(e);
		}
	}

	protected abstract WriteData getWriteData(T operation);
	
}
