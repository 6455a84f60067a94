/*
 * Routes subscription requests for an OPC UA server to three delegate SubscriptionService beans,
 * and queues a platform event for each apply or remove. For data subscriptions, applySubscriptions
 * splits the node map by each entry's configured type ("Subscription", "None", "CyclicRead") and
 * hands each non-empty slice to the matching delegate. Event subscriptions go straight to the UA
 * delegate. Each remove call fans out to the three delegates in one order (none, cyclic read, UA)
 * and queues the unsubscribe event only after all three return. One shared builder creates both
 * kinds of event, which differ only in type and text.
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
import org.springframework.stereotype.Service;

@Service("compositeSubscriptionService")
public class CompositeSubscriptionService implements SubscriptionService {

    private static final Logger log = LoggerFactory.getLogger(CompositeSubscriptionService.class);

    @Autowired
    @Qualifier("uaSubscriptionService")
    private SubscriptionService uaSubscriptionService;

    @Autowired
    @Qualifier("nonSubscriptionService")
    private SubscriptionService noneSubscriptionService;

    @Autowired
    @Qualifier("crSubscriptionService")
    private SubscriptionService crSubscriptionService;
    
 
    
    @Autowired
    private EventRepository eventRepository;
    
	/* (non-Javadoc)
	 * @see com.selvavel.opcua.client.gateway.subscription.SubscriptionService#applySubscriptions(java.lang.String, T)
	 */
	@Override
	public <T extends BaseSubscriptionData> void applySubscriptions(String serverId, T subscriptionData) throws ServerNotConnectedException, OpcuaClientException {
		// Each applyForType call builds its own filtered copy. A node whose config has no type, or
		// a type other than these three, reaches no delegate. If one delegate throws, the types
		// after it are not applied and no subscribe event is queued.
		if (subscriptionData instanceof SubscriptionData) {		
			applyForType(serverId, "Subscription", (SubscriptionData) subscriptionData);
			applyForType(serverId, "None", (SubscriptionData) subscriptionData);
			applyForType(serverId, "CyclicRead", (SubscriptionData) subscriptionData);
		} else if (subscriptionData instanceof SubscriptionEventData) {
			// Event subscription data is not split by type: the UA delegate receives it whole. Any
			// other BaseSubscriptionData subtype reaches neither branch but still gets a subscribe
			// event below.
			uaSubscriptionService.applySubscriptions(serverId, subscriptionData);
		}
		
		// Queued only after every delegate call has returned without throwing, even when every
		// slice was empty and no delegate was called.
		createSubscribeEvent(serverId, subscriptionData.getDeviceTypeId(), subscriptionData.getRootNodeId());
		log.info("Data type: {} has been applied to node: {} on server: {}", subscriptionData.getDeviceTypeId(), subscriptionData.getRootNodeId(), serverId);
	}

    /* (non-Javadoc)
     * @see com.selvavel.opcua.client.gateway.subscription.SubscriptionService#removeSubscriptions(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void removeSubscriptions(String serverId, String deviceTypeId, String rootNodeId) {
        // Every delegate is asked to remove, whichever one actually held the nodes.
        noneSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);
        crSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);
        uaSubscriptionService.removeSubscriptions(serverId, deviceTypeId, rootNodeId);

        createUnsubscribeEvent(serverId, deviceTypeId, rootNodeId);
        log.info("Data type: {} has been un-applied for node: {} on server: {}", deviceTypeId, rootNodeId, serverId);
    }

    /* (non-Javadoc)
	 * @see com.selvavel.opcua.client.gateway.subscription.SubscriptionService#removeSubscriptions(java.lang.String, java.util.Collection)
	 */
	@Override
	public void removeSubscriptions(String serverId, Collection<String> deviceTypeIds) {
		noneSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);
		crSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);
		uaSubscriptionService.removeSubscriptions(serverId, deviceTypeIds);

        // A null root node makes createUnsubscribeEvent use the "all nodes" text. One event is
        // queued per device type id, and an empty collection queues none.
        deviceTypeIds.forEach(deviceTypeId -> createUnsubscribeEvent(serverId, deviceTypeId, null));
        log.info("Data types: {} have been un-applied for all nodes on server: {}", deviceTypeIds, serverId);
	}

	/* (non-Javadoc)
	 * @see com.selvavel.opcua.client.gateway.subscription.SubscriptionService#removeServerSubscriptions(java.lang.String)
	 */
	@Override
	public void removeServerSubscriptions(String serverId) {
        noneSubscriptionService.removeServerSubscriptions(serverId);
        crSubscriptionService.removeServerSubscriptions(serverId);
        uaSubscriptionService.removeServerSubscriptions(serverId);

        // With both ids null, createUnsubscribeEvent uses the "all device types" text.
        createUnsubscribeEvent(serverId, null, null);
        log.info("All data types have been un-applied for all nodes on server: {}", serverId);
	}

	public void removeServerSubscriptions(ServerDisconnectedEvent serverDisconnectedEvent) {
		// Unwraps the server's inventory identifier value and uses it as the server id for the
		// string-based overload.
		removeServerSubscriptions(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
	}

	/**
	 * getForType matches the type ignoring case, but this switch compares exactly. Only the three
	 * exact strings dispatch; any other value is filtered and then sent nowhere. An empty slice
	 * skips the delegate call.
	 */
	private void applyForType(String serverId, String type, SubscriptionData subscriptionData) throws ServerNotConnectedException, OpcuaClientException {
		SubscriptionData subscriptionOnly = getForType(subscriptionData, type);
		if (!subscriptionOnly.isEmpty()) {
			switch (type) {
			case "Subscription": 
				uaSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
				break;
			case "CyclicRead": 
				crSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
				break;
			case "None": 
				noneSubscriptionService.applySubscriptions(serverId, subscriptionOnly);
				break;				
			}
		}
	}
	
	/**
	 * Returns a new SubscriptionData with the same device type, root node and server ids, and
	 * copies only the entries of the requested type, leaving the input map untouched. Example:
	 * with {a: "Subscription", b: "cyclicread", c: no config} and type "CyclicRead", the result
	 * holds only b, because the comparison ignores case.
	 */
	private SubscriptionData getForType(SubscriptionData subscriptionData, String type) {
		SubscriptionData revised = SubscriptionData.builder()
				.deviceTypeId(subscriptionData.getDeviceTypeId())
				.rootNodeId(subscriptionData.getRootNodeId())
				.serverId(subscriptionData.getServerId())
				.build();
		for (Map.Entry<String, DataMappingParameters> entry : subscriptionData.getNodeSubscriptions().entrySet()) {
			if (isSubscriptionType(entry.getValue(), type)) {
				revised.putNodeSubscription(entry.getKey(), entry.getValue());
			}
		}
		return revised;
	}
	
	private boolean isSubscriptionType(DataMappingParameters mappingParameters, String subscriptionType) {		
		// An entry with no subscription config matches no type, and a null config type fails
		// equalsIgnoreCase. Either way the node is dropped from every slice.
		return Objects.nonNull(mappingParameters.getSubscriptionConfig()) 
				&& subscriptionType.equalsIgnoreCase(mappingParameters.getSubscriptionConfig().getType());
	}

    /**
     * The device type and root node fragments are set even when null. The source is the server's
     * managed object, parsed from serverId, and the timestamp is the current time.
     */
    private EventRepresentation createBaseSubscriptionEvent(String serverId, String deviceTypeId, String rootNodeId, String type) {
        EventRepresentation event = new EventRepresentation();
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(GId.asGId(serverId));
        event.setSource(source);
        event.setType(type);
        event.set(deviceTypeId, "deviceTypeId");
        event.set(rootNodeId, "rootNodeId");
        event.setDateTime(DateTime.now());
        return event;
    }

    private void createSubscribeEvent(String serverId, String deviceTypeId, String rootNodeId) {
        EventRepresentation event = createBaseSubscriptionEvent(serverId, deviceTypeId, rootNodeId, "c8y_ua_DeviceTypeApplied");
        // Null ids are printed as "null" by %s.
        event.setText(String.format("Device type: %s is applied to root node: %s of server: %s", deviceTypeId, rootNodeId, serverId));
        eventRepository.addToQueue(event);
    }

    private void createUnsubscribeEvent(String serverId, String deviceTypeId, String rootNodeId) {
        EventRepresentation event = createBaseSubscriptionEvent(serverId, deviceTypeId, rootNodeId, "c8y_ua_DeviceTypeUnapplied");
        // The text is chosen as follows. With an empty root and a device type set, the text is
        // "all nodes". With both set, it names the root node. With an empty device type, it is
        // "all device types" whatever the root. Example: (s, "dt", null) takes the first branch,
        // and (s, null, "n") takes the last.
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
		return "Composite";
	}
	

}
