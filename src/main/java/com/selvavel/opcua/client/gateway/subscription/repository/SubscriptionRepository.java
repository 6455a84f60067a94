/*
 * Declares the store for subscription state: items keyed by server, target node and monitored item
 * id, and the node entries (device type, root node, subscription type) recorded per server.
 * Writers add items, move them to a new subscription id, or remove them by node, by device types
 * or for a whole server. Readers look up subscription ids, applied nodes and mapped actions.
 */
package com.selvavel.opcua.client.gateway.subscription.repository;

import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedNode;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

import java.util.Collection;
import java.util.Optional;

public interface SubscriptionRepository {
	Optional<UnsignedInteger> getServerSubscriptionId(final String serverId);

	/**
	 * Re-points every item of the server from oldSubscriptionId to updatedSubscriptionId.
	 */
	void updateSubscriptionId(final String serverId, final UnsignedInteger oldSubscriptionId, final UnsignedInteger updatedSubscriptionId);

	void addSubscribedItems(final Collection<SubscribedItem> items);

	Collection<SubscribedItem> removeSubscribedNode(final String serverId, final String deviceTypeId, final String rootNodeId, final String subscriptionType);

	Collection<SubscribedItem> removeSubscribedItemsForDeviceTypes(final String serverId, final Collection<String> deviceTypeIds, final String subscriptionType);

	/**
	 * Returns one subscription id among the removed items, or empty if none had one.
	 */
	Optional<UnsignedInteger> removeServerSubscriptions(final String serverId, final String subscriptionType);

	Optional<SubscribedNode> getAppliedNode(final String serverId, final String deviceTypeId, final String rootNodeId);

	Collection<SubscribedNode> getSubscribedNodes(final String serverId);

	/**
	 * Looks up a single monitored item; the overloads below merge the actions of several items.
	 */
	Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId, final UnsignedInteger monitoredItemId);

	Optional<SubscribedItem> getSubscribedItem(final String serverId, final String targetNodeId, final UnsignedInteger monitoredItemId);

	Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId);

	Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId, final String deviceTypeId, final String rootNodeId);
}
