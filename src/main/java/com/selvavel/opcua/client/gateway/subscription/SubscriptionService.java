package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.subscription.model.BaseSubscriptionData;

import java.util.Collection;

/**
 * Applies and removes subscriptions on UA servers.
 */

public interface SubscriptionService {

    /**
     * Applies the given subscription data to the UA server.
     */
    public <T extends BaseSubscriptionData> void applySubscriptions(String serverId, T subscriptionData)
            throws ServerNotConnectedException, OpcuaClientException;

    /**
     * This method removes subscriptions from UA server for the given device
     * type and root node.
     */
    public void removeSubscriptions(String serverId, String deviceTypeId, String rootNodeId);

    /**
     * This method removes subscriptions for the given nodes from UA server.
     */
    public void removeSubscriptions(String serverId, Collection<String> nodesToDeleteIds);

    /**
     * This method removes subscriptions from UA server for whole serverId.
     */
    public void removeServerSubscriptions(String serverId);

    /**
     * Returns SubscriptionType handled by implementation
     */
    public String getSubscriptionType();

}
