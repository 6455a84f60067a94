/*
 * Uploads the historic values of an OPC UA node to the platform in batches, building on the
 * historic base handler. Each call to processData takes one HistoricReadResult and hands its
 * values to HistoricDataUploadingService. It returns how many managed objects that upload created.
 * onCompleted turns the batch count and a supplier of the chunk total into the command's result
 * text.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.HistoricDataUploadOperation;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.history.HistoricDataUploadingService;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseHistoricOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HistoricDataUploadOperationHandler extends BaseHistoricOperationHandler<HistoricDataUploadOperation> {
    private final HistoricDataUploadingService uploadingService;
    /**
     * Default read batch size, far larger than the 200 used by the plain historic read handler.
     */
    private static final int BATCH_SIZE = 100000;

    @Autowired
    public HistoricDataUploadOperationHandler(GatewayManager gatewayManager,
                                              ConnectionManager connectionManager,
                                              DeviceControlApi deviceControlApi,
                                              HistoricDataUploadingService uploadingService,
                                              InventoryApi inventoryApi,
                                              UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, HistoricDataUploadOperation.class, deviceControlApi, inventoryApi, nodeValidator);
        this.uploadingService = uploadingService;
    }

    @Override
    protected HandleInternalResult handleInternal(HistoricDataUploadOperation operation) throws OperationExecutionException {
        return super.handleInternal(operation);
    }

    @Override
    protected int getDefaultBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    protected int processData(HistoricReadResult historicReadResult, HistoricDataUploadOperation operation, int batches) throws IOException, EncodingException {
        // A result without a continuation point is the last page of the read, and the uploader
        // learns this through the last flag.
        boolean last = !historicReadResult.getContinuationPoint().isPresent();
        // batches + 1 is passed as the batch number, so a batches value of 0 reaches the uploader
        // as 1.
        Collection<ManagedObjectRepresentation> binaries = uploadingService.uploadHistoryData(historicReadResult.getDataValues(),
                operation, last, batches + 1);
        // The return value counts the binaries created for this batch, not the values read.
        return binaries.size();
    }

    @Override
    protected Command onCompleted(int batches, Supplier<Object> chunks) {
        Command command = new Command();
        // Example: batches 3 and a supplier yielding 5 give "3 batch(es) processed, 5 chunks
        // created"; the supplier is evaluated only here.
        command.setResult(String.format("%d batch(es) processed, %s chunks created", batches, chunks.get()));
        return command;
    }

    @Override
    protected Set<String> getQueryNodes(HistoricDataUploadOperation operation) {
        // The null guard keeps Set.of from throwing; with no node id the set is empty.
        return operation.getNodeId() != null ? Set.of(operation.getNodeId()) : Set.of();
    }

}
