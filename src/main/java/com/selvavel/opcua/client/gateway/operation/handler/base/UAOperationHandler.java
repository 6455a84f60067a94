/*
 * Base for operations addressed to OPC UA servers: maps an operation's device id to a connected
 * OpcuaClient. The device may itself be a connected server, or a child device whose inventory
 * parents include one. In that case resolveClient returns the first connected parent's client and,
 * when enabled, first validates the nodes the subclass reports as queried. getOPCUAServerId
 * repeats the same lookup to return the server id string instead, and failWithReason builds an
 * unsuccessful result.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.ua.command.BaseOperation;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.rest.representation.inventory.ManagedObjectReferenceCollectionRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectReferenceRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.inventory.InventoryParam;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UAOperationHandler<T extends BaseOperation>
        extends OperationHandler<T>
{

    private final static Logger log = LoggerFactory.getLogger(UAOperationHandler.class);
    /**
     * These collaborators are shared with subclasses.
     */
    protected final ConnectionManager connectionManager;
    protected final GatewayManager gatewayManager;
    protected final InventoryApi inventoryApi;
    protected final UAOperationNodeValidator nodeValidator;

    public UAOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, Class<T> supportedOperationType, DeviceControlApi deviceControlApi, InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator)
    {
        super(deviceControlApi, supportedOperationType);
        this.gatewayManager = gatewayManager;
        this.connectionManager = connectionManager;
        this.inventoryApi = inventoryApi;
        this.nodeValidator = nodeValidator;
    }

    /**
     * Checks a direct connection first, then falls back to an inventory lookup of the device's
     * parents.
     */
    protected Optional<OpcuaClient> resolveClient(T operation)
    {
        Optional<OpcuaClient> connection;
        connection = connectionManager.getConnection(new ServerIdentifier(operation.getDeviceId()));

        if (connection.isPresent())
        {
            log.info("Operation directly assigned to OPC UA Server: " + operation.getDeviceId());
            // A direct match returns without node validation; validation applies only to child
            // devices.
            return connection;
        }

        log.debug("Check if operation is for a child device of a OPC UA Server, id = {}", operation.getDeviceId());
        // This costs an inventory request with parents included, made for every operation that is
        // not directly on a server.
        ManagedObjectRepresentation childDeviceMangedObject = inventoryApi.get(GId.asGId(operation.getDeviceId()), InventoryParam.withParents());
        if (childDeviceMangedObject == null)
        {
            log.warn("OPC UA Server or device with id " + operation.getDeviceId() + "not found in inventory!");
            return Optional.empty();
        }
        ManagedObjectReferenceCollectionRepresentation deviceParents = childDeviceMangedObject.getDeviceParents();

        // check for all device parents if one is a connected OPC UA Server
        for (ManagedObjectReferenceRepresentation deviceParent : deviceParents)
        {
            // The parent id goes to a string and back to a GId; the string is also what the
            // validator and logs receive.
            String OPCUAServerId = deviceParent.getManagedObject().getId().getValue();
            log.debug("Parent fetched, connected OPC UA Server: " + OPCUAServerId);
            connection = connectionManager.getConnection(new ServerIdentifier(GId.asGId(OPCUAServerId)));
            log.debug("Connected OPC UA Server found: {}, with id: {}", connection.isPresent(), OPCUAServerId);
            if (connection.isPresent())
            {
                log.info("Device operation forwarded to OPC UA Server: {}", OPCUAServerId);
                // validate Nodes
                if (nodeValidator.isValidateDeviceOperationNodes())
                {
                    // Validation uses the parent server's namespace table, because the device's
                    // node ids are resolved against that server.
                    nodeValidator.validateNodes(getQueryNodes(operation), operation.getDeviceId(), OPCUAServerId, connection.get().getNamespaceTable());
                }
                // The first connected parent wins, in the order the inventory returns the parents.
                return connection;
            }
        }

        log.warn("No connected OPC UA Server found!");

        return Optional.empty();
    }

    /**
     * Supplies the node ids that validation checks for child-device operations.
     */
    protected abstract Set<String> getQueryNodes(T operation);

    /**
     * Follows the same order as resolveClient, with no logging or validation: the device's own id
     * when it is connected directly, otherwise the first connected parent's id, otherwise empty.
     */
    public Optional<String> getOPCUAServerId(T operation)
    {
        Optional<OpcuaClient> connection;
        connection = connectionManager.getConnection(new ServerIdentifier(operation.getDeviceId()));

        if (connection.isPresent())
        {
            return Optional.ofNullable(operation.getDeviceId().getValue());
        }

        ManagedObjectRepresentation childDeviceMangedObject = inventoryApi.get(GId.asGId(operation.getDeviceId()), InventoryParam.withParents());
        if (childDeviceMangedObject == null)
        {
            return Optional.empty();
        }
        ManagedObjectReferenceCollectionRepresentation deviceParents = childDeviceMangedObject.getDeviceParents();

        // check for all device parents if one is a connected OPC UA Server
        for (ManagedObjectReferenceRepresentation deviceParent : deviceParents)
        {
            // Here the parent GId is passed directly, without the string round trip used in
            // resolveClient.
            connection = connectionManager.getConnection(new ServerIdentifier(deviceParent.getManagedObject().getId()));
            if (connection.isPresent())
            {
                return Optional.ofNullable(deviceParent.getManagedObject().getId().getValue());
            }
        }

        return Optional.empty();
    }

    /**
     * The result carries only the failure flag and reason; no command is attached.
     */
    protected HandleInternalResult failWithReason(String reason)
    {
        HandleInternalResult result = new HandleInternalResult();
        result.setSuccessful(false);
        result.setFailureReason(reason);
        return result;
    }
}
