/*
 * Scans a connected OPC UA server's address space on request and mirrors the nodes it finds into
 * the inventory. handleInternal resolves the client and records the scan, then chooses between a
 * full scan from RootFolder and a partial scan from the given start nodes. A partial scan first
 * rejects legacy stored structures and missing nodes, then walks each start node's ancestors with
 * scanReverse. Each resolved start node is scanned forward and, unless skipSync is set, synced to
 * inventory, and an AddressSpaceUpdatedEvent is published at the end. Most failures come back as
 * failed results; unexpected errors are rethrown.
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
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
import com.selvavel.opcua.common.repository.AddressSpaceRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ScanAddressSpaceHandler extends UAServerOperationHandler<ScanAddressSpace> {

    private static final Logger log = LoggerFactory.getLogger(ScanAddressSpaceHandler.class);

    private final AddressSpaceRepository addressSpaceRepository;
    private final AddressSpaceInventoryService addressSpaceInventoryService;
    private final AddressSpaceCleaner addressSpaceCleaner;
    private final AddressSpaceScanner addressSpaceScanner;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * This is the time limit in minutes passed to syncAndStoreAddressSpace. It defaults to 1440,
     * which is 24 hours.
     */
    private final int operationTimeoutInMinutes;

    @Autowired
    public ScanAddressSpaceHandler(
            GatewayManager gatewayManager,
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

        // Unlike other failures, an unresolved client produces a failed result directly rather
        // than going through failScanWithReason.
        if (!clientOptional.isPresent()) {
            log.error("Cannot execute operation {}, because gateway is not connected to server or operation was send to non-OPC Server object.",
                operation.getOperationId());
            HandleInternalResult notConnectedResult = new HandleInternalResult();
            notConnectedResult.setFailureReason("Gateway is not connected to OPC UA server or operation was send to non-OPC Server object.");
            notConnectedResult.setSuccessful(false);
            return notConnectedResult;
        }

        OpcuaClient client = clientOptional.get();
        GId serverId = operation.getDeviceId();

        try {
            NamespaceTable namespaceTable = client.getNamespaceTable();
           
            // The scan is recorded before validation, so it is recorded even when a partial-scan
            // check below fails.
            addressSpaceCleaner.recordAddressSpaceScan(operation.getDeviceId().getValue());

            // No start nodes means a full scan from RootFolder.
            if (CollectionUtils.isEmpty(operation.getNodeIds())) {
            	operation.setNodeId(Identifiers.RootFolder.toString());
            }
            //validate given start nodes
            Set<String> nodeIds = operation.getNodeIds();
            List<Node> resolvedStartNodes = new ArrayList<>();
            //No rootFolder node ID present indicates a partial scan 
            if(nodeIds.stream().anyMatch(NodeIds::isRootFolderNodeId)) {
            	log.info("Starting full address space scan for server with managed object id {}", operation.getDeviceId());
            	resolvedStartNodes.add(Node.builder().nodeId(Identifiers.RootFolder.toString()).build());
            } else {
            	log.info("Starting address space scan from start node {} for server with managed object id {}", String.join(",",operation.getNodeIds()), operation.getDeviceId());
            	// If the stored root node lacks the ancestor fragment, the stored data uses the
            	// legacy structure and a partial scan is refused. If no root node is stored yet,
            	// the scan proceeds.
            	Optional<ManagedObjectRepresentation> rootNodeMoOptional = addressSpaceRepository.findNodeMo(namespaceTable, operation.getDeviceId().getValue(), Identifiers.RootFolder.toString());
            	if(rootNodeMoOptional.isPresent()) {
	            	ManagedObjectRepresentation rootNodeMo = rootNodeMoOptional.get();
	            	if(!isRootLevelAncestorFragmentPresent(rootNodeMo)) {
	            		return failScanForLegacyStructure();
	            	}
            	}
            	// All start nodes are checked before any scanning, so one missing node fails the
            	// whole operation before anything is written.
            	for(String nodeId : nodeIds) {
            		if(!client.doesNodeExist(nodeId)) {
            			return failScanWithReason("Cannot start partial scan with node " + nodeId + " because node does not exist");
            		}
            	}
            	// Each ID is wrapped in a bare Node carrying only its nodeId, which is the input
            	// scanReverse needs.
            	Set<Node> startNodes = nodeIds.stream().map(id -> {
            		Node n = new Node();
					n.setNodeId(id);
					return n;
            	}).collect(Collectors.toSet());
            	for(Node startNode : startNodes) {
            		List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, operation.getDeviceId().getValue(), startNode);
            		// The first entry of the reverse scan is used as the start node and the rest
            		// as its ancestors. An empty result silently drops that start node.
            		if(! CollectionUtils.isEmpty(startNodeAndAncestors)) {
            			resolvedStartNodes.add(startNodeAndAncestors.get(0));
            			if(!operation.isSkipSync()) {
            				//Store all ancestor nodes
            				List<Node> ancestors = startNodeAndAncestors.subList(1, startNodeAndAncestors.size());
            				for(Node node: ancestors) {
            					addressSpaceInventoryService.createOrUpdateNode(node, namespaceTable, serverId);
            				}
            			}
            		}
            	}
            }
            
            for(Node startNode : resolvedStartNodes) {
            	long start = System.currentTimeMillis();
            	// The forward scan result is copied into a concurrent queue, which is handed on to
            	// the inventory sync.
            	Queue<Node> queue = new ConcurrentLinkedQueue<>(addressSpaceScanner.scan(client, operation.getDeviceId().getValue(), startNode, operation.isSkipSync()));
            	log.info("Client scanning time for node {}: {}", startNode.getNodeId(), System.currentTimeMillis() - start);
            	//Do not send data to C8Y server if 'skipSync' is set
            	if (operation.isSkipSync()) {
                    log.info("Skipped synchronization data into Selvavel.");
                    continue;
                }
            	addressSpaceInventoryService.syncAndStoreAddressSpace(queue, startNode, namespaceTable, operation.getDeviceId(), operationTimeoutInMinutes);
            }
            // The event is published once, after all start nodes are done.
            eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(operation.getDeviceId().getValue())));
            log.info("Finished scanning address space");
            return new HandleInternalResult(null, true, null);
        } catch (AddressSpaceInventorySyncException e) {
            HandleInternalResult errorResult = new HandleInternalResult();
            errorResult.setSuccessful(false);
            log.error(e.getMessage());
            // Inventory sync failures become a failed result that carries the exception's message.
            return failScanWithReason(e.getMessage());
        } catch (Exception e) {
            HandleInternalResult errorResult = new HandleInternalResult();
            errorResult.setSuccessful(false);
            // OPC UA client errors become a failed result. Any other exception is wrapped and
            // rethrown for the caller to handle.
            if (e instanceof OpcuaClientException) {
                log.error("Could not finish address space operation due to client exception.", e);
                return failScanWithReason("Could not finish address space scan due to client exception: " + e.getMessage());
            } else {
                log.error("Could not finish address space operation due to an internal, unexpected error occurred.", e);
                throw new OperationExecutionException(e);
            }
        }
    }
    
    private boolean isRootLevelAncestorFragmentPresent(ManagedObjectRepresentation nodeMo) {
		// The presence of the c8y_ua_AncestorNodeIds key is what marks a stored node as having the
		// non-legacy structure.
		return nodeMo.getAttrs().containsKey("c8y_ua_AncestorNodeIds");
	}
    
    private HandleInternalResult failScanForLegacyStructure() {
    	return failScanWithReason("Existing address space nodes contains old structure. Please do full scan to update");
    }
    
    /**
     * Logs a warning with the reason and then builds the failed result through the base class's
     * failWithReason.
     */
    private HandleInternalResult failScanWithReason(String reason) {
    	log.warn("Could not finish address space scan, reason: {}", reason);
    	return super.failWithReason(reason);
    }
}
