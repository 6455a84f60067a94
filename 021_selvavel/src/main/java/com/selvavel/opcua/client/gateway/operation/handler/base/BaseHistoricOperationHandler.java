/*
 * Reads the history of one node from the UA server in batches and lets subclasses handle each
 * batch and build the final command. handleInternal resolves the connected client and calls
 * historyRead with the operation's time window, node, ranges and batch size. Each call passes back
 * the continuation point of the previous batch, and the loop repeats until the server returns
 * none. Each batch goes to processData with its zero-based index, and the integers it returns are
 * summed and passed to onCompleted together with the batch count.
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
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public abstract class BaseHistoricOperationHandler<T extends BaseHistoricReadOperation> extends UAOperationHandler<T> {

    public BaseHistoricOperationHandler(GatewayManager gatewayManager,
                                        ConnectionManager connectionManager,
                                        Class<T> supportedOperationType,
                                        DeviceControlApi deviceControlApi) {
        super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi);
    }

    /**
     * Used only when the operation carries no batch size of its own.
     */
    protected abstract int getDefaultBatchSize();

    /**
     * Called once per batch, in the order the batches arrive; the returned count is added to the
     * running total that onCompleted receives.
     */
    protected abstract int processData(HistoricReadResult historicReadResult,
                                       T operation,
                                       int batchIndex)
            throws IOException, EncodingException;

    /**
     * Receives the number of batches read and a supplier of the summed processData results; for
     * example, batches returning 100, 100 and 40 give 3 and 240.
     */
    protected abstract Command onCompleted(int numberOfBatches, Supplier<Object> accumulatedResultSupplier);

    @Override
    protected HandleInternalResult handleInternal(T operation) throws OperationExecutionException {
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }

        OpcuaClient client = clientOptional.get();
        int batches = 0;
        int accumulatedResult = 0;
        try {
            // The empty result supplies the continuation point for the first request, so the first
            // read needs no special call.
            HistoricReadResult historicReadResult = new HistoricReadResult();
            // The do-while performs at least one read, so processData runs at least once even when
            // the range holds no data.
            do {
                historicReadResult = client.historyRead(operation.getDateTimeFrom(),
                        operation.getDateTimeTo(),
                        operation.getNodeId(),
                        operation.getRanges(),
                        getBatchSize(operation),
                        historicReadResult.getContinuationPoint());
                int result = processData(historicReadResult, operation, batches);
                batches++;
                accumulatedResult += result;
            } while (historicReadResult.getContinuationPoint().isPresent());

            HandleInternalResult internalResult = new HandleInternalResult();
            internalResult.setSuccessful(true);
            // The lambda needs an effectively final copy of the running total.
            int finalAccumulatedResult = accumulatedResult;
            internalResult.setCommand(onCompleted(batches, () -> finalAccumulatedResult));
            return internalResult;
        } catch (OpcuaClientException | IOException | EncodingException e) {
            throw new OperationExecutionException(e);
        }
    }

    private int getBatchSize(T operation) {
        // A null batch size falls back to the subclass default; otherwise the int value of the
        // given number is used.
        return Objects.isNull(operation.getBatchSize()) ? getDefaultBatchSize() : operation.getBatchSize().intValue();
    }

}
