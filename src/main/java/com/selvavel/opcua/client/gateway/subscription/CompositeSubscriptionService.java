/*
 * Splits each apply request by the subscription type configured on each node mapping and hands
 * each part to its own delegate service, which is chosen by bean qualifier. Removal calls fan out
 * to the three delegates. After the delegates return without throwing, one platform event is
 * queued through the event repository to record that a device type was applied or removed. A
 * server-disconnected application event triggers a full server removal by the same path.
 */
package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.gateway.subscription.model.BaseSubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service("compositeSubscriptionService")
@SuppressWarnings({"SwitchStatementWithoutDefaultBranch"})
public class CompositeSubscriptionService implements SubscriptionService {

    private static final Logger log = LoggerFactory.getLogger(CompositeSubscriptionService.class);

    // Each delegate handles only the mappings of its own type; the composite never stores items
    // itself and only routes work and emits events.
    @Autowired
    @Qualifier("uaSubscriptionService")
    private SubscriptionService uaSubscriptionService;

    @Autowired
    @Qualifier("nonSubscriptionService")
    private SubscriptionService noneSubscriptionService;

    @Autowired
    @Qualifier("crSubscriptionService")
    private SubscriptionService crSubscriptionService;

    // Events are only queued here; sending them is up to the repository.
    @Autowired
    private EventRepository eventRepository;

    @Override
    public <T extends BaseSubscriptionData> void applySubscriptions(String serverId, T subscriptionData) throws ServerNotConnectedException,
            OpcuaClientException {
        // The same input is filtered three times, once per type, and the calls run in this order;
        // if an earlier delegate throws, the later ones are skipped and no applied event is
        // queued.
        if (subscriptionData instanceof SubscriptionData) {
            applyForType(serverId, "Subscription", (SubscriptionData) subscriptionData);
            applyForType(serverId, "None", (SubscriptionData) subscriptionData);
            applyForType(serverId, "CyclicRead", (SubscriptionData) subscriptionData);
        } else if (subscriptionData instanceof SubscriptionEventData) {
            // Event subscriptions are not split by type and go whole to the UA delegate; any other
            // subtype reaches no delegate but still gets an applied event below.
            uaSubscriptionService.applySubscriptions(serverId, subscriptionData);
        }
        // Reached only when no delegate threw, so the event reports a completed apply.
        createSubscribeEvent(serverId, subscriptionData.getDeviceTypeId(), subscriptionData.getRootNodeId());
        log.info("Data type: {} has been applied to node: {} on server: {}", subscriptionData.getDeviceTypeId(),
                subscriptionData.getRootNodeId(),
                serverId);
    }

