/*
 * Brings one OPC UA server's subscriptions in line with the device types fetched for the current
 * round. `run` first decides whether the stored server-to-device-type mapping must be rebuilt. It
 * then either wipes and rebuilds all subscriptions (force reapply) or reconciles them: it removes
 * subscribed nodes no longer in the mapping, then adds or replaces subscriptions per mapped node.
 * The caller must set the server id, fetched items and reapply flag before `run`, and each
 * instance serves one server. Failures are reported as major alarms against the server.
 */
package com.selvavel.opcua.client.gateway.subscription;

import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.mappings.ServerMappingsRepository;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.subscription.model.DeviceTypeFetchedItems;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedNode;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Scope("prototype")
class UpdateServerSubscriptionTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UpdateServerSubscriptionTask.class);

    /**
     * Set by the scheduler before `run`. It is the inventory id string used both as the server key
     * and as the alarm source id.
     */
    private String serverId;

    private DeviceTypeFetchedItems deviceTypeFetchedItems;

    @Autowired
    private ServerMappingsRepository serverMappingsRepository;

    @Autowired
    @Qualifier("compositeSubscriptionService")
    private SubscriptionService subscriptionService;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private SubscriptionDataResolver subscriptionDataResolver;

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private DeviceTypeRepository deviceTypeRepository;

    @Autowired
    private ServerMonitoringMBean serverMonitoringMBean;

    /**
     * When true, `run` removes every subscription on the server before rebuilding, instead of
     * reconciling.
     */
    private boolean forceReapply = false;

    @Override
    public void run() {
        log.info("Start checking for subscription update on server: {}", serverId);
        try {
            Map<String, DeviceType> fetchedDeviceTypes = deviceTypeFetchedItems.getDeviceTypes();
            boolean updateMapping = false;
            // With a full device-type list, the mapping is rebuilt if any of these holds: no
            // stored mapping exists, the mapping has no timestamp, any fetched type has no
            // timestamp or is newer than the mapping, or a deletion was detected. For example, a
            // mapping stamped 10:00 and a type updated at 10:05 gives isAfter true, so the mapping
            // is rebuilt.
            if (deviceTypeFetchedItems.isAllDeviceTypes()) {
                DeviceTypeMappedNodeCollection mappedNodeCollection = serverMappingsRepository.getServerMappedNodes(serverId);
                updateMapping = Objects.isNull(mappedNodeCollection) || Objects.isNull(mappedNodeCollection.getLastUpdated());
                // The `||` short-circuits, so the lambda only runs when the collection and its
                // timestamp are both non-null. That makes dereferencing
                // `mappedNodeCollection.getLastUpdated()` there valid.
                updateMapping = updateMapping || fetchedDeviceTypes.values().stream().anyMatch(deviceType ->
                        Objects.isNull(deviceType.getLastUpdated()) || deviceType.getLastUpdated().isAfter(mappedNodeCollection.getLastUpdated()));
                updateMapping = updateMapping || deviceTypeFetchedItems.isDeletionDetected();
            } else {
                // With a partial list, any changed device type at all triggers a mapping rebuild.
                if (!fetchedDeviceTypes.isEmpty()) {
                    updateMapping = true;
                }
            }

            if (updateMapping) {
                // The timestamp is taken before the update, and later rounds compare device type
                // times against it.
                DateTime lastUpdatedDateTime = DateTime.now();
                try {
                    serverMappingsRepository.updateServerMapping(serverId, deviceTypeFetchedItems, lastUpdatedDateTime);
                } catch (ServerNotConnectedException | OpcuaClientException e) {
                    // A failed mapping update is only logged. The subscription step below still
                    // runs against whatever mapping is currently stored.
                    log.error("Unable to update server mapping: {}", serverId, e);
                }
            }

            try {
                if (forceReapply) {
                    log.info("Forcing to reapply device types to server: {}", serverId);
                    // remove everything on the server and apply it again
                    reapply();
                } else {
                    updateSubscriptionForServer();
                }
            } catch (ServerNotConnectedException e) {
                log.error("Unable to update server subscriptions: {}", serverId, e);
            }

            log.info("Finished checking for subscription update on server: {}", serverId);
            // Reached only when no unexpected exception escaped. A failure anywhere above skips
            // this notification and raises a server-level alarm instead.
            serverMonitoringMBean.serverSubscriptionUpdateCompleted(serverId);
        } catch (Exception e) {
            log.error("Unable to update subscription for server {}", serverId, e);
            createAlarmForFailedSubscriptionUpdate(serverId, null, String.format("Error while updating subscription for server %s. Check device gateway logs!", serverId));
        }
    }

    /**
     * Order matters: every server subscription is removed first, so the following reconcile finds
     * nothing applied and re-adds each mapped node from scratch.
     */
    private void reapply() throws ServerNotConnectedException {
        subscriptionService.removeServerSubscriptions(serverId);
        updateSubscriptionForServer();
    }

    /**
     * Does nothing unless a live client exists, because node ids must be converted with the
     * server's current namespace table.
     */
    private void updateSubscriptionForServer() throws ServerNotConnectedException {
        Optional<OpcuaClient> clientOptional = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId)));
        if (!clientOptional.isPresent()) {
            log.info("Server: {} is not connected, skip updating subscription!", serverId);
            return;
        }

        DeviceTypeMappedNodeCollection serverMappedNodes = serverMappingsRepository.getServerMappedNodes(serverId);
        // Check if anything subscribed for the server
        Collection<SubscribedNode> subscribedNodes = subscriptionRepository.getSubscribedNodes(serverId);

        // remove subscriptions bases on mapping change
        for (SubscribedNode subscribedNode : subscribedNodes) {
            // A subscribed node is kept only if the mapping lists its device type with a root node
            // equal under the current namespace table. When there is no mapping at all, every
            // subscribed node is removed.
            if (Objects.isNull(serverMappedNodes) ||
                    !serverMappedNodes.contains(subscribedNode.getDeviceTypeId(),
                            mappedRootNodeId -> NodeIds.nodeIdEquals(clientOptional.get().getNamespaceTable(), subscribedNode.getRootNodeId(), mappedRootNodeId))) {
                String rootNodeId = NodeIds.toNodeId(clientOptional.get().getNamespaceTable(), subscribedNode.getRootNodeId());
                subscriptionService.removeSubscriptions(serverId, subscribedNode.getDeviceTypeId(), rootNodeId);
            }
        }

        // check the subs in the newly fetched updates
        if (!Objects.isNull(serverMappedNodes) &&
                !CollectionUtils.isEmpty(serverMappedNodes.getMappings())) {
            // Each mapped node is handled independently. An OPC UA client error raises an alarm
            // for that node and the loop moves on, but `ServerNotConnectedException` ends the
            // whole pass.
            for (DeviceTypeMappedNode mappedNode : serverMappedNodes.getMappings()) {
                try {
                    updateSubscriptionForMappedNode(clientOptional.get(), mappedNode);
                } catch (OpcuaClientException e) {
                    log.error("Unable to update subscription for device type mapped node, raising an alarm and retry next round: {}", mappedNode, e);
                    createAlarmForFailedSubscriptionUpdate(serverId, mappedNode, e.getMessage());
                }
            }
        }
    }

    /**
     * The mapped node's id is rewritten in place to the form produced by the current namespace
     * table. The applied-node lookup and any later removal then use that same normalized id.
     */
    private void updateSubscriptionForMappedNode(OpcuaClient client, DeviceTypeMappedNode mappedNode) throws OpcuaClientException, ServerNotConnectedException {
        String deviceTypeId = mappedNode.getDeviceTypeId();
        String rootNodeId = NodeIds.toNodeId(client.getNamespaceTable(), mappedNode.getNodeId());
        mappedNode.setNodeId(rootNodeId);    // Update node id to be the latest up-to-date format
        Optional<SubscribedNode> appliedNodeOptional = subscriptionRepository.getAppliedNode(serverId, deviceTypeId, rootNodeId);

        // if all device types is not detected properly (list empty), always assume the existing one is correct
        if (isDeviceTypeUpdateItemsEmpty()) {
            // only apply if not already exists
            if (!appliedNodeOptional.isPresent()) {
                try {
                    DeviceType deviceTypeFromRepository = deviceTypeRepository.getDeviceType(deviceTypeId);
                    log.info("Adding subscription for node: {} on server: {} with device type: {}", mappedNode.getNodeId(), serverId, deviceTypeFromRepository.getId());
                    subscribeWithDeviceTypeAndNode(serverId, mappedNode, deviceTypeFromRepository);
                } catch (SDKException e) {
                    log.warn("Getting device type {} was not successful, skipping adding subscription", deviceTypeId, e);
                }
            }
        } else {
            // normal flow, applying new devicetype for nodes
            DeviceType deviceTypeFromFetchedItems = deviceTypeFetchedItems.getDeviceTypes().get(deviceTypeId);

            // remove subscriptions if all device types is detected correctly and the current device type is null
            if (deviceTypeFetchedItems.isAllDeviceTypes() && Objects.isNull(deviceTypeFromFetchedItems)) {
                log.info("Device type has been removed: {}, removing subscription", deviceTypeId);
                subscriptionService.removeSubscriptions(serverId, Collections.singleton(deviceTypeId));
            }

            if (!Objects.isNull(deviceTypeFromFetchedItems)) {
                if (!appliedNodeOptional.isPresent()) {
                    log.info("Adding subscription for node: {} on server: {} with device type: {}", mappedNode.getNodeId(), serverId, deviceTypeFromFetchedItems.getId());
                    // Add new subscriptions as it's currently not subscribed yet
                    subscribeWithDeviceTypeAndNode(serverId, mappedNode, deviceTypeFromFetchedItems);
                } else if (isDeviceTypeChanged(deviceTypeFromFetchedItems, appliedNodeOptional.get())) {
                    log.info("Replace (remove -> add) subscription for node: {} on server: {} with device type: {}", mappedNode.getNodeId(), serverId, deviceTypeFromFetchedItems.getId());
                    reSubscribeForDeviceTypeAndNode(serverId, mappedNode, deviceTypeFromFetchedItems);
                }
            }
        }
    }

    /**
     * True only when the round fetched a partial list that turned out empty. A full list that is
     * empty instead means every device type was removed.
     */
    private boolean isDeviceTypeUpdateItemsEmpty() {
        return deviceTypeFetchedItems.getDeviceTypes().isEmpty() && !deviceTypeFetchedItems.isAllDeviceTypes();
    }

    private void reSubscribeForDeviceTypeAndNode(String serverId, DeviceTypeMappedNode mappedNode, DeviceType deviceType) throws OpcuaClientException, ServerNotConnectedException {
        // The node's subscriptions (data and events alike) are removed once, then each part is
        // re-applied if it resolves to something non-empty. When both parts are empty nothing is
        // re-applied.
        Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> dataAndEvent = subscriptionDataResolver.resolve(serverId, deviceType, mappedNode);
        boolean hasData = dataAndEvent.getLeft().isPresent() && !dataAndEvent.getLeft().get().isEmpty();
        boolean hasEvents = dataAndEvent.getRight().isPresent() && !dataAndEvent.getRight().get().isEmpty();

        // Removal is keyed by device type and the node id normalized in
        // `updateSubscriptionForMappedNode`, so it matches the key the applied node was stored
        // under.
        subscriptionService.removeSubscriptions(serverId, mappedNode.getDeviceTypeId(), mappedNode.getNodeId());
        if (hasData) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getLeft().get());
        }
        if (hasEvents) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getRight().get());
        }
    }

    /**
     * Data and event parts are applied separately, and an absent or empty part is skipped. If both
     * are empty nothing is subscribed, and the node will be seen as unapplied again next round.
     */
    private void subscribeWithDeviceTypeAndNode(String serverId, DeviceTypeMappedNode mappedNode, DeviceType deviceType) throws OpcuaClientException, ServerNotConnectedException {
        Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> dataAndEvent = subscriptionDataResolver.resolve(serverId, deviceType, mappedNode);

        if (dataAndEvent.getLeft().isPresent() && !dataAndEvent.getLeft().get().isEmpty())
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getLeft().get());
        if (dataAndEvent.getRight().isPresent() && !dataAndEvent.getRight().get().isEmpty())
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getRight().get());
    }

    /**
     * A null mapped node means a server-wide failure, and the reason is then used as the whole
     * alarm text. For a node failure, the alarm also carries a string made of node id, colon and
     * device type id, and its text names both. The alarm is created asynchronously, so this method
     * does not wait for the platform.
     */
    private void createAlarmForFailedSubscriptionUpdate(String serverId, DeviceTypeMappedNode mappedNode, String reason) {
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(GId.asGId(serverId));

        AlarmRepresentation alarm = new AlarmRepresentation();
        alarm.setSource(source);
        alarm.setType("c8y_ua_SubscriptionUpdateFailed");
        alarm.setSeverity(SelvavelSeverities.MAJOR.name());
        alarm.setDateTime(DateTime.now());
        if (Objects.nonNull(mappedNode)) {
            alarm.set(mappedNode.getNodeId().concat(":").concat(mappedNode.getDeviceTypeId()));
            alarm.setText(String.format("Subscription update failed for node: %s and device type: %s, reason: %s", mappedNode.getNodeId(), mappedNode.getDeviceTypeId(), reason));
        } else {
            alarm.setText(reason);
        }

        alarmRepository.createAsync(alarm);
    }

    /**
     * Missing timestamps on either side count as changed, which forces a resubscribe rather than
     * keeping something that cannot be compared. For example, a type updated at 12:00 with a node
     * subscribed at 11:00 returns true.
     */
    private boolean isDeviceTypeChanged(DeviceType deviceType, SubscribedNode subscribedNode) {
        if (Objects.isNull(deviceType.getLastUpdated()) || Objects.isNull(subscribedNode.getSubscribedAt())) {
            return true;
        }
        return deviceType.getLastUpdated().isAfter(subscribedNode.getSubscribedAt());
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setDeviceTypeFetchedItems(DeviceTypeFetchedItems deviceTypeFetchedItems) {
        this.deviceTypeFetchedItems = deviceTypeFetchedItems;
    }

    public void setForceReapply(boolean forceReapply) {
        this.forceReapply = forceReapply;
    }
}
