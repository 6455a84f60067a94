/*
 * Reads historical values for a node. When the operation asks for mapping processing, it publishes
 * the values as a Spring application event for mapping to handle. The tagging type is checked
 * before the base handling runs, and the completion message reports the total count of values
 * processed.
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
import com.selvavel.opcua.client.model.HistoricReadResult;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Objects;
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
    public HistoricReadOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi, ApplicationEventPublisher eventPublisher) {
        super(gatewayManager, connectionManager, HistoricReadOperation.class, deviceControlApi);
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected int getDefaultBatchSize() {
        // Sets a small default batch size of 200 values per read.
        return 200;
    }

    @Override
    protected HandleInternalResult handleInternal(HistoricReadOperation operation) throws OperationExecutionException {
        // An unsupported tagging type is rejected before any history is read, with the error both
        // logged and thrown.
        if (!operation.isValidTaggingType()) {
            final String failureMessage = String.format("Unsupported tagging type: %s for historic read operation", operation.getTagType());
            log.error(failureMessage);
            throw new OperationExecutionException(failureMessage);
        }
        return super.handleInternal(operation);
    }

    @Override
    protected int processData(HistoricReadResult historicReadResult, HistoricReadOperation operation, int batches) {
        if (operation.isProcessMappings()) {
            return processMappings(historicReadResult, operation);
        }
        // Without mapping processing the values are read but not used, and they add 0 to the
        // processed count.
        return 0;
    }

    @Override
    protected Command onCompleted(int batches, Supplier<Object> proceededValues) {
        Command command = new Command();
        // For example, a supplier that gives 50 produces "50 historic read values are processed".
        command.setResult(String.format("%s historic read values are processed", proceededValues.get()));
        return command;
    }

    /**
     * The event carries the device id, the node id, the values read and the tagging flag. The
     * return value is the number of values in this batch, or 0 when the array is null.
     */
    private int processMappings(HistoricReadResult historicReadResult, HistoricReadOperation operation) {
        HistoryValuesReadSuccessfulEvent event = new HistoryValuesReadSuccessfulEvent(
                operation.getDeviceId().getValue(),
                operation.getNodeId(),
                historicReadResult.getDataValues(),
                operation.useTagging());
        log.info("Publishing HistoryReadValuesReadSuccessfulEvent");
        eventPublisher.publishEvent(event);
        return Objects.isNull(historicReadResult.getDataValues()) ? 0 : historicReadResult.getDataValues().length;
    }
}
