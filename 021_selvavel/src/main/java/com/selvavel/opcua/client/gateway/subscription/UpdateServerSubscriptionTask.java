/*
 * Reconciles one server's OPC UA subscriptions with the stored device types and the server's
 * mapped nodes. run first refreshes the server mapping when it is missing, has no timestamp, or
 * any device type is newer than it. It then either clears every subscription of the server and
 * rebuilds them (forceReapply) or updates them in place. The update needs a live client
 * connection: it removes subscribed nodes no longer in the mapping, then for each mapped node adds
 * a subscription when none is applied or replaces it when its device type changed after
 * subscribing. A failure on one node raises an alarm while the other nodes are still processed;
 * serverId and forceReapply are set through the setters before run.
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
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.mappings.ServerMappingsRepository;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedNode;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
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

/**
 * Prototype scope gives each task obtained from the container its own serverId and forceReapply,
 * so tasks for different servers don't share them.
 */
@Component
@Scope("prototype")
class UpdateServerSubscriptionTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UpdateServerSubscriptionTask.class);

    private String serverId;

    @Autowired
    private DeviceTypeRepository deviceTypeRepository;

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

    /**
     * When true, run drops all of the server's subscriptions before updating them; false unless
     * set.
     */
    private boolean forceReapply = false;

    @Override
    public void run() {
        log.info("Start checking for subscription update on server: {}", serverId);

        // Taken before the mappings are read and stored as the mapping's lastUpdated, so a device
        // type changed while this run works carries a later time and makes the next run update the
        // mapping again.
        DateTime lastUpdatedDateTime = DateTime.now();
        Map<String, DeviceType> deviceTypes = getDeviceTypes();

        // check if server mappings need to be updated
        DeviceTypeMappedNodeCollection mappedNodeCollection = serverMappingsRepository.getServerMappedNodes(serverId);
        boolean updateMapping = Objects.isNull(mappedNodeCollection) || Objects.isNull(mappedNodeCollection.getLastUpdated());
        // The collection is non-null whenever the lambda runs, because a null collection already
        // made updateMapping true and || skips the stream. A device type without lastUpdated
        // always forces an update; one updated at 10:05 against a mapping stamped 10:00 does too.
        updateMapping = updateMapping || deviceTypes
                .values()
                .stream()
                .anyMatch(deviceType -> Objects.isNull(deviceType.getLastUpdated()) || deviceType.getLastUpdated().isAfter(mappedNodeCollection.getLastUpdated()));
        if (updateMapping) {
            try {
                serverMappingsRepository.updateServerMapping(serverId, deviceTypes, lastUpdatedDateTime);
            } catch (ServerNotConnectedException | OpcuaClientException e) {
                // A failed mapping update is only logged; the subscription step below still runs
                // against whatever mapping is stored.
                log.error("Unable to update server mapping: {}", serverId, e);
            }
        }

        // try applying the subscription for device type and node nodes again
        try {
            if (forceReapply) {
                log.info("Forcing to reapply all device types to server: {}", serverId);
                reapply(deviceTypes);
            } else {
                updateSubscriptionForServer(deviceTypes);
            }
        } catch (ServerNotConnectedException e) {
            log.error("Unable to update server subscriptions: {}", serverId, e);
        }

        log.info("Finished checking for subscription update on server: {}", serverId);
    }

    /**
     * Removes every subscription of the server, then runs the normal update with the same device
     * types.
     */
    private void reapply(Map<String, DeviceType> deviceTypes) throws ServerNotConnectedException {
        subscriptionService.removeServerSubscriptions(serverId);
        updateSubscriptionForServer(deviceTypes);
    }

    private Map<String, DeviceType> getDeviceTypes() {
        return deviceTypeRepository.getAllDeviceTypes();
    }

    private void updateSubscriptionForServer(Map<String, DeviceType> deviceTypes) throws ServerNotConnectedException {
        // get opcua client connection
        Optional<OpcuaClient> clientOptional = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId)));
        // Without a connection nothing is removed or added and no alarm is raised.
        if (!clientOptional.isPresent()) {
            log.info("Server: {} is not connected, skip updating subscription!", serverId);
            return;
        }

        // Read again after the possible mapping update in run, so the fresh mapping decides what
        // stays and what is added.
        DeviceTypeMappedNodeCollection serverMappedNodes = serverMappingsRepository.getServerMappedNodes(serverId);

        // remove subscriptions if any
        List<SubscribedNode> subscribedNodes = subscriptionRepository.getSubscribedNodes(serverId);
        Iterator<SubscribedNode> subscribedNodeIterator = subscribedNodes.iterator();
        while (subscribedNodeIterator.hasNext()) {
            // A subscribed node stays when the mapping holds its device type with a root node
            // equal under the client's namespace table; when the mapping is null, every subscribed
            // node is removed.
            SubscribedNode subscribedNode = subscribedNodeIterator.next();

            // if still apply to this node, don't remove
            if (!Objects.isNull(serverMappedNodes) && serverMappedNodes.contains(subscribedNode.getDeviceTypeId(),
                    rootNodeId -> NodeIds.nodeIdEquals(clientOptional.get().getNamespaceTable(), subscribedNode.getRootNodeId(), rootNodeId))) {
                continue;
            }

            // removed or disabled, remove the subscription
            String rootNodeId = NodeIds.toNodeId(clientOptional.get().getNamespaceTable(), subscribedNode.getRootNodeId());
            // The stored root node id is converted through the namespace table before being passed
            // for removal.
            subscriptionService.removeSubscriptions(serverId, subscribedNode.getDeviceTypeId(), rootNodeId);
        }

        // if empty, not sending
        if (Objects.isNull(serverMappedNodes) || CollectionUtils.isEmpty(serverMappedNodes.getMappings())) {
            // Removal runs before this check, so stale subscriptions are dropped even when the
            // mapping is empty or missing.
            return;
        }

        // reuse the client connection
        for (DeviceTypeMappedNode mappedNode : serverMappedNodes.getMappings()) {
            try {
                // Only OpcuaClientException is caught per node, so one failing node doesn't stop
                // the others; ServerNotConnectedException ends the loop and reaches run.
                updateSubscriptionForMappedNode(clientOptional.get(), mappedNode, deviceTypes);
            } catch (OpcuaClientException e) {
                // when there is error, raise alarm for issue, and will retry next round
                log.error("Unable to update subscription for device type mapped node, raising an alarm and retry next round: {}", mappedNode, e);
                createAlarmForFailedSubscriptionUpdate(serverId, mappedNode, e.getMessage());
            }
        }
    }

    /**
     * Chooses between removing, adding or replacing the subscription for one mapped node, by
     * comparing the device type's lastUpdated with the time the node was subscribed.
     */
    private void updateSubscriptionForMappedNode(OpcuaClient client, DeviceTypeMappedNode mappedNode, Map<String, DeviceType> deviceTypes)
            throws OpcuaClientException, ServerNotConnectedException {
        String deviceTypeId = mappedNode.getDeviceTypeId();
        // The node id is normalised through the namespace table and written back into the mapped
        // node, so the lookup, the subscribe calls, the logs and any alarm all use the same id.
        String rootNodeId = NodeIds.toNodeId(client.getNamespaceTable(),  mappedNode.getNodeId());
        // set the resolved node id back to the mapped node
        mappedNode.setNodeId(rootNodeId);

        // find device type first
        DeviceType deviceType = deviceTypes.get(deviceTypeId);
        if (Objects.isNull(deviceType)) {
            log.info("Device type has been removed or disabled: {}, removing subscription", deviceTypeId);
            // Removes all of this device type's subscriptions on the server, not only those under
            // this root node.
            subscriptionService.removeSubscriptions(serverId, Collections.singleton(deviceTypeId));
        } else {
            // if subscribed node exists, then just update it
            Optional<SubscribedNode> appliedNodeOptional = subscriptionRepository.getAppliedNode(serverId, deviceTypeId, rootNodeId);

            if (!appliedNodeOptional.isPresent()) {
                log.info("Adding subscription for node: {} on server: {} with device type: {}", mappedNode.getNodeId(), serverId, deviceType.getId());

                // node subscription not found, apply subscription on this
                subscribeWithDeviceTypeAndNode(serverId, mappedNode, deviceType);
            } else {
                // An applied node whose device type hasn't changed is left untouched.
                if (isDeviceTypeChanged(deviceType, appliedNodeOptional.get())) {
                    log.info("Replace (remove -> add) subscription for node: {} on server: {} with device type: {}", mappedNode.getNodeId(), serverId, deviceType.getId());

                    reSubscribeForDeviceTypeAndNode(serverId, mappedNode, deviceType);
                }
            }
        }
    }

    /**
     * Old subscriptions for this node and device type are removed once; then the non-empty data and
     * event parts from the resolver are applied. If both parts are empty, none is left.
     */
    private void reSubscribeForDeviceTypeAndNode(String serverId, DeviceTypeMappedNode mappedNode, DeviceType deviceType) throws OpcuaClientException, ServerNotConnectedException {
        // Resolved before the old subscriptions are removed, so if resolving throws, nothing has
        // been removed yet.
        Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> dataAndEvent = subscriptionDataResolver.resolve(serverId, deviceType, mappedNode);
        subscriptionService.removeSubscriptions(serverId, mappedNode.getDeviceTypeId(), mappedNode.getNodeId());

        // subscribe data subscriptions
        if (dataAndEvent.getLeft().isPresent() && !dataAndEvent.getLeft().get().isEmpty()) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getLeft().get());
        }

        // subscribe event subscriptions
        if (dataAndEvent.getRight().isPresent() && !dataAndEvent.getRight().get().isEmpty()) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getRight().get());
        }
    }

    private void subscribeWithDeviceTypeAndNode(String serverId, DeviceTypeMappedNode mappedNode, DeviceType deviceType)
            throws OpcuaClientException, ServerNotConnectedException {
        // Same as the replace path without the removal; the data part and the event part are
        // applied separately and only when present and non-empty.
        Pair<Optional<SubscriptionData>, Optional<SubscriptionEventData>> dataAndEvent = subscriptionDataResolver.resolve(serverId, deviceType, mappedNode);

        // subscribe data subscriptions
        if (dataAndEvent.getLeft().isPresent() && !dataAndEvent.getLeft().get().isEmpty()) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getLeft().get());
        }

        // subscribe event subscriptions
        if (dataAndEvent.getRight().isPresent() && !dataAndEvent.getRight().get().isEmpty()) {
            subscriptionService.applySubscriptions(serverId, dataAndEvent.getRight().get());
        }
    }

    /**
     * Raises a major alarm on the server's managed object that names the node, the device type and
     * the exception message.
     */
    private void createAlarmForFailedSubscriptionUpdate(String serverId, DeviceTypeMappedNode mappedNode, String reason) {
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(GId.asGId(serverId));

        AlarmRepresentation alarm = new AlarmRepresentation();
        alarm.setSource(source);
        alarm.setType("c8y_ua_SubscriptionUpdateFailed");
        alarm.setSeverity(SelvavelSeverities.MAJOR.name());
        alarm.set(mappedNode.getNodeId().concat(":").concat(mappedNode.getDeviceTypeId()));
        alarm.setText(String.format("Subscription update failed for node: %s and device type: %s, reason: %s",
                mappedNode.getNodeId(),
                mappedNode.getDeviceTypeId(),
                reason));
        alarmRepository.createAsync(alarm);
    }

    /**
     * A missing timestamp on either side counts as changed. Otherwise isAfter is strict:
     * subscribed at 10:00 and updated at 10:00 gives false, updated at 10:01 gives true.
     */
    private boolean isDeviceTypeChanged(DeviceType deviceType, SubscribedNode subscribedNode) {
        if (Objects.isNull(deviceType.getLastUpdated()) || Objects.isNull(subscribedNode.getSubscribedAt())) {
            return true;
        }
        return deviceType.getLastUpdated().isAfter(subscribedNode.getSubscribedAt());
    }

    /**
     * Must be set before run; every repository, connection and subscription call is keyed by this
     * id.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setForceReapply(boolean forceReapply) {
        this.forceReapply = forceReapply;
    }
}
