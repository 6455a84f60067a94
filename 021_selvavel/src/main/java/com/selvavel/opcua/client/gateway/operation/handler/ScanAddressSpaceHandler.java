/*
 * Runs a ScanAddressSpace operation against a connected OPC UA server. It walks the address space
 * from a start node with AddressSpaceScanner and, unless the operation asks to skip sync, stores
 * the nodes it finds through AddressSpaceInventoryService. An empty node id means a full scan from
 * RootFolder. Any other node id means a partial scan, which first checks the stored structure and
 * that the node exists, then resolves and records the start node's ancestors. Every outcome comes
 * back as a HandleInternalResult, except unexpected errors, which are rethrown wrapped in
 * OperationExecutionException.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.Node;
import c8y.ua.command.ScanAddressSpace;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.AddressSpaceCleaner;
import com.selvavel.opcua.client.gateway.AddressSpaceScanner;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.addressspace.exception.AddressSpaceInventorySyncException;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceInventoryService;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.AddressSpaceUpdatedEvent;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.common.repository.AddressSpaceRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ScanAddressSpaceHandler extends UAOperationHandler<ScanAddressSpace> {

    private static final Logger log = LoggerFactory.getLogger(ScanAddressSpaceHandler.class);

    private final AddressSpaceRepository addressSpaceRepository;
    private final AddressSpaceInventoryService addressSpaceInventoryService;
    private final AddressSpaceCleaner addressSpaceCleaner;
    private final AddressSpaceScanner addressSpaceScanner;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Passed to the inventory sync as its limit in minutes; the property defaults to 1440, which
     * is 24 hours.
     */
    private final int operationTimeoutInMinutes;

    @Autowired
    public ScanAddressSpaceHandler(GatewayManager gatewayManager,
            ConnectionManager connectionManager,
            DeviceControlApi deviceControlApi,
            AddressSpaceRepository addressSpaceRepository,
            AddressSpaceInventoryService addressSpaceInventoryService,
            AddressSpaceCleaner addressSpaceCleaner,
            AddressSpaceScanner addressSpaceScanner,
            ApplicationEventPublisher eventPublisher,
            @Value("${gateway.scanAddressSpace.timeout:1440}") int operationTimeoutInMinutes) {
        super(gatewayManager, connectionManager, ScanAddressSpace.class, deviceControlApi);
        this.addressSpaceRepository = addressSpaceRepository;
        this.addressSpaceInventoryService = addressSpaceInventoryService;
        this.addressSpaceCleaner = addressSpaceCleaner;
        this.addressSpaceScanner = addressSpaceScanner;
        this.eventPublisher = eventPublisher;
        this.operationTimeoutInMinutes = operationTimeoutInMinutes;
    }

    @Override
    protected HandleInternalResult handleInternal(ScanAddressSpace operation) throws OperationExecutionException {
        Optional<OpcuaClient> clientOptional = resolveClient(operation);
        // A missing client is reported as a failed result with a readable reason instead of an
        // exception.
        if (!clientOptional.isPresent()) {
            log.error("Cannot execute operation {}, because gateway is not connected to server.",
                    operation.getOperationId());
            HandleInternalResult notConnectedResult = new HandleInternalResult();
            notConnectedResult.setFailureReason("Gateway is not connected to OPC UA server.");
            notConnectedResult.setSuccessful(false);
            return notConnectedResult;
        }
        OpcuaClient client = clientOptional.get();
        GId serverId = operation.getDeviceId();

        try {
            NamespaceTable namespaceTable = client.getNamespaceTable();
            Node startNode = new Node();
            // Recorded before any scanning begins, for full and partial scans alike.
            addressSpaceCleaner.recordAddressSpaceScan(operation.getDeviceId().getValue());

            // Mutates the operation, so the RootFolder check and log lines below see the effective
            // start node.
            if (StringUtils.isEmpty(operation.getNodeId())) {
                operation.setNodeId(Identifiers.RootFolder.toString());
            }

            startNode.setNodeId(operation.getNodeId());

            if (NodeIds.isRootFolderNodeId(operation.getNodeId())) {
                log.info("Starting full address space scan for server with managed object id {}",
                        operation.getDeviceId());
            } else {
                log.info("Starting address space scan from start node {} for server with " +
                        "managed object id {}", operation.getNodeId(), operation.getDeviceId());

                // Looks up this server's stored RootFolder node; if none is stored, the
                // old-structure check below is skipped.
                Optional<ManagedObjectRepresentation> rootNodeMoOptional =
                        addressSpaceRepository.findNodeMo(namespaceTable, operation.getDeviceId().getValue(),
                                Identifiers.RootFolder.toString());

                // a stored root node without the c8y_ua_AncestorNodeIds fragment means the old structure,
                // which partial scans cannot handle
                if (rootNodeMoOptional.isPresent() && !isRootLevelAncestorFragmentPresent(rootNodeMoOptional.get())) {
                    return failScanForLegacyStructure();
                }

                // Checked against the live server, so a node id that does not exist fails with an
                // explicit reason instead of scanning nothing.
                if (!client.doesNodeExist(operation.getNodeId())) {
                    return failScanWithReason("Cannot start partial scan with node " + operation.getNodeId() + " because node does not exist");
                }

                // The list holds the start node at index 0, followed by its ancestors. If it is
                // empty, the startNode built above, which carries only the node id, is used
                // instead.
                List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, operation.getDeviceId().getValue(), startNode);
                if (!CollectionUtils.isEmpty(startNodeAndAncestors)) {
                    startNode = startNodeAndAncestors.get(0);
                    // Ancestors are created or updated here, before the subtree is synced below;
                    // with skipSync they are not written.
                    if (!operation.isSkipSync()) {
                        List<Node> ancestors = startNodeAndAncestors.subList(1, startNodeAndAncestors.size());
                        for (Node node : ancestors) {
                            addressSpaceInventoryService.createOrUpdateNode(node, namespaceTable, serverId);
                        }
                    }
                }
            }

            long start = System.currentTimeMillis();
            // The scan result is copied into a ConcurrentLinkedQueue, which
            // syncAndStoreAddressSpace consumes together with the resolved start node.
            Queue<Node> queue = new ConcurrentLinkedQueue<>(addressSpaceScanner.scan(client, operation.getDeviceId().getValue(), startNode,
                    operation.isSkipSync()));
            log.info("Client scanning time: " + (System.currentTimeMillis() - start));
            // Published right after scanning, so listeners are notified even when sync is then
            // skipped or fails.
            eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(operation.getDeviceId().getValue())));

            // With skipSync the scan counts as successful although nothing is stored.
            if (operation.isSkipSync()) {
                log.info("Skipped synchronization data into Selvavel.");
                return new HandleInternalResult(null, true, null);
            }

            addressSpaceInventoryService.syncAndStoreAddressSpace(
                    queue, startNode, namespaceTable, operation.getDeviceId(), operationTimeoutInMinutes);

            log.info("Finished scanning address space");
            return new HandleInternalResult(null, true, null);
        } catch (AddressSpaceInventorySyncException e) {
            HandleInternalResult errorResult = new HandleInternalResult();
            errorResult.setSuccessful(false);
            log.error(e.getMessage());
            return failScanWithReason(e.getMessage());
        } catch (Exception e) {
            HandleInternalResult errorResult = new HandleInternalResult();
            errorResult.setSuccessful(false);
            // OPC UA client exceptions also end as failed results, with a prefixed message. Any
            // other exception is logged and rethrown wrapped.
            if (e instanceof OpcuaClientException) {
                log.error("Could not finish address space operation due to client exception.", e);
                return failScanWithReason(
                        "Could not finish address space scan due to client exception: " + e.getMessage());
            }

            log.error("Could not finish address space operation due to an internal, unexpected error occurred.", e);
            throw new OperationExecutionException(e);
        }
    }

    private boolean isRootLevelAncestorFragmentPresent(ManagedObjectRepresentation nodeMo) {
        // A node managed object counts as new-style only when its attributes contain the
        // c8y_ua_AncestorNodeIds key; the value itself is not inspected.
        return nodeMo.getAttrs().containsKey("c8y_ua_AncestorNodeIds");
    }

    private HandleInternalResult failScanForLegacyStructure() {
        return failScanWithReason("Existing address space nodes contains old structure. Please do full scan to update");
    }

    /**
     * Logs the reason at warn level, then lets the base class build the failed result.
     */
    private HandleInternalResult failScanWithReason(String reason) {
        log.warn("Could not finish address space scan, reason: {}", reason);
        HandleInternalResult errorResult = super.failWithReason(reason);
        return errorResult;
    }
}
