/*
 * Uploads historical values read from the OPC UA server as binaries. It fills in the hooks of
 * BaseHistoricOperationHandler: a default batch size of 100,000, a processData step that passes
 * each read result's values to the uploading service, and an onCompleted step that reports how
 * many batches and chunks there were.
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
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HistoricDataUploadOperationHandler extends BaseHistoricOperationHandler<HistoricDataUploadOperation> {

    private final HistoricDataUploadingService uploadingService;
    /**
     * The default batch size here is far larger than the 200 used by the plain historic read
     * handler.
     */
    private static final int BATCH_SIZE = 100_000;

    @Autowired
    public HistoricDataUploadOperationHandler(
            GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            HistoricDataUploadingService uploadingService
    ) {
        super(gatewayManager, connectionManager, HistoricDataUploadOperation.class, deviceControlApi);
        this.uploadingService = uploadingService;
    }

    /**
     * Adds nothing of its own and only delegates to the base handling.
     */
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
        // When the server sends no continuation point, there is no more history to fetch, so this
        // batch is flagged as the last.
        boolean last = !historicReadResult.getContinuationPoint().isPresent();
        // The service gets batches + 1, so a count of 0 arrives there as batch 1.
        Collection<ManagedObjectRepresentation> binaries = uploadingService.uploadHistoryData(historicReadResult.getDataValues(), operation, last, batches + 1);
        // Returns the number of binaries this batch created.
        return binaries.size();
    }

    @Override
    protected Command onCompleted(int batches, Supplier<Object> chunks) {
        Command command = new Command();
        // For example, 3 batches and a supplier that gives 5 produce "3 batch(es) processed, 5
        // chunks created"; the supplier is read only at this point.
        command.setResult(String.format("%d batch(es) processed, %s chunks created", batches, chunks.get()));
        return command;
    }
}
