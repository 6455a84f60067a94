/*
 * Reads historic data for one node in batches and hands each batch to a subclass. handleInternal
 * resolves a client and calls historyRead repeatedly, each time passing the continuation point
 * from the previous response, until a response carries none. Subclasses process each batch through
 * processData and supply a default batch size. They also build the final command in onCompleted
 * from the batch count and the summed processData results.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;
import c8y.ua.command.BaseHistoricReadOperation;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public abstract class BaseHistoricOperationHandler<T extends BaseHistoricReadOperation> extends UAOperationHandler<T> {

	public BaseHistoricOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi, inventoryApi, nodeValidator);
	}
	
	protected abstract int getDefaultBatchSize();
	protected abstract int processData(final HistoricReadResult historicReadResult, T operation, int iteration) throws IOException, EncodingException;
	protected abstract Command onCompleted(int iterations, Supplier<Object> data);
	
	@Override
	protected HandleInternalResult handleInternal(T operation) throws OperationExecutionException {
		Optional<OpcuaClient> clientOptional = resolveClient(operation);
		
		if(!clientOptional.isPresent()) {
			throw new OperationExecutionException("UA Server is not resolvable / not connected!");
		}
		
		OpcuaClient client = clientOptional.get();

		int batches = 0;
		int accumulatedResult = 0;
		try {
			
			// The first request passes the continuation point of a freshly built result. The
			// do-while loop makes at least one read even when the first response has no
			// continuation point.
			HistoricReadResult historicReadResult = new HistoricReadResult();
			do {
				historicReadResult = client.historyRead(operation.getDateTimeFrom(), operation.getDateTimeTo(), operation.getNodeId(), operation.getRanges(), getBatchSize(operation), historicReadResult.getContinuationPoint());
					
				// processData receives the zero-based batch index before batches is incremented.
				// For example, for three batches returning 100, 100 and 40, onCompleted receives 3
				// and a supplier yielding 240.
				int result = processData(historicReadResult, operation, batches);
				batches++;
				accumulatedResult +=result;
			} while(historicReadResult.getContinuationPoint().isPresent());

			HandleInternalResult internalResult = new HandleInternalResult();
			internalResult.setSuccessful(true);
			// The sum is copied into an effectively final local so that the lambda can capture it.
			int finalAccumulatedResult = accumulatedResult;
			internalResult.setCommand(onCompleted(batches, ()-> finalAccumulatedResult));
			return internalResult;

		} catch (OpcuaClientException | IOException | EncodingException e) {
			// Client, I/O and encoding failures are all rethrown, wrapped as
			// OperationExecutionException.
			throw new OperationExecutionException(e);
		}
	}
	
	private int getBatchSize(T operation) {
		// A null batch size on the operation falls back to the subclass default; any non-null
		// value, including zero, is passed on as given.
		return Objects.isNull(operation.getBatchSize())?getDefaultBatchSize():operation.getBatchSize();
	}	

}
