/*
 * Static predicates that decide whether a server and a root node satisfy matching conditions. They
 * check a root node id against a list of allowed ids. They evaluate match-all and match-one-of
 * node conditions by checking node existence or reading live values through the client, and they
 * probe support for the Value attribute. Read and probe failures are logged and turned into a
 * fixed answer rather than thrown.
 */
package com.selvavel.opcua.client.gateway.mappings;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.exception.OpcuaDataValueStatusException;
import com.selvavel.opcua.common.model.mapping.MatchingCondition;
import com.selvavel.opcua.common.model.mapping.MatchingNode;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Attributes;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

class NodeMatcher {

    private static final Logger log = LoggerFactory.getLogger(NodeMatcher.class);

    static boolean nonMatchNodeIdsConstraint(
            String rootNodeId,
            NamespaceTable namespaceTable,
            Collection<String> nodeIdsConstraint) {
        // An empty or null constraint list imposes nothing. Otherwise the root is rejected unless
        // some entry equals it under namespace-aware comparison.
        if (!CollectionUtils.isEmpty(nodeIdsConstraint)) {
            return nodeIdsConstraint.stream().noneMatch(nodeId -> NodeIds.nodeIdEquals(namespaceTable, nodeId, rootNodeId));
        }
        return false;
    }

    static boolean matchServerWithNodeValues(OpcuaClient client, MatchingCondition condition) {
        // An empty group passes. Because of &&, the one-of group is not evaluated once the
        // match-all group fails.
        return matchAll(client, condition.getMatchAll())
                && matchOneOf(client, condition.getMatchOneOf());
    }

    static boolean nonSupportsValueAttribute(OpcuaClient client, String nodeId) {
        try {
            // Any Throwable is logged and treated as meaning the attribute is supported, so a
            // failing probe never filters the node out.
            return !client.supportsAttribute(nodeId, Attributes.Value);
        } catch (Throwable e) {
            log.warn("Unable to determine whether Value attribute is supported or not, reason: {}, assuming yes", e.getMessage());
            return false;
        }
    }

    private static boolean matchAll(OpcuaClient client, Collection<MatchingNode> matchingAll) {
        if (CollectionUtils.isEmpty(matchingAll)) {
            return true;
        }
        for(MatchingNode constraint : matchingAll) {
            if (!matches(client, constraint)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchOneOf(OpcuaClient client, Collection<MatchingNode> matchingOneOf) {
        if (CollectionUtils.isEmpty(matchingOneOf)) {
            return true;
        }
        for(MatchingNode constraint : matchingOneOf) {
            if (matches(client, constraint)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(OpcuaClient client, MatchingNode constraint) {
        // With no expected values, the constraint only requires the node to exist.
        if (CollectionUtils.isEmpty(constraint.getValueMatchesOneOf())) {
            return client.doesNodeExist(NodeIds.toNodeId(client.getNamespaceTable(), constraint.getNodeId()));
        }

        Optional<Object> actualNodeValue = getNodeValueSafely(client, NodeIds.toNodeId(client.getNamespaceTable(), constraint.getNodeId()));

        // Values are compared as text: an Integer 3 read from the node matches an expected "3". An
        // unreadable or null value never matches.
        return actualNodeValue.isPresent() && constraint.getValueMatchesOneOf().contains(actualNodeValue.get().toString());
    }

    private static Optional<Object> getNodeValueSafely(OpcuaClient client, String nodeId) {
        try {
            final DataValue dataValue = client.readValue(nodeId, 0d);
            // A null outer value and a null inner value both end as an empty Optional, which makes
            // the constraint fail.
            if (Objects.nonNull(dataValue.getValue())) {
                if (log.isDebugEnabled()) {
                    log.debug("Node: {}, value: {}", nodeId, dataValue.getValue());
                }
                return Optional.ofNullable(dataValue.getValue().getValue());
            } else {
                return Optional.empty();
            }
        } catch (OpcuaClientException | OpcuaDataValueStatusException e) {
            log.error("Unable to read node value for matching: {}, reason: {}", nodeId, e.getMessage());
            return Optional.empty();
        }
    }
}
