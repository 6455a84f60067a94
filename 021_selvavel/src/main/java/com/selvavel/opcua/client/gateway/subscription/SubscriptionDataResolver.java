/*
 * Works out, for one OPC UA server, one device type and one mapped root node, which target nodes
 * to subscribe to and what actions to run when their values change or their events fire. resolve
 * gets the server's live client. resolveData and resolveEvents then walk the mapped target nodes,
 * find the device type's mapping entry for each by browse path, and turn it into subscription
 * parameters. Both paths build actions through a getMappedActions overload, which calls
 * getOrCreateSourceDevice, so resolving also creates the root node's platform device, external id
 * and child reference the first time it is seen.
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
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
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
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class SubscriptionDataResolver {

  private static final Logger log = LoggerFactory.getLogger(
      SubscriptionDataResolver.class);

  /**
   * Supplies the connected OpcuaClient per server; that client's namespace table drives every node
   * id and browse path conversion below.
   */
  @Autowired
  private ConnectionManager connectionManager;

  @Autowired
  private IdentityRepository identityRepository;

  @Autowired
  private InventoryRepository inventoryRepository;

  /**
   * Returns data and event subscription parameters as a pair; either side is empty when the device
   * type has no mappings of that kind. Throws ServerNotConnectedException when the connection
   * manager has no client for the server, before anything is resolved.
   */
  public Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> resolve(
      String serverId,
      DeviceType deviceType,
      DeviceTypeMappedNode mappedNode
  )
      throws ServerNotConnectedException {
    String rootNodeId = mappedNode.getNodeId();
    log.info("Resolving subscription data for node: {} and device type: {}", rootNodeId,
        deviceType.getId());
    // The server id string is parsed as a GId here, and the same string later builds the external
    // id and is used as the server's inventory id.
    Optional<OpcuaClient> clientOptional = connectionManager.getConnection(
        new ServerIdentifier(GId.asGId(serverId)));
    if (!clientOptional.isPresent()) {
      throw new ServerNotConnectedException("Server not connected: " + serverId);
    }
    OpcuaClient client = clientOptional.get();
    try {
      log.info("Resolving data for {} target nodes", mappedNode.getMappedTargetNodes().size());
      return Pair.of(resolveData(client, serverId, deviceType, mappedNode),
          resolveEvents(client, serverId, deviceType, mappedNode));
    } finally {
      // Runs whether resolution returns or throws, so the completion message appears in both
      // cases.
      log.info("Resolved subscription data for node: {} and device type: {}", rootNodeId,
          deviceType.getId());
    }
  }

  /**
   * Empty when the device type has no mappings or the root node has no mapped targets; otherwise a
   * SubscriptionData is returned even if no target ends up matching a mapping.
   */
  private Optional<SubscriptionData> resolveData(OpcuaClient client, String serverId,
      DeviceType deviceType, DeviceTypeMappedNode mappedNode) {
    if (CollectionUtils.isEmpty(deviceType.getMappings()) || CollectionUtils.isEmpty(
        mappedNode.getMappedTargetNodes())) {
      return Optional.empty();
    }
    SubscriptionData subscriptionData = SubscriptionData.builder()
        .deviceTypeId(deviceType.getId())
        .serverId(serverId)
        .rootNodeId(NodeIds.toNodeId(client.getNamespaceTable(), mappedNode.getNodeId()))
        .build();
    Map<List<String>, DeviceTypeMappingEntry> mappingsAsMap = deviceType.mappingsAsMap();
    for (MappedTargetNode targetNode : mappedNode.getMappedTargetNodes()) {
      // Tries the browse path as stored on the target first, then its form after
      // NodeIds.toBrowsePath with this server's namespace table, so an entry keyed in either form
      // is found.
      DeviceTypeMappingEntry mappingEntry = mappingsAsMap.get(targetNode.getMappingBrowsePath());
      if (Objects.isNull(mappingEntry)) {
        mappingEntry = mappingsAsMap.get(NodeIds.toBrowsePath(client.getNamespaceTable(),
            targetNode.getMappingBrowsePath()));
      }
      // Targets without a mapping entry are skipped without logging.
      if (Objects.nonNull(mappingEntry)) {
        SubscriptionType subscriptionType = decideSubscriptionType(deviceType,
            targetNode.getMappingBrowsePath(), client.getNamespaceTable());
        // An invalid type drops only this target; the loop goes on with the rest.
        if (!subscriptionType.isValid()) {
          log.info(
              "Subscription type is not valid, deviceType: {}, serverId: {}, skip adding to subscription: {}",
              deviceType.getId(), serverId, subscriptionType);
          continue;
        }
        // Keyed by the target's converted node id; the actions come from getMappedActions, which
        // may create the source device on its first call.
        subscriptionData.putNodeSubscription(
            NodeIds.toNodeId(client.getNamespaceTable(), targetNode.getTargetNodeId()),
            new DataMappingParameters(subscriptionType,
                getMappedActions(client.getNamespaceTable(), serverId, deviceType, mappedNode.getNodeId(),
                    mappingEntry)));
      }
    }
    return Optional.of(subscriptionData);
  }

  /**
   * Empty only when the device type has no UA event mappings; otherwise an event data object is
   * returned even if no target matches.
   */
  private Optional<SubscriptionEventData> resolveEvents(OpcuaClient client, String serverId,
      DeviceType deviceType, DeviceTypeMappedNode mappedNode) {
    if (CollectionUtils.isEmpty(deviceType.getUaEventMappings())) {
      return Optional.empty();
    }
    SubscriptionEventData eventData = SubscriptionEventData.builder()
        .deviceTypeId(deviceType.getId())
        .rootNodeId(NodeIds.toNodeId(client.getNamespaceTable(), mappedNode.getNodeId()))
        .serverId(serverId)
        .build();
    Map<List<String>, UaEventMapping> mappingsAsMap = deviceType.uaEventMappingsAsMap();
    for (MappedTargetNode targetNode : mappedNode.getMappedTargetNodes()) {
      UaEventMapping mappingEntry = mappingsAsMap.get(targetNode.getMappingBrowsePath());
      if (Objects.isNull(mappingEntry)) {
        mappingEntry = mappingsAsMap.get(NodeIds.toBrowsePath(client.getNamespaceTable(),
            targetNode.getMappingBrowsePath()));
      }
      if (Objects.nonNull(mappingEntry)) {
        Collection<ExecutableMappingAction> mappingActions = getMappedActions(client.getNamespaceTable(), serverId, deviceType,
            mappedNode.getNodeId(), mappingEntry);
        // The event type and each attribute browse path are converted with the same namespace
        // table as the node ids.
        String eventTypeId = NodeIds.toNodeId(client.getNamespaceTable(), mappingEntry.getEventTypeId());
        List<String> attributes = mappingEntry.getAttributes()
            .stream().map(browsePath -> NodeIds.toBrowsePath(client.getNamespaceTable(), browsePath))
            .collect(Collectors.toList());
        // Keyed by the pair of target node id and event type id, with the actions and the
        // converted attribute paths as parameters.
        eventData.putEventSubscription(
            new NodeEventTypeId(
                NodeIds.toNodeId(client.getNamespaceTable(), targetNode.getTargetNodeId()),
                eventTypeId
            ),
            new EventMappingParameters(mappingActions, attributes));
      }
    }
    return Optional.of(eventData);
  }

  /**
   * Starts from the device type's default and replaces it with the first override whose browse
   * path matches per NodeIds.browsePathsEqual. For example, with default X and a single override
   * for [A, B] set to Y, target [A, B] gets Y while [A, C] keeps X.
   */
  private SubscriptionType decideSubscriptionType(DeviceType deviceType,
      List<String> browsePath, NamespaceTable namespaceTable) {
    SubscriptionType subscriptionType = deviceType.getSubscriptionType();
    if (!CollectionUtils.isEmpty(deviceType.getOverriddenSubscriptions())) {
      Optional<BrowsePathSubscription> matchingBrowsePath = deviceType.getOverriddenSubscriptions()
          .stream()
          .filter(subscription -> NodeIds.browsePathsEqual(namespaceTable,
              subscription.getBrowsePath(), browsePath))
          .findFirst();
      if (matchingBrowsePath.isPresent()) {
        subscriptionType = matchingBrowsePath.get()
            .getSubscriptionType();
      }
    }
    return subscriptionType;
  }

  /**
   * Builds the actions for one data mapping entry in a fixed order: custom action, then event,
   * alarm and measurement creation. Only the last three go through createC8YMappingAction and may
   * carry a processing mode; an entry with none of them yields an empty collection.
   */
  private Collection<ExecutableMappingAction> getMappedActions(NamespaceTable namespaceTable,
      String serverId, DeviceType deviceType, String rootNodeId, DeviceTypeMappingEntry mappingEntry) {
    // The root node id in this converted form identifies the source device, so every target under
    // the same root shares one device.
    String rootNodeWithNsUri = NodeIds.toNodeIdWithNsUri(namespaceTable, rootNodeId);
    GId sourceDeviceId = getOrCreateSourceDevice(serverId, deviceType, rootNodeWithNsUri);
    Collection<ExecutableMappingAction> actions = new ArrayList<>();
    if (Objects.nonNull(mappingEntry.getCustomAction())) {
      actions.add(
          new ExecutableMappingAction(sourceDeviceId, mappingEntry.getCustomAction()));
    }
    if (Objects.nonNull(mappingEntry.getEventCreation())) {
      actions.add(createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getEventCreation()));
    }
    if (Objects.nonNull(mappingEntry.getAlarmCreation())) {
      actions.add(createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getAlarmCreation()));
    }
    if (Objects.nonNull(mappingEntry.getMeasurementCreation())) {
      actions.add(
          createC8YMappingAction(sourceDeviceId, deviceType, mappingEntry.getMeasurementCreation()));
    }

    return actions;
  }

  /**
   * Attaches the resolved processing mode only if the action lists it among its supported modes.
   * For example, if the action overrides the mode to X but supports only Y, a warning is logged
   * and the action is built with the default constructor, as it also is when no mode resolves.
   */
  ExecutableMappingAction createC8YMappingAction(GId sourceDeviceId, DeviceType deviceType,
      C8YMappingAction c8yMappingAction) {
    Optional<ProcessingMode> processingModeOptional = resolveProcessingMode(deviceType,
        c8yMappingAction);
    if (processingModeOptional.isPresent()) {
      ProcessingMode processingMode = processingModeOptional.get();
      if (c8yMappingAction.getSupportedProcessingModes().contains(processingMode)) {
        return new ExecutableMappingAction(sourceDeviceId, c8yMappingAction, processingMode);
      } else {
        log.warn(
            "{} mapping action for device type: {} does not support given processing mode {}. The mapping will be executed in default mode",
            c8yMappingAction.getMappingActionName(), deviceType.getId(), processingMode.name());
      }
    }
    return new ExecutableMappingAction(sourceDeviceId, c8yMappingAction);
  }

  /**
   * The action's own override wins over the device type's mode, and if both are null the result is
   * empty. An override of X with a device type mode of Y gives X; no override with Y gives Y.
   */
  Optional<ProcessingMode> resolveProcessingMode(DeviceType deviceType,
      C8YMappingAction c8yMappingAction) {
    ProcessingMode processingMode = deviceType.getProcessingMode();
    ProcessingMode overriddenProcessingMode = c8yMappingAction.getOverriddenProcessingMode();
    if (!Objects.isNull(overriddenProcessingMode)) {
      return Optional.of(overriddenProcessingMode);
    }
    return Optional.ofNullable(processingMode);
  }

  /**
   * Event mappings produce only event and alarm creation actions, in that order, and neither gets
   * a processing mode.
   */
  private Collection<ExecutableMappingAction> getMappedActions(NamespaceTable namespaceTable, String serverId,
      DeviceType deviceType, String rootNodeId, UaEventMapping eventMapping) {
    String rootNodeWithNsUri = NodeIds.toNodeIdWithNsUri(namespaceTable, rootNodeId);
    GId sourceDeviceId = getOrCreateSourceDevice(serverId, deviceType, rootNodeWithNsUri);
    Collection<ExecutableMappingAction> actions = new ArrayList<>();

    if (Objects.nonNull(eventMapping.getEventCreation())) {
      actions.add(
          new ExecutableMappingAction(sourceDeviceId, eventMapping.getEventCreation()));
    }
    if (Objects.nonNull(eventMapping.getAlarmCreation())) {
      actions.add(
          new ExecutableMappingAction(sourceDeviceId, eventMapping.getAlarmCreation()));
    }

    return actions;
  }

  /**
   * Returns the managed object id bound to the external id built from server id, device type id
   * and root node id. Without a binding it creates the device, then registers the external id,
   * then links it under the server; the last two steps need the id returned by create.
   */
  private GId getOrCreateSourceDevice(String serverId, DeviceType deviceType, String rootNodeId) {
    ID identity = IdentityUtils.buildDeviceExternalId(serverId, deviceType.getId(), rootNodeId);
    Optional<ExternalIDRepresentation> existingId = identityRepository.get(identity);
    if (existingId.isPresent()) {
      log.debug("Device for node: {} and device type: {} already exists. Device ID: {}", rootNodeId,
          deviceType.getId(), existingId.get().getManagedObject().getId().getValue());
      return existingId.get().getManagedObject().getId();
    }
    ManagedObjectRepresentation sourceDevice = new ManagedObjectRepresentation();
    sourceDevice.setType("c8y_OpcuaDevice");
    sourceDevice.set(serverId, "c8y_OpcuaServerId");
    sourceDevice.set(new IsDevice());
    // For a device type named Pump and root node id R the name becomes Pump (R).
    String deviceName = String.format("%s (%s)", deviceType.getName(), rootNodeId);
    sourceDevice.setName(deviceName);
    ManagedObjectRepresentation createdSourceDevice = inventoryRepository.create(sourceDevice);
    identityRepository.create(identity, createdSourceDevice.getId());
    // Treats the server id string as the inventory id of the server's own managed object.
    inventoryRepository.referenceChildDevice(GId.asGId(serverId), createdSourceDevice.getId());
    log.info("Created new device for node: {} and device type: {}. Created device ID: {}",
        rootNodeId, deviceType.getId(), createdSourceDevice.getId().getValue());
    return createdSourceDevice.getId();
  }

}
