/*
 * Turns a device type and one node mapped to it into the data and event subscription descriptions
 * for a connected server. resolve fetches the live client first, then builds both parts with that
 * client's namespace table. Each target node's mapping entry is looked up by browse path, first as
 * stored and then after namespace translation, and becomes a target node id plus executable
 * actions. Actions point at a source device, found by external id or created if absent. A new
 * device is added to the inventory, given identities, made a child of the server and announced as
 * an application event. Resolving can therefore create devices and identities as a side effect.
 */
package com.selvavel.opcua.client.gateway.subscription;

import c8y.IsDevice;
import c8y.ua.data.BrowsePathSubscription;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.MappedTargetNode;
import c8y.ua.data.SubscriptionType;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.configuration.PlatformThinEdgeConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.DeviceCreatedEvent;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;
import com.selvavel.opcua.client.gateway.mappings.model.EventMappingParameters;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.client.gateway.subscription.model.NodeEventTypeId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.selvavel.opcua.common.IdentityUtils;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.model.mapping.DeviceTypeMappingEntry;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.UaEventMapping;
import com.selvavel.opcua.common.model.mapping.action.C8YMappingAction;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.ProcessingMode;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class SubscriptionDataResolver {

	private static final Logger log = LoggerFactory.getLogger(SubscriptionDataResolver.class);

	@Autowired
	private ConnectionManager connectionManager;

	@Autowired
	private IdentityRepository identityRepository;
	
	@Autowired
	private ApplicationEventPublisher eventPublisher;
	
	@Autowired
	private InventoryRepository inventoryRepository;

	@Autowired
	private PlatformThinEdgeConfiguration platformThinEdgeConfiguration;

	/**
	 * The left half holds data subscriptions and the right half holds event subscriptions; either
	 * may be empty. It throws ServerNotConnectedException before resolving anything if the server
	 * has no connection.
	 */
	public Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> resolve(String serverId, DeviceType deviceType,
			DeviceTypeMappedNode mappedNode) throws ServerNotConnectedException {
    	String rootNodeId = mappedNode.getNodeId();
    	log.info("Resolving subscription data for node: {} and device type: {}", rootNodeId, deviceType.getId());
    	Optional<OpcuaClient> clientOptional = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId)));
        if (!clientOptional.isPresent()) {
            throw new ServerNotConnectedException("Server not connected: " + serverId);
        }
        OpcuaClient client = clientOptional.get();
        // The finally block logs "Resolved" even when resolving throws.
        try {
			log.info("Resolving data for {} target nodes", mappedNode.getMappedTargetNodes().size());
			// resolveData runs before resolveEvents, and both use the same client, so node ids in
			// the two halves are translated against the same namespace table.
			return Pair.of(resolveData(client, serverId, deviceType, mappedNode), resolveEvents(client, serverId, deviceType, mappedNode));
		} finally {
			log.info("Resolved subscription data for node: {} and device type: {}", rootNodeId, deviceType.getId());
		}
    }

	
	private Optional<SubscriptionData> resolveData(OpcuaClient client, String serverId, DeviceType deviceType,
			DeviceTypeMappedNode mappedNode) {
		// Empty when the device type has no data mappings or the node has no target nodes.
		// resolveEvents checks only for event mappings.
		if (CollectionUtils.isEmpty(deviceType.getMappings()) || CollectionUtils.isEmpty(mappedNode.getMappedTargetNodes())) {
			return Optional.empty();
		}
	  	SubscriptionData subscriptionData = SubscriptionData.builder()
				.deviceTypeId(deviceType.getId()).serverId(serverId)
				.rootNodeId(NodeIds.toNodeId(client.getNamespaceTable(), mappedNode.getNodeId()))
				.build();
	  	
	    Map<List<String>, DeviceTypeMappingEntry> mappingsAsMap = deviceType.mappingsAsMap();
	    
	  	for (MappedTargetNode targetNode : mappedNode.getMappedTargetNodes()) {
	      // Tries the browse path as stored, then its namespace-translated form. A target node
	      // with no entry under either key is skipped without a log.
	      DeviceTypeMappingEntry mappingEntry = mappingsAsMap.get(targetNode.getMappingBrowsePath());
	      if (Objects.isNull(mappingEntry)) {
	        mappingEntry = mappingsAsMap.get(NodeIds.toBrowsePath(client.getNamespaceTable(), targetNode.getMappingBrowsePath()));
	      }
	      if (Objects.nonNull(mappingEntry)) {
	        // Passes the stored browse path; decideSubscriptionType compares it with the namespace
	        // table, so translated and untranslated paths can still match an override.
	        SubscriptionType subscriptionType = decideSubscriptionType(deviceType, targetNode.getMappingBrowsePath(), client.getNamespaceTable());
	        // A node with an invalid type is logged and left out, so the returned data may hold no
	        // nodes.
	        if (subscriptionType.isValid()) {
	            subscriptionData.putNodeSubscription(
	                    NodeIds.toNodeId(client.getNamespaceTable(), targetNode.getTargetNodeId()),
	                    new DataMappingParameters(
	                    	subscriptionType,
	                        getMappedActions(client.getNamespaceTable(), serverId, deviceType, mappedNode.getNodeId(), mappingEntry)
	                ));
	        } else {
	            log.info("Subscription type is not valid, deviceType: {}, serverId: {}, skip adding to subscription: {}", deviceType.getId(), serverId, subscriptionType);
	        }
	      }
	    }
	  	// Present even when no node was added. CompositeSubscriptionService then finds every slice
	  	// empty and calls no delegate.
	  	return Optional.of(subscriptionData);
	}
	
	private Optional<SubscriptionEventData> resolveEvents(OpcuaClient client, String serverId, DeviceType deviceType,
			DeviceTypeMappedNode mappedNode) {
		// Only the event mappings are checked. With no target nodes the loop does nothing, and an
		// empty but present SubscriptionEventData is returned.
		if (CollectionUtils.isEmpty(deviceType.getUaEventMappings())) {
			return Optional.empty();
		}
		SubscriptionEventData eventData = SubscriptionEventData.builder()
				.deviceTypeId(deviceType.getId()).rootNodeId(NodeIds.toNodeId(client.getNamespaceTable(), mappedNode.getNodeId())).serverId(serverId)
				.build();
		Map<List<String>, UaEventMapping> mappingsAsMap = deviceType.uaEventMappingsAsMap();
	    for (MappedTargetNode targetNode : mappedNode.getMappedTargetNodes()) {
			
		    UaEventMapping mappingEntry = mappingsAsMap.get(targetNode.getMappingBrowsePath());
	        if (Objects.isNull(mappingEntry)) {
	            mappingEntry = mappingsAsMap.get(NodeIds.toBrowsePath(client.getNamespaceTable(), targetNode.getMappingBrowsePath()));
	        }
	        if (Objects.nonNull(mappingEntry)) {
	              // Actions are built per target node, so the source device lookup repeats for
	              // each matched target.
	              Collection<ExecutableMappingAction> mappingActions = getMappedActions(client.getNamespaceTable(), serverId, deviceType, mappedNode.getNodeId(), mappingEntry);
	              String eventTypeId = NodeIds.toNodeId(client.getNamespaceTable(), mappingEntry.getEventTypeId());
	              // Each attribute browse path is translated through the namespace table before
	              // being stored with the actions.
	              List<String> attributes = mappingEntry.getAttributes().stream().map(browsePath -> NodeIds.toBrowsePath(client.getNamespaceTable(), browsePath)).collect(Collectors.toList());
	              eventData.putEventSubscription(new NodeEventTypeId(NodeIds.toNodeId(client.getNamespaceTable(), targetNode.getTargetNodeId()), eventTypeId), 
	            		  new EventMappingParameters(mappingActions, attributes));
	        } 

		}
	    return Optional.of(eventData);
	}
	
	/**
	 * Uses the device type's default unless an override's browse path equals the given one, and
	 * the first matching override wins. Example: with default "Subscription" and overrides [(p1,
	 * "CyclicRead"), (p1, "None")], path p1 gives "CyclicRead" and any other path gives
	 * "Subscription".
	 */
	private SubscriptionType decideSubscriptionType(DeviceType deviceType, List<String> browsePath, NamespaceTable namespaceTable) {
		SubscriptionType subscriptionType = deviceType.getSubscriptionType();
		if (!CollectionUtils.isEmpty(deviceType.getOverriddenSubscriptions())) {
			Optional<BrowsePathSubscription> matchingBrowsePath = deviceType.getOverriddenSubscriptions().stream().filter(subscription -> 
			  		NodeIds.browsePathsEqual(namespaceTable, subscription.getBrowsePath(), browsePath)).findFirst();
			if (matchingBrowsePath.isPresent()) {
			  subscriptionType = matchingBrowsePath.get().getSubscriptionType();
		    } 
		} 
		return subscriptionType;
	}
	
    /**
     * The root node id, converted to its form with a namespace URI, becomes part of the source
     * device's external id. Actions are added in a fixed order: custom, event, alarm, then
     * measurement, skipping null parts. The source device is resolved, and possibly created, even
     * when the entry yields no action.
     */
    private Collection<ExecutableMappingAction> getMappedActions(NamespaceTable namespaceTable, String serverId, DeviceType deviceType, String rootNodeId, DeviceTypeMappingEntry mappingEntry) {
    	String rootNodeWithNsUri = NodeIds.toNodeIdWithNsUri(namespaceTable, rootNodeId);
        GId sourceDeviceId = getOrCreateSourceDevice(serverId, deviceType, rootNodeWithNsUri);
        Collection<ExecutableMappingAction> actions = new ArrayList<>();
        if (Objects.nonNull(mappingEntry.getCustomAction())) {
            actions.add(new ExecutableMappingAction(sourceDeviceId, mappingEntry.getCustomAction()));
        }
        if (Objects.nonNull(mappingEntry.getEventCreation())) {
            actions.add(createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getEventCreation()));
        }
        if (Objects.nonNull(mappingEntry.getAlarmCreation())) {
            actions.add(createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getAlarmCreation()));
        }
        if (Objects.nonNull(mappingEntry.getMeasurementCreation())) {
            actions.add(createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getMeasurementCreation()));
        }
        return actions;
    }

    /**
     * Falls back to a default-mode action when no mode resolves, or when the resolved mode is not
     * among the action's supported modes; the second case also logs a warning.
     */
    ExecutableMappingAction createC8YMappingAction(GId sourceDeviceId, DeviceType deviceType, C8YMappingAction c8yMappingAction) {
        Optional<ProcessingMode> processingModeOptional = resolveProcessingMode(deviceType, c8yMappingAction);
        if (processingModeOptional.isPresent()) {
            ProcessingMode processingMode = processingModeOptional.get();
            if (c8yMappingAction.getSupportedProcessingModes().contains(processingMode)) {
                return new ExecutableMappingAction(sourceDeviceId, c8yMappingAction, processingMode);
            } else {
                log.warn("{} mapping action for device type: {} does not support given processing mode {}. The mapping will be executed in default mode", c8yMappingAction.getMappingActionName(), deviceType.getId(), processingMode.name());
            }
        }
        return new ExecutableMappingAction(sourceDeviceId, c8yMappingAction);
    }

    /**
     * The action's override wins over the device type's mode. Example: with device type mode X and
     * override Y the result is Y; with override null it is X; with both null it is empty.
     */
    Optional<ProcessingMode> resolveProcessingMode(DeviceType deviceType, C8YMappingAction c8yMappingAction) {
        ProcessingMode processingMode = deviceType.getProcessingMode();
        ProcessingMode overriddenProcessingMode = c8yMappingAction.getOverriddenProcessingMode();

        if (!Objects.isNull(overriddenProcessingMode)) {
            return Optional.of(overriddenProcessingMode);
        }

        return Optional.ofNullable(processingMode);
    }

    /**
     * Event mappings yield only event and alarm actions. These use the two-argument constructor,
     * so no processing mode is resolved for them, unlike the data path.
     */
    private Collection<ExecutableMappingAction> getMappedActions(NamespaceTable namespaceTable, String serverId, DeviceType deviceType, String rootNodeId, UaEventMapping eventMapping) {
    	String rootNodeWithNsUri = NodeIds.toNodeIdWithNsUri(namespaceTable, rootNodeId);
    	GId sourceDeviceId = getOrCreateSourceDevice(serverId, deviceType, rootNodeWithNsUri);
    	Collection<ExecutableMappingAction> actions = new ArrayList<>();
        if (Objects.nonNull(eventMapping.getEventCreation())) {
            actions.add(new ExecutableMappingAction(sourceDeviceId, eventMapping.getEventCreation()));
        }
        if (Objects.nonNull(eventMapping.getAlarmCreation())) {
            actions.add(new ExecutableMappingAction(sourceDeviceId, eventMapping.getAlarmCreation()));
        }
        return actions;
    }
    
    private GId getOrCreateSourceDevice(String serverId, DeviceType deviceType, String rootNodeId) {
        // The external id combines server, device type and root node, so each such triple maps to
        // one device.
        ID identity = IdentityUtils.buildDeviceExternalId(serverId, deviceType.getId(), rootNodeId);
        Optional<ExternalIDRepresentation> existingId = identityRepository.get(identity);
        if (existingId.isPresent()) {
            log.debug("Device for node: {} and device type: {} already exists. Device ID: {}", rootNodeId, deviceType.getId(), existingId.get().getManagedObject().getId().getValue());
            GId deviceId = existingId.get().getManagedObject().getId();
            // For an existing device, the thin-edge identity is created only if a lookup does not
            // find it.
            if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
                ID thinEdgeIdentity = IdentityUtils.buildThinEdgeExternalId(platformThinEdgeConfiguration.getThinEdgeDeviceId(), deviceId.getValue());
                if (!identityRepository.get(thinEdgeIdentity).isPresent()) {
                    log.debug("Creating ThinEdge identity for device ID: {}", deviceId.getValue());
                    identityRepository.create(thinEdgeIdentity, deviceId);
                }
            }
            return deviceId;
        }
        // Builds the new device with the OPC UA device type, the server id fragment and the
        // IsDevice marker. Its name is the device type name with the root node in brackets, for
        // example "Pump (root)".
        ManagedObjectRepresentation sourceDevice = new ManagedObjectRepresentation();
        sourceDevice.setType("c8y_OpcuaDevice");
        sourceDevice.set(serverId, "c8y_OpcuaServerId");
        sourceDevice.set(new IsDevice());
        String deviceName = String.format("%s (%s)", deviceType.getName(), rootNodeId);
        sourceDevice.setName(deviceName);
        ManagedObjectRepresentation createdSourceDevice = inventoryRepository.create(sourceDevice);
        // Registers the external id so that the next call for the same triple takes the
        // existing-device branch.
        identityRepository.create(identity, createdSourceDevice.getId());
        if (platformThinEdgeConfiguration != null && platformThinEdgeConfiguration.isUseForDataForwarding()) {
            ID thinEdgeIdentity = IdentityUtils.buildThinEdgeExternalId(platformThinEdgeConfiguration.getThinEdgeDeviceId(), createdSourceDevice.getId().getValue());
            // For a newly created device, the thin-edge identity is created without a prior
            // lookup.
            identityRepository.create(thinEdgeIdentity, createdSourceDevice.getId());
        }
        // Makes the new device a child of the server's managed object.
        inventoryRepository.referenceChildDevice(GId.asGId(serverId), createdSourceDevice.getId());
        log.info("Created new device for node: {} and device type: {}. Created device ID: {}", rootNodeId, deviceType.getId(), createdSourceDevice.getId().getValue());
        DeviceCreatedEvent deviceCreatedEvent = new DeviceCreatedEvent(createdSourceDevice.getId().getValue());
        // Published only after the device, its identities and the child reference have been
        // created.
        eventPublisher.publishEvent(deviceCreatedEvent);
        return createdSourceDevice.getId();
    }

}