    @Override
    public void removeSubscriptions(String serverId, String deviceTypeId, String rootNodeId) {
        // All three delegates are always called, whether or not they held anything for this node,
        // so a removal clears every type in one call.
        noneSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);
        crSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);
        uaSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);
        createUnsubscribeEvent(serverId, deviceTypeId, rootNodeId);
        log.info("Data type: {} has been un-applied for node: {} on server: {}", deviceTypeId, rootNodeId, serverId);
    }

    @Override
    public void removeSubscriptions(String serverId, Collection<String> deviceTypeIds) {
        noneSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);
        crSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);
        uaSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);
        // A null root node selects the "all nodes" wording in the unsubscribe event, giving one
        // event per device type.
        deviceTypeIds.forEach(deviceTypeId -> createUnsubscribeEvent(serverId, deviceTypeId, null));
        log.info("Data types: {} have been un-applied for all nodes on server: {}", deviceTypeIds, serverId);
    }

    @Override
    public void removeServerSubscriptions(String serverId) {
        noneSubscriptionService.removeServerSubscriptions(serverId);
        crSubscriptionService.removeServerSubscriptions(serverId);
        uaSubscriptionService.removeServerSubscriptions(serverId);
        // With both ids null the event text falls to the "All device types" case.
        createUnsubscribeEvent(serverId, null, null);
        log.info("All data types have been un-applied for all nodes on server: {}", serverId);
    }

    @EventListener(ServerDisconnectedEvent.class)
    public void removeServerSubscriptions(ServerDisconnectedEvent serverDisconnectedEvent) {
        // The inventory identifier's value is used as the server id, so it has to match the ids
        // used when subscriptions were applied.
        removeServerSubscriptions(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
    }

    private void applyForType(String serverId, String type, SubscriptionData subscriptionData) throws ServerNotConnectedException,
            OpcuaClientException {
        // Works on a filtered copy, so each delegate sees only its own nodes and the caller's data
        // stays as it was.
        SubscriptionData subscriptionOnly = getForType(subscriptionData, type);
        // A type with no matching nodes never reaches its delegate, so that service is not called
        // with an empty set.
        if (!subscriptionOnly.isEmpty()) {
            // The switch has no default branch, so a type string other than these three does
            // nothing.
            switch (type) {
                case "Subscription" -> uaSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
                case "CyclicRead" -> crSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
                case "None" -> noneSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
            }
        }
    }

    private SubscriptionData getForType(SubscriptionData subscriptionData, String type) {
        // Header fields are copied as they are; node subscriptions are added below only when they
        // match the type.
        SubscriptionData revised = SubscriptionData.builder()
                .deviceTypeId(subscriptionData.getDeviceTypeId())
                .rootNodeId(subscriptionData.getRootNodeId())
                .serverId(subscriptionData.getServerId())
                .build();
        // Entries whose mapping has no subscription config match no type and are dropped from all
        // three copies.
        for (Map.Entry<String, DataMappingParameters> entry : subscriptionData.getNodeSubscriptions().entrySet()) {
            if (isSubscriptionType(entry.getValue(), type)) {
                revised.putNodeSubscription(entry.getKey(), entry.getValue());
            }
        }
        return revised;
    }

    private boolean isSubscriptionType(DataMappingParameters mappingParameters, String subscriptionType) {
        // The type match ignores case, so a configured "cyclicread" still routes to the
        // cyclic-read delegate.
        return Objects.nonNull(mappingParameters.getSubscriptionConfig()) && subscriptionType.equalsIgnoreCase(mappingParameters.getSubscriptionConfig()
                .getType());
    }

    // The server id becomes the event source's id, and the time is taken when the event is built,
    // not when it is sent.
    private EventRepresentation createBaseSubscriptionEvent(String serverId, String deviceTypeId, String rootNodeId, String type) {
        EventRepresentation event = new EventRepresentation();
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(GId.asGId(serverId));
        event.setSource(source);
        event.setType(type);
        // The value comes first and the property name second; null values are passed through as
        // they are on removals.
        event.set(deviceTypeId, "deviceTypeId");
        event.set(rootNodeId, "rootNodeId");
        event.setDateTime(DateTime.now());
        return event;
    }

    private void createSubscribeEvent(String serverId, String deviceTypeId, String rootNodeId) {
        EventRepresentation event = createBaseSubscriptionEvent(serverId, deviceTypeId, rootNodeId, "c8y_ua_DeviceTypeApplied");
        event.setText(String.format("Device type: %s is applied to root node: %s of server: %s", deviceTypeId, rootNodeId, serverId));
        eventRepository.addToQueue(event);
    }

    private void createUnsubscribeEvent(String serverId, String deviceTypeId, String rootNodeId) {
        EventRepresentation event = createBaseSubscriptionEvent(serverId, deviceTypeId, rootNodeId, "c8y_ua_DeviceTypeUnapplied");
        // Chooses the text by which ids are present: a device type with no root node means all
        // nodes, both present means one root node, and a missing device type gives the server-wide
        // text, even when a root node is given.
        if (StringUtils.isEmpty(rootNodeId) && StringUtils.isNotEmpty(deviceTypeId)) {
            event.setText(String.format("Device type: %s is un-applied from all nodes of server %s", deviceTypeId, serverId));
        } else if (StringUtils.isNotEmpty(deviceTypeId)) {
            event.setText(String.format("Device type: %s is un-applied from root node: %s of server: %s", deviceTypeId, rootNodeId, serverId));
        } else {
            event.setText(String.format("All device types are un-applied for server: %s", serverId));
        }
        eventRepository.addToQueue(event);
    }

    @Override
    public String getSubscriptionType() {
        // Matches none of the per-node types used in getForType, so no mapping is ever routed to
        // this name.
        return "Composite";
    }
}
