/*
 * Answers which root nodes of a device type are applied on a server, using the subscribed nodes
 * the subscription repository holds for the operation's device id. handleInternal filters those
 * nodes by device type and builds a map from root node id to boolean. The map is returned as JSON
 * in a Command result. An empty or missing device type id in the operation matches nodes of every
 * type.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.GetDeviceTypeApplicationState;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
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
public class GetDeviceTypeApplicationStateOperationHandler extends UAServerOperationHandler<GetDeviceTypeApplicationState> {
    private final SubscriptionRepository subscriptionRepository;

    @Autowired
    public GetDeviceTypeApplicationStateOperationHandler(GatewayManager gatewayManager,
                                                         ConnectionManager connectionManager,
                                                         DeviceControlApi deviceControlApi,
                                                         SubscriptionRepository subscriptionRepository) {
        super(gatewayManager, connectionManager, GetDeviceTypeApplicationState.class, deviceControlApi);
        this.subscriptionRepository = subscriptionRepository;
    }

    @Override
    protected HandleInternalResult handleInternal(GetDeviceTypeApplicationState operation) {
        // The lookup is keyed by the value of the operation's device id, and both branches below
        // work only on the nodes returned here.
        final Collection<SubscribedNode> serverSubscribedNodes = subscriptionRepository.getSubscribedNodes(operation.getDeviceId().getValue());
        final Map<String, Boolean> appliedNodes;
        // With no roots requested, only applied roots appear and every value is true.
        // Subscribed nodes that share a root node id collapse into a single entry.
        if (CollectionUtils.isEmpty(operation.getMatchingRootNodes())) {
            // Example: subscribed roots A (type T), A (type T) and B (type U), with device type T
            // and no requested roots. The filter keeps both A nodes, the merge function keeps the
            // first value, and the result is {A: true}; B never appears.
            appliedNodes = serverSubscribedNodes.stream()
                    .filter(node -> isTypeOf(node, operation.getDeviceTypeId()))
                    .collect(Collectors.toMap(SubscribedNode::getRootNodeId, subscribedNode -> true, (first, second) -> first));
        } else {
            // The roots of matching nodes are gathered into a set first, so each requested root is
            // checked with one contains call.
            final Set<String> allAppliedNodes = serverSubscribedNodes.stream()
                    .filter(node -> isTypeOf(node, operation.getDeviceTypeId()))
                    .map(SubscribedNode::getRootNodeId)
                    .collect(Collectors.toSet());
            // Every requested root gets an entry, false when no matching node has it as root; with
            // the data above and requested [A, C] the result is {A: true, C: false}. No merge
            // function is given, so requested ids must be distinct or toMap throws
            // IllegalStateException.
            appliedNodes = operation.getMatchingRootNodes().stream()
                    .collect(Collectors.toMap(node -> node, allAppliedNodes::contains));
        }
        final Command commandResult = new Command();
        commandResult.setResult(OpcuaSerializer.getInstance().toJson(appliedNodes));

        return new HandleInternalResult(commandResult, true, null);
    }

    /**
     * A null or empty device type id matches every node. Otherwise it is an exact equals on the
     * node's type id.
     */
    private boolean isTypeOf(SubscribedNode node, String deviceTypeId) {
        return StringUtils.isEmpty(deviceTypeId) || deviceTypeId.equals(node.getDeviceTypeId());
    }
}
