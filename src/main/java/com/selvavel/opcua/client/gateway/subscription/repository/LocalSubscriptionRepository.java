/*
 * Keeps subscription state in memory in two maps. One holds each SubscribedItem under its
 * SubscribedItemId; the other holds, per server id, a synchronized set of SubscribedNode entries
 * built from each item's device type, root node and subscription type. addSubscribedItems fills
 * both maps. Every remove method goes through removeIf, which drops the matching items and then
 * the matching nodes of the same server. The lookups read single items, scan all items, or copy a
 * server's node set. A null subscriptionType matches every type in the removals.
 */
package com.selvavel.opcua.client.gateway.subscription.repository;

import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItemId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedNode;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

@Component
public class LocalSubscriptionRepository implements SubscriptionRepository{
	// using ConcurrentHashMap here as the data might be accessed from
	// different threads
	private ConcurrentHashMap<SubscribedItemId, SubscribedItem> subscribedItems = new ConcurrentHashMap<>();
	/**
	 * Each value is a Collections.synchronizedCollection, so iterating it with streams or copies
	 * must hold the collection's own lock.
	 */
	private ConcurrentHashMap<String, Collection<SubscribedNode>> subscribedNodes = new ConcurrentHashMap<>();

	@Override
	public Optional<UnsignedInteger> getServerSubscriptionId(final String serverId) {
		// Returns the id of the first item found for the server that has one. The map's iteration
		// order is unspecified, so if the server's items carry different ids, any one of them may
		// come back.
		for (SubscribedItem item : subscribedItems.values()) {
			if (item.getServerId().equals(serverId) && nonNull(item.getSubscriptionId())) {
				return ofNullable(item.getSubscriptionId());
			}
		}
		return empty();
	}

	@Override
	public void updateSubscriptionId(final String serverId, final UnsignedInteger oldSubscriptionId, final UnsignedInteger updatedSubscriptionId) {
		// Rewrites in place each item of the server that is still on oldSubscriptionId. Items with
		// a null id stay unchanged because equals(null) is false. oldSubscriptionId must not be
		// null.
		subscribedItems.values()
				.forEach(item -> {
					if (serverId.equals(item.getServerId()) && oldSubscriptionId.equals(item.getSubscriptionId())) {
						item.setSubscriptionId(updatedSubscriptionId);
					}
				});
	}

	@Override
	public void addSubscribedItems(final Collection<SubscribedItem> items) {
		for (SubscribedItem item : items) {
			subscribedItems.put(item.getSubscribedItemId(), item);
			// Every item adds a node entry for its server, built from the item's device type, root
			// node and subscription type.
			final SubscribedNode subscribedNode = new SubscribedNode(item.getDeviceTypeId(), item.getRootNodeId(), item.getSubscriptionType());
			// compute runs atomically per server key. A missing or empty set is replaced by a new
			// synchronized HashSet; otherwise the node is added to the existing set.
			subscribedNodes.compute(item.getServerId(), (key, serverSubscribedNodes) -> {
				if (CollectionUtils.isEmpty(serverSubscribedNodes)) {
					return Collections.synchronizedCollection(new HashSet<>(Collections.singleton(subscribedNode)));
				}
				serverSubscribedNodes.add(subscribedNode);
				return serverSubscribedNodes;
			});
		}
	}

	@Override
	public Optional<UnsignedInteger> removeServerSubscriptions(final String serverId, final String subscriptionType) {
		// Removes the server's items and nodes of the given type, then reports one subscription id
		// found among the removed items, or empty when none had one.
		return removeIf(serverId, item -> item.getServerId().equals(serverId) && matchesItemType(subscriptionType).test(item), node -> matchesNodeType(subscriptionType).test(node))
				.stream()
				.filter(item -> nonNull(item.getSubscriptionId()))
				.map(SubscribedItem::getSubscriptionId)
				.findAny();
	}

	@Override
	public Optional<SubscribedNode> getAppliedNode(final String serverId, final String deviceTypeId, final String rootNodeId) {
		final Collection<SubscribedNode> serverSubscribedNodes = subscribedNodes.get(serverId);
		if (!CollectionUtils.isEmpty(serverSubscribedNodes)) {
			// Streaming a synchronized collection is not synchronized by itself, so the scan holds
			// the collection's lock. Matching here ignores case, while the remove methods compare
			// with equals.
			synchronized (serverSubscribedNodes) {
				return serverSubscribedNodes
						.stream()
						.filter(subscribedNode -> subscribedNode.getDeviceTypeId().equalsIgnoreCase(deviceTypeId)
								&& subscribedNode.getRootNodeId().equalsIgnoreCase(rootNodeId))
						.findFirst();
			}
		}

		return empty();
	}

	@Override
	public Collection<SubscribedNode> getSubscribedNodes(final String serverId) {
		final Collection<SubscribedNode> subscribedNodes = this.subscribedNodes.get(serverId);
		if (CollectionUtils.isEmpty(subscribedNodes)) {
			return Collections.emptySet();
		}

		// Returns an unmodifiable copy taken under the lock, so callers can iterate it while other
		// threads add or remove nodes.
		synchronized (subscribedNodes) {
			return Collections.unmodifiableCollection(new HashSet<>(subscribedNodes));
		}
	}

