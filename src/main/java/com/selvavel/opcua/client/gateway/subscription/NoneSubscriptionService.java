/*
 * Stores a subscribed item in the subscription repository for each node mapping whose subscription
 * type is "None", keeping its mapping actions keyed by server, root node, node and device type. No
 * read or monitoring is scheduled here. Removal deletes only the repository entries of this type.
 */
package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;
import com.selvavel.opcua.client.gateway.subscription.model.BaseSubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItemId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("nonSubscriptionService")
public class NoneSubscriptionService implements SubscriptionService {

    private static final Logger log = LoggerFactory.getLogger(NoneSubscriptionService.class);

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Override
    public <T extends BaseSubscriptionData> void applySubscriptions(String serverId, T subscriptionData) {
        // Other data subtypes are ignored without any error.
        if (!(subscriptionData instanceof SubscriptionData)) {
            return;
        }
        Collection<SubscribedItem> items = new ArrayList<>();
        for (Map.Entry<String, DataMappingParameters> entry : ((SubscriptionData) subscriptionData).getNodeSubscriptions().entrySet()) {
            // Mappings with no subscription config are skipped; the type check ignores case.
            if (isNoneSubscription(entry.getValue())) {
                SubscribedItem subscribedItem = SubscribedItem.builder()
                        .deviceTypeId(subscriptionData.getDeviceTypeId())
                        .rootNodeId(subscriptionData.getRootNodeId())
                        .subscriptionType(getSubscriptionType())
                        .subscribedItemId(new SubscribedItemId(serverId, subscriptionData.getRootNodeId(), entry.getKey(),
                                subscriptionData.getDeviceTypeId()))
                        .mappedActions(entry.getValue().getMappingActions())
                        .build();
                items.add(subscribedItem);
            }
        }
        // Called even when no node matched, in which case an empty collection is passed.
        subscriptionRepository.addSubscribedItems(items);
    }

    @Override
    public void removeSubscriptions(String serverId, String deviceTypeId, String rootNodeId) {
        // The type argument keeps other services' items for the same node untouched.
        subscriptionRepository.removeSubscribedNode(serverId, deviceTypeId, rootNodeId, getSubscriptionType());
    }

    @Override
    public void removeSubscriptions(String serverId, Collection<String> deviceTypeIds) {
        subscriptionRepository.removeSubscribedItemsForDeviceTypes(serverId, deviceTypeIds, getSubscriptionType());
    }

    @Override
    public void removeServerSubscriptions(String serverId) {
        subscriptionRepository.removeServerSubscriptions(serverId, getSubscriptionType());
    }

    @Override
    public String getSubscriptionType() {
        return "None";
    }

    private boolean isNoneSubscription(DataMappingParameters mappingParameters) {
        // Same test as the composite's filter, so the nodes routed here are the ones that pass it.
        return Objects.nonNull(mappingParameters.getSubscriptionConfig()) && getSubscriptionType().equalsIgnoreCase(mappingParameters.getSubscriptionConfig()
                .getType());
    }
}
