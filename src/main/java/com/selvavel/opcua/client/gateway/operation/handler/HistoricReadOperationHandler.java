/*
 * Reads historic values of an OPC UA node through the historic base handler, in batches of 200 by
 * default. When the operation asks for mapping processing, each batch is published as a
 * HistoryValuesReadSuccessfulEvent through Spring's ApplicationEventPublisher. handleInternal
 * rejects an unsupported tagging type before handing over to the base class. processData returns
 * how many values it passed on, and onCompleted reports the supplied total in the command result.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.HistoricReadOperation;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.history.model.HistoryValuesReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseHistoricOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class HistoricReadOperationHandler extends BaseHistoricOperationHandler<HistoricReadOperation> {
    private static final Logger log = LoggerFactory.getLogger(HistoricReadOperationHandler.class);

    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public HistoricReadOperationHandler(GatewayManager gatewayManager,
                                        ConnectionManager connectionManager,
                                        DeviceControlApi deviceControlApi,
                                        ApplicationEventPublisher eventPublisher,
                                        InventoryApi inventoryApi,
                                        UAOperationNodeValidator nodeValidator) {
        super(gatewayManager, connectionManager, HistoricReadOperation.class, deviceControlApi, inventoryApi, nodeValidator);
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected int getDefaultBatchSize() {
        return 200;
    }

    @Override
    protected HandleInternalResult handleInternal(HistoricReadOperation operation) throws OperationExecutionException {
        // Checking first means an unsupported tagging type fails the operation before
        // super.handleInternal, and so before any history read, is reached.
        if (!operation.isValidTaggingType()) {
            String failureMessage = String.format("Unsupported tagging type: %s for historic read operation", operation.getTagType());
            log.error(failureMessage);
            throw new OperationExecutionException(failureMessage);
        }
        return super.handleInternal(operation);
    }

    @Override
    protected int processData(HistoricReadResult historicReadResult, HistoricReadOperation operation, int batches) {
        // Without the mapping flag nothing is published and the batch counts as 0 values.
        if (operation.isProcessMappings()) {
            return processMappings(historicReadResult, operation);
        }

        return 0;
    }

    @Override
    protected Command onCompleted(int batches, Supplier<Object> proceededValues) {
        Command command = new Command();
        // Example: a supplier yielding 1200 gives "1200 historic read values are processed".
        command.setResult(String.format("%s historic read values are processed", proceededValues.get()));
        return command;
    }

    private int processMappings(HistoricReadResult historicReadResult, HistoricReadOperation operation) {
        // The event carries the device id value, the node id, this batch's data values (which may
        // be null) and the operation's tagging setting.
        HistoryValuesReadSuccessfulEvent event = new HistoryValuesReadSuccessfulEvent(operation.getDeviceId().getValue(),
                operation.getNodeId(), historicReadResult.getDataValues(), operation.useTagging());

        log.info("Publishing HistoryReadValuesReadSuccessfulEvent");
        eventPublisher.publishEvent(event);
        // A null values array counts as 0; otherwise the count is the array length, so a batch of
        // 150 values returns 150.
        return Objects.isNull(historicReadResult.getDataValues()) ? 0 : historicReadResult.getDataValues().length;
    }

    @Override
    protected Set<String> getQueryNodes(HistoricReadOperation operation) {
        // The null guard keeps Set.of from throwing NullPointerException; with no node id the set
        // is empty.
        return operation.getNodeId() != null ? Set.of(operation.getNodeId()) : Set.of();
    }

}
