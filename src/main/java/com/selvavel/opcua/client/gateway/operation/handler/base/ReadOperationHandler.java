/*
 * Runs OPC UA read operations. It resolves the client for the operation's device, lets a subclass
 * build the ReadConfig, adds the optional max age and timestamps setting, reads, and stores the
 * JSON-serialized result in a Command. It then walks the results per node and per attribute. Each
 * good Value attribute produces a ValueReadSuccessfulEvent. The first non-good status produces a
 * ValueAbnormalStatusCodeEvent, stops the scan and marks the operation failed with that status
 * text. OPC UA client exceptions are rethrown as OperationExecutionException.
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
import com.selvavel.sdk.client.inventory.InventoryApi;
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

public abstract class ReadOperationHandler<T extends BaseRead>
        extends UAOperationHandler<T>
{

    private final static Logger log = LoggerFactory.getLogger(ReadOperationHandler.class);

    private final OpcuaSerializer serializer;
    private final ApplicationEventPublisher eventPublisher;

    public ReadOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
                                Class<T> supportedOperationType, DeviceControlApi deviceControlApi,
                                OpcuaSerializer serializer, ApplicationEventPublisher eventPublisher,
                                InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator)
    {
        super(gatewayManager, connectionManager, supportedOperationType, deviceControlApi, inventoryApi, nodeValidator);
        this.serializer = serializer;
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected HandleInternalResult handleInternal(T operation)
            throws OperationExecutionException
    {

        // For a child device, resolveClient may also validate the queried nodes before returning
        // the parent server's client.
        Optional<OpcuaClient> clientOptional = resolveClient(operation);
        if (!clientOptional.isPresent())
        {
            throw new OperationExecutionException("UA Server is not resolvable / not connected!");
        }
        OpcuaClient client = clientOptional.get();

        // The subclass decides which nodes and attributes are read; only the two optional settings
        // are added here.
        ReadConfig readConfig = getReadConfig(operation, client);
        // Optional read parameters
        readConfig.setMaxAge(operation.getMaxAge()); // optional
        readConfig.setTimestampsToReturn(TimestampsToReturn.valueOf(operation.getTimestampsToReturn())); // optional


        try
        {
            ReadResult result = client.read(readConfig);

            Command cmd = new Command();
            // The result is serialized before any status check, so a failed operation still
            // carries the full read result.
            cmd.setResult(serializer.toJson(result));

            boolean anyFailed = false;
            String failureReason = null;
            // A second lookup, separate from resolveClient: for a child device it yields the
            // parent server's id. It runs after the read, and its OperationExecutionException is
            // not caught by the catch below.
            Optional<String> opcuaServerId = getOPCUAServerId(operation);
            if (!opcuaServerId.isPresent())
            {
                throw new OperationExecutionException("OPCUA Server ID is not present!");
            }
            // Results are keyed by node, then by numeric attribute id, down to one DataValue each.
            Map<NodeId, Map<UnsignedInteger, DataValue>> results = result.getResults();

            // Abnormal status Code detection
            // publish ValueReadSuccessfulEvent

            outerloop:
            for (Map.Entry<NodeId, Map<UnsignedInteger, DataValue>> nodeEntry : results.entrySet())
            {
                for (Map.Entry<UnsignedInteger, DataValue> attributeEntry : nodeEntry.getValue().entrySet())
                {
                    if (StatusCode.GOOD.equals(attributeEntry.getValue().getStatusCode()))
                    {
                        // Good statuses on attributes other than Value publish nothing.
                        if (Attributes.Value.equals(attributeEntry.getKey()))
                        {
                            ValueReadSuccessfulEvent event = new ValueReadSuccessfulEvent(
                                    opcuaServerId.get(),
                                    nodeEntry.getKey().toString(),
                                    attributeEntry.getValue());
                            log.debug("Publishing ValueReadSuccessfulEvent: " + event);
                            eventPublisher.publishEvent(event);
                        }
                    }
                    else
                    {
                        // Only the first bad status is recorded; its text becomes the failure
                        // reason.
                        anyFailed = true;
                        failureReason = attributeEntry.getValue().getStatusCode().toString();
                        ValueAbnormalStatusCodeEvent event = new ValueAbnormalStatusCodeEvent(
                                opcuaServerId.get(),
                                nodeEntry.getKey().toString(),
                                attributeEntry.getValue());
                        eventPublisher.publishEvent(event);
                        // Leaves both loops, so good values in entries iterated after the bad one
                        // publish no success event. Example: three nodes with node 2 bad gives a
                        // success event for node 1, an abnormal event for node 2, nothing for node
                        // 3, and an unsuccessful result.
                        break outerloop;
                    }
                }

            }
            // The command is returned either way; success is the inverse of anyFailed.
            return new HandleInternalResult(cmd, !anyFailed, failureReason);
        }
        catch (OpcuaClientException e)
        {
            throw new OperationExecutionException(e);
        }
    }

    protected abstract ReadConfig getReadConfig(T operation, OpcuaClient client);
}
