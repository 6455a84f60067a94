/*
 * Reports which root nodes of one device have subscriptions for a given device type, as a JSON map
 * from root node id to boolean. If the operation lists no root nodes, the map holds only the root
 * ids that do have such subscriptions, each mapped to true. If it lists root nodes, each requested
 * id appears in the map with true or false. An empty or null device type id matches subscriptions
 * of any type.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.GetDeviceTypeApplicationState;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedNode;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class GetDeviceTypeApplicationStateOperationHandler extends UAOperationHandler<GetDeviceTypeApplicationState> {

    private final SubscriptionRepository subscriptionRepository;

    @Autowired
    public GetDeviceTypeApplicationStateOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi, SubscriptionRepository subscriptionRepository) {
        super(gatewayManager, connectionManager, GetDeviceTypeApplicationState.class, deviceControlApi);
        this.subscriptionRepository = subscriptionRepository;
    }

    @Override
    protected HandleInternalResult handleInternal(GetDeviceTypeApplicationState operation) {
        // These are all the subscriptions held for this device; the device-type filter is applied
        // below.
        Collection<SubscribedNode> serverSubscribedNodes = subscriptionRepository.getSubscribedNodes(operation.getDeviceId().getValue());
        final Map<String, Boolean>  appliedNodes;
        // Spring's CollectionUtils.isEmpty treats both a null list and an empty list as "no root
        // nodes requested".
        if (CollectionUtils.isEmpty(operation.getMatchingRootNodes())) {
            // Two matching subscribed nodes with the same root id are merged into one entry.
            appliedNodes = serverSubscribedNodes.stream()
                    .filter(node -> isTypeOf(node, operation.getDeviceTypeId()))
                    .collect(Collectors.toMap(SubscribedNode::getRootNodeId, subscribedNode -> true, (first, second) -> true));
        } else {
            // The ids go into a set so the lookup for each requested root node below is a quick
            // membership test.
            Set<String> allAppliedNodes = serverSubscribedNodes.stream()
                    .filter(node -> isTypeOf(node, operation.getDeviceTypeId()))
                    .map(SubscribedNode::getRootNodeId)
                    .collect(Collectors.toSet());
            // For example, a request for roots [A, B] with subscribed roots {A} gives {A: true, B:
            // false}.
            appliedNodes = operation.getMatchingRootNodes().stream()
                    .collect(Collectors.toMap(node -> node, allAppliedNodes::contains));
        }

        Command commandResult = new Command();
        commandResult.setResult(OpcuaSerializer.getInstance().toJson(appliedNodes));

        return new HandleInternalResult(commandResult, true, null);
    }

    /**
     * Spring's StringUtils.isEmpty is true for both null and "", so a missing type id acts as a
     * wildcard.
     */
    private boolean isTypeOf(SubscribedNode node, String deviceTypeId) {
        return StringUtils.isEmpty(deviceTypeId) || deviceTypeId.equals(node.getDeviceTypeId());
    }

}