	@Override
	public Collection<SubscribedItem> removeSubscribedNode(final String serverId, final String deviceTypeId, final String rootNodeId, final String subscriptionType) {
		// The item filter checks the server id held in the SubscribedItemId. The node filter needs
		// no server check because removeIf only touches this server's node set.
		return removeIf(serverId,
				item -> item.getDeviceTypeId().equals(deviceTypeId)
						&& item.getRootNodeId().equals(rootNodeId)
						&& item.getSubscribedItemId().getServerId().equals(serverId)
						&& matchesItemType(subscriptionType).test(item), node -> node.getDeviceTypeId().equals(deviceTypeId)
						&& node.getRootNodeId().equals(rootNodeId)
						&& matchesNodeType(subscriptionType).test(node));
	}

	@Override
	public Collection<SubscribedItem> removeSubscribedItemsForDeviceTypes(final String serverId, final Collection<String> deviceTypeIds, final String subscriptionType) {
		// An empty deviceTypeIds collection matches nothing, so nothing is removed.
		return removeIf(serverId,
				item -> deviceTypeIds.contains(item.getDeviceTypeId()) && item.getServerId().equals(serverId) && matchesItemType(subscriptionType).test(item),
				node -> deviceTypeIds.contains(node.getDeviceTypeId()) && matchesNodeType(subscriptionType).test(node));
	}

	@Override
	public Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId, final UnsignedInteger monitoredItemId) {
		// Exact lookup by the composite key of server, target node and monitored item id; an
		// unknown key yields an empty set.
		final SubscribedItemId item = new SubscribedItemId(serverId, targetNodeId, monitoredItemId);
		final SubscribedItem subscribedItem = subscribedItems.get(item);

		if (nonNull(subscribedItem)) {
			return subscribedItem.getMappedActions();
		}

		return Collections.emptySet();
	}

	@Override
	public Optional<SubscribedItem> getSubscribedItem(final String serverId, final String targetNodeId, final UnsignedInteger monitoredItemId) {
		final SubscribedItemId item = new SubscribedItemId(serverId, targetNodeId, monitoredItemId);
		return ofNullable(subscribedItems.get(item));
	}

	@Override
	public Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId) {
		// Unlike the keyed lookup, this scans every item and merges the actions of all monitored
		// items on the target node across device types. The HashSet collapses actions that are
		// equal.
		final Collection<ExecutableMappingAction> result = new HashSet<>();

		for(SubscribedItem item : subscribedItems.values()) {
			if (item.getServerId().equals(serverId) && item.getTargetNodeId().equals(targetNodeId)) {
				result.addAll(item.getMappedActions());
			}
		}

		return result;
	}

	@Override
	public Collection<ExecutableMappingAction> getMappedActions(final String serverId, final String targetNodeId, final String deviceTypeId, final String rootNodeId) {
		// The same scan, narrowed to one device type and one root node.
		final Collection<ExecutableMappingAction> result = new HashSet<>();

		for(SubscribedItem item : subscribedItems.values()) {
			if (item.getServerId().equals(serverId) && item.getTargetNodeId().equals(targetNodeId) && deviceTypeId.equals(item.getDeviceTypeId()) && rootNodeId.equals(item.getRootNodeId())) {
				result.addAll(item.getMappedActions());
			}
		}

		return result;
	}

	private Predicate<SubscribedItem> matchesItemType(final String subscriptionType) {
		// A null type matches every item, so passing null removes entries regardless of
		// subscription type.
		return item -> isNull(subscriptionType) || item.getSubscriptionType().equalsIgnoreCase(subscriptionType);
	}

	private Predicate<SubscribedNode> matchesNodeType(final String subscriptionType) {
		return node -> isNull(subscriptionType) || node.getSubscriptionType().equalsIgnoreCase(subscriptionType);
	}

	private Collection<SubscribedItem> removeIf(final String serverId, final Predicate<SubscribedItem> predicate, final Predicate<SubscribedNode> subscribedNodePredicate) {
		Collection<SubscribedItem> result = new HashSet<>();
		// Removing through a ConcurrentHashMap values iterator deletes the entry from the map.
		// That iterator never throws ConcurrentModificationException, even while other threads
		// write.
		final Iterator<SubscribedItem> valuesIt = subscribedItems.values().iterator();
		while (valuesIt.hasNext()) {
			final SubscribedItem item = valuesIt.next();
			// The server check is repeated so that a predicate which ignores the server cannot
			// remove another server's items.
			if (predicate.test(item) && item.getServerId().equals(serverId)) {
				result.add(item);
				valuesIt.remove();
			}
		}

		// Nodes are removed by their own predicate, not by the items removed above, so a node goes
		// even when no item matched. The server key stays in the map, possibly with an empty set,
		// which addSubscribedItems later replaces.
		final Collection<SubscribedNode> serverSubscribedNodes = this.subscribedNodes.get(serverId);
		if (!CollectionUtils.isEmpty(serverSubscribedNodes)) {
			serverSubscribedNodes
					.removeIf(subscribedNodePredicate);
		}

		return result;
	}
}
