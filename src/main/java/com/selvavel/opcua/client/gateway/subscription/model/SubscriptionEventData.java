/*
 * Holds the event subscriptions for one server, device type and root node as a map from
 * NodeEventTypeId to EventMappingParameters. The map may start as null and is created on the first
 * put.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.client.gateway.mappings.model.EventMappingParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class SubscriptionEventData extends BaseSubscriptionData {

	private Map<NodeEventTypeId, EventMappingParameters> eventSubscriptions;

	@Builder
	public SubscriptionEventData(String serverId, String deviceTypeId, String rootNodeId, Map<NodeEventTypeId, EventMappingParameters> eventSubscriptions) {
		super(serverId, deviceTypeId, rootNodeId);
		this.eventSubscriptions = eventSubscriptions;
	}

	/**
	 * Creates a HashMap on first use, so an instance built without eventSubscriptions still
	 * accepts entries. A repeated key replaces the earlier parameters.
	 */
	public void putEventSubscription(final NodeEventTypeId nodeEventTypeId, final EventMappingParameters mappingParameters) {
		if (Objects.isNull(this.eventSubscriptions)) {
			this.eventSubscriptions = new HashMap<>();
		}
		this.eventSubscriptions.put(nodeEventTypeId, mappingParameters);
	}

	@Override
	public boolean isEmpty() {
		// A null map counts as empty, as does a map with no entries, so an instance that was never
		// filled reports true.
		return CollectionUtils.isEmpty(eventSubscriptions);
	}

}
