/*
 * Reads attributes of nodes from the UA server for a device, returns the serialized read result as
 * the command result and publishes application events for the outcome of each read. Subclasses
 * supply the ReadConfig; handleInternal adds the max age and timestamp setting, reads, then walks
 * the results node by node and attribute by attribute. Good Value attributes raise a
 * ValueReadSuccessfulEvent. The first non-good status raises a ValueAbnormalStatusCodeEvent, stops
 * the walk and makes the operation fail with that status as the reason.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.Command;
import c8y.ua.command.BaseRead;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.model.ReadResult;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public abstract class ReadOperationHandler<T extends BaseRead> extends UAOperationHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(ReadOperationHandler.class);

    private final OpcuaSerializer serializer;
    private final ApplicationEventPublisher eventPublisher;


    public ReadOperationHandler(GatewayManager gatewayManager,
                                ConnectionManager connectionManager,
                                Class<T> supportedOperationType,
                                DeviceControlApi deviceControlApi,
                                OpcuaSerializer serializer,
                                ApplicationEventPublisher eventPublisher) {
        super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi);
        this.serializer = serializer;
        this.eventPublisher = eventPublisher;
    }

    protected abstract ReadConfig getReadConfig(T operation, OpcuaClient client);

    @Override
    protected HandleInternalResult handleInternal(T operation) throws OperationExecutionException {
        final Optional<OpcuaClient> clientOptional = resolveClient(operation);
        if (!clientOptional.isPresent()) {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }

        OpcuaClient client = clientOptional.get();
        // Built after the client is resolved, so the subclass can use the client; the max age and
        // timestamp setting assigned next replace whatever the subclass put in the config.
        ReadConfig readConfig = getReadConfig(operation, client);
        readConfig.setMaxAge(operation.getMaxAge());
        readConfig.setTimestampsToReturn(TimestampsToReturn.valueOf(operation.getTimestampsToReturn()));

        try {
            ReadResult result = client.read(readConfig);

            Command cmd = new Command();
            // The full result is serialized before any status is checked, so a failed operation
            // still carries every read value in its command.
            cmd.setResult(serializer.toJson(result));

            boolean anyFailed = false;
            String failureReason = null;

            Map<NodeId, Map<UnsignedInteger, DataValue>> results = result.getResults();
            // Iteration follows the order of the maps in ReadResult, so that order decides which
            // failure is met first.
            for (Map.Entry<NodeId, Map<UnsignedInteger, DataValue>> nodeEntry: results.entrySet()) {
                for (Map.Entry<UnsignedInteger, DataValue> attributeEntry : nodeEntry.getValue().entrySet()) {
                    // Only a status equal to GOOD counts as success here.
                    if (StatusCode.GOOD.equals(attributeEntry.getValue().getStatusCode())) {
                        // publish a successful read event only for the Value attribute
                        if (Attributes.Value.equals(attributeEntry.getKey())) {
                            // Good attributes other than Value are passed over without an event.
                            final ValueReadSuccessfulEvent event = new ValueReadSuccessfulEvent(operation.getDeviceId().getValue(),
                                    nodeEntry.getKey().toString(),
                                    attributeEntry.getValue());
                            log.info("Publishing ValueReadSuccessfulEvent: " + event);
                            eventPublisher.publishEvent(event);
                        }
                        continue;
                    }

                    // The reason is the status code's string form, and it is the only failure
                    // reported.
                    anyFailed = true;
                    failureReason = attributeEntry.getValue().getStatusCode().toString();
                    final ValueAbnormalStatusCodeEvent event = new ValueAbnormalStatusCodeEvent(operation.getDeviceId().getValue(),
                            nodeEntry.getKey().toString(),
                            attributeEntry.getValue());
                    eventPublisher.publishEvent(event);
                    // This break and the outer check end the scan at the first failure, so later
                    // attributes publish no events and their failures are not reported.
                    break;
                }
                if (anyFailed) {
                    break;
                }
            }

            // When every status is GOOD the result is a success with a null reason; an empty
            // result map also counts as success.
            return new HandleInternalResult(cmd, !anyFailed, failureReason);
        } catch (OpcuaClientException e) {
            throw new OperationExecutionException(e);
        }
    }

}
