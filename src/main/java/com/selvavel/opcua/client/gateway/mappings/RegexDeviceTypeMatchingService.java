/*
 * Finds which nodes of a connected OPC UA server's address space match each device type by
 * matching the type's regex browse path mappings, and explains through a diagnostic why one given
 * root node does or does not match a type. matches gets the client and address space once, then
 * runs matchDeviceType for each device type and merges the results into one set. testMatching runs
 * much the same checks for a single root node in a fixed order and stops at the first failure.
 * Both evaluate data mappings and UA event mappings separately. They then narrow root nodes by the
 * cyclic read Value attribute check, the matchesNodeIds constraint and the browsePathMatchesRegex
 * constraint, using the connection manager and helpers inherited from the base service.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.Node;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMatchingDiagnostic;
import c8y.ua.data.MappedTargetNode;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.RegexBrowsePathMatcher.BrowsePathMatchingResult;
import com.selvavel.opcua.common.model.mapping.DeviceType;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class RegexDeviceTypeMatchingService extends BaseDeviceTypeMatchingService implements DeviceTypeMatchingService {
    private static final Logger log = LoggerFactory.getLogger(RegexDeviceTypeMatchingService.class);

    @Override
    public Collection<DeviceTypeMappedNode> matches(String serverId, List<DeviceType> deviceTypes, boolean includeInactiveDeviceProtocols)
            throws ServerNotConnectedException, OpcuaClientException {
        log.info("Finding matching nodes in server: " + serverId);
        // A disconnected server ends the whole call with ServerNotConnectedException before any
        // device type is tried; the address space is read once and shared by all device types.
        OpcuaClient client = connectionManager.getClient(serverId);
        List<Node> addressSpace = retrieveAddressSpace(serverId, client);
        // A set, so equal mapped nodes produced by different device types are merged.
        Collection<DeviceTypeMappedNode> result = new HashSet();
        for (DeviceType deviceType : deviceTypes) {
            log.info("Start matching device type: {} with address space of server: {}", deviceType.getId(), serverId);
            Collection<DeviceTypeMappedNode> dataTypeResult = null;
            final Instant start = Instant.now();
            // Any Throwable from one device type is logged and swallowed, so the loop goes on with
            // the next type and the result simply lacks that type's nodes.
            try {
                dataTypeResult = matchDeviceType(serverId, deviceType, addressSpace, client, includeInactiveDeviceProtocols);
                if (!CollectionUtils.isEmpty(dataTypeResult)) {
                    result.addAll(dataTypeResult);
                }
            } catch (Throwable throwable) {
                log.error("Unable to match device type: {} with address space of server: {}", deviceType.getId(), serverId, throwable);
            } finally {
                // Runs on success and failure alike; when matching threw, dataTypeResult is still
                // null and is logged as 0 nodes and []. The duration is whole seconds, truncated.
                log.info("Finished matching device type: {} with address space of server: {}, {} matching nodes: {}, took: {} seconds",
                        deviceType.getId(), serverId,
                        Objects.isNull(dataTypeResult) ? 0 : dataTypeResult.size(),
                        Objects.isNull(dataTypeResult) ? "[]" :
                                dataTypeResult.stream().map(DeviceTypeMappedNode::getNodeId).collect(Collectors.toSet()),
                        Duration.between(start, Instant.now()).getSeconds());
            }
        }
        return result;
    }

    @Override
    public DeviceTypeMatchingDiagnostic testMatching(String serverId, DeviceType deviceType, String rootNodeId)
            throws OpcuaClientException {
        OpcuaClient client;
        // Unlike matches, a missing connection is reported as a non-matching diagnostic instead of
        // being thrown.
        try {
            client = connectionManager.getClient(serverId);
        } catch (ServerNotConnectedException e) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Server: %s is not connected to the gateway", serverId));
        }

        // Prepare node id with namespace uri
        String rootNodeIdWithNsUri = NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), rootNodeId);

        // A null diagnostic means no server-specific verdict, so checking continues; only an
        // explicit non-match stops here.
        DeviceTypeMatchingDiagnostic diagnostic = diagnoseServerSpecificConstraints(serverId, deviceType, client);

        if (Objects.nonNull(diagnostic) && !diagnostic.isMatches()) {
            return diagnostic;
        }

        // Diagnose non root nodes id constraints
        if (deviceType.hasApplyConstraints() && NodeMatcher.nonMatchNodeIdsConstraint(rootNodeId, client.getNamespaceTable(),
                deviceType.getApplyConstraints().getMatchesNodeIds())) {
            // Checked on the raw rootNodeId with the namespace table, before the address space is
            // retrieved.
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match node ids constraint, constraints: %s, actual: %s",
                    deviceType.getApplyConstraints().getMatchesNodeIds(), rootNodeId));
        }

        List<Node> addressSpace = retrieveAddressSpace(serverId, client);

        // Diagnose data elements
        BrowsePathMatchingResult dataResult = RegexBrowsePathMatcher.matchRegexBrowsePaths(client.getNamespaceTable(),
                addressSpace, deviceType.getId(), deviceType.getMappings());

        // Any unmatched data browse path fails the whole device type before event mappings are
        // looked at.
        if (dataResult.hasNonMatch()) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Browse paths do not match: %s", dataResult.nonMatchBrowsePaths));
        }

        BrowsePathMatchingResult eventResult = RegexBrowsePathMatcher.matchRegexBrowsePaths(client.getNamespaceTable(),
                addressSpace, deviceType.getId(), deviceType.getUaEventMappings());

        // Diagnose events
        if (eventResult.hasNonMatch()) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Browse paths of ua event mappings do not match: %s", eventResult.nonMatchBrowsePaths));
        }

        // Make sure we have matched nodes in data/event
        if (!dataResult.hasMatchedNodes() && !eventResult.hasMatchedNodes()) {
            // Reached when no browse path was reported as non-matching, yet neither data nor event
            // mappings yielded any root node in the address space.
            return DeviceTypeMatchingDiagnostic.nonMatch("One or more browse path mapping do not match. Actually there is no matching node found for this device type");
        }

        // Make sure the given root node is matched in either data or event
        if (!dataResult.matchedNodesMap.containsKey(rootNodeIdWithNsUri) &&
                !eventResult.matchedNodesMap.containsKey(rootNodeIdWithNsUri)) {
            // The matched maps are looked up with the namespace-URI form of the root id; a type
            // can match other roots and still fail for this one.
            return DeviceTypeMatchingDiagnostic.nonMatch("One or more browse path mappings do not match");
        }

        // Diagnose non root nodes browse path constraints
        if (deviceType.hasApplyConstraints() && !StringUtils.isEmpty(deviceType.getApplyConstraints().getBrowsePathMatchesRegex())) {
            // Find matched root node in either data or event
            Node matchedRootNode = dataResult.matchedNodesMap.getOrDefault(rootNodeIdWithNsUri, eventResult.matchedNodesMap.get(rootNodeIdWithNsUri));
            // If found root node is not empty and regex constraint does non match = no match found
            if (Objects.nonNull(matchedRootNode) && BrowsePathsMatcher.nonMatchBrowsePathRegex(matchedRootNode, deviceType.getApplyConstraints().getBrowsePathMatchesRegex())) {
                // Reached when the root was found, with the data match taking precedence and the
                // event match as fallback, and its absolute paths fail the regex; a root found in
                // neither map is never rejected here.
                return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match browse path regex constraint, constraints: %s, actual: %s",
                        deviceType.getApplyConstraints().getBrowsePathMatchesRegex(), matchedRootNode.getAbsolutePaths()));
            }
        }

        // Diagnose target node support read value when matching device type with cyclic read
        if (!CollectionUtils.isEmpty(dataResult.matchedNodes) && hasCyclicRead(deviceType)) {
            // Gathers target nodes of every matched data root, not only the given root, so any
            // mapped target lacking a Value attribute fails the test; event matches are not
            // checked.
            Collection<MappedTargetNode> targetNodes = dataResult.matchedNodes.stream()
                    .map(DeviceTypeMappedNode::getMappedTargetNodes).flatMap(Collection::stream).collect(Collectors.toSet());
            // findFirst reports just one offending target as an example.
            Optional<MappedTargetNode> nodeValueNotSupported = targetNodes.stream()
                    .filter(targetNode -> NodeMatcher.nonSupportsValueAttribute(client, targetNode.getTargetNodeId()))
                    .findFirst();
            if (nodeValueNotSupported.isPresent()) {
                return DeviceTypeMatchingDiagnostic.nonMatch(String.format(
                        "One or more mappings targeting to a node which does not support Value attribute. For example: %s", nodeValueNotSupported.get()));
            }
        }

        // Every check passed.
        return new DeviceTypeMatchingDiagnostic(true);
    }

    /**
     * Returns the root nodes matched for one device type, or an empty set with a logged reason as
     * soon as a step leaves nothing. Steps run in order: server constraints, data browse paths,
     * cyclic read filter, event browse paths, union, matchesNodeIds filter, browsePathMatchesRegex
     * filter.
     */
    protected Collection<DeviceTypeMappedNode> matchDeviceType(String serverId, DeviceType deviceType, List<Node> addressSpace,
                                                               OpcuaClient client, boolean includeInactiveDeviceProtocols) {
        // Apply server specific constraints
        List<DeviceType> workingDeviceTypes = applyServerSpecificConstraints(serverId, Collections.singletonList(deviceType), includeInactiveDeviceProtocols, client);

        // An empty list means the server-specific constraints filtered this type out; later steps
        // use the original deviceType, not the returned list.
        if (CollectionUtils.isEmpty(workingDeviceTypes)) {
            return nonMatchWithReason(deviceType, serverId, "does not meet the constraints specifically defined for the given server");
        }

        Collection<DeviceTypeMappedNode> allMatchingRootNodes = new HashSet<>();
        BrowsePathMatchingResult dataResult =
                RegexBrowsePathMatcher.matchRegexBrowsePaths(client.getNamespaceTable(), addressSpace, deviceType.getId(), deviceType.getMappings());

        if (dataResult.hasNonMatch()) {
            return nonMatchWithReason(deviceType, serverId, "there are non-matching browse path(s)");
        }

        if (hasCyclicRead(deviceType) && !CollectionUtils.isEmpty(dataResult.matchedNodes)) {
            // Drops a data root when any of its target nodes, converted to a node id with the
            // namespace table, lacks a Value attribute; this mutates dataResult.matchedNodes in
            // place while matchedNodesMap keeps its entries.
            dataResult.matchedNodes.removeIf(matchingRootNode -> {
                Collection<MappedTargetNode> targetNodes = matchingRootNode.getMappedTargetNodes();
                Optional<MappedTargetNode> nodeValueNotSupported = targetNodes.stream()
                        .filter(targetNode -> NodeMatcher.nonSupportsValueAttribute(client, NodeIds.toNodeId(client.getNamespaceTable(), targetNode.getTargetNodeId())))
                        .findFirst();
                if (nodeValueNotSupported.isPresent()) {
                    log.debug("One or more mappings targeting to a node which does not support Value attribute. For example: {}", nodeValueNotSupported.get());
                    return true;
                } else {
                    return false;
                }
            });
        }

        BrowsePathMatchingResult eventResult =
                RegexBrowsePathMatcher.matchRegexBrowsePaths(client.getNamespaceTable(), addressSpace, deviceType.getId(), deviceType.getUaEventMappings());

        // Event browse path failures also reject the whole type, even when data roots remain.
        if (eventResult.hasNonMatch()) {
            return nonMatchWithReason(deviceType, serverId, "there are non-matching browse path(s) in ua events");
        }

        // Union of data and event roots; the set merges entries that are equal in both.
        allMatchingRootNodes.addAll(dataResult.matchedNodes);
        allMatchingRootNodes.addAll(eventResult.matchedNodes);

        if (CollectionUtils.isEmpty(allMatchingRootNodes)) {
            return nonMatchWithReason(deviceType, serverId, "no matching node found");
        }

        // Filter if matches node ids constraint provided
        if (deviceType.hasApplyConstraints() && !CollectionUtils.isEmpty(deviceType.getApplyConstraints().getMatchesNodeIds())) {
            // Each root id is checked against the listed ids via the namespace table; for example
            // with three roots, one of them outside the list, two remain.
            allMatchingRootNodes.removeIf(matchingRootNode -> {
                boolean nonMatch = NodeMatcher.nonMatchNodeIdsConstraint(matchingRootNode.getNodeId(),
                        client.getNamespaceTable(), deviceType.getApplyConstraints().getMatchesNodeIds());
                if (nonMatch && log.isDebugEnabled()) {
                    log.debug(String.format("Does not match node ids constraint, constraints: %s, actual: %s",
                            deviceType.getApplyConstraints().getMatchesNodeIds(), matchingRootNode));
                }
                return nonMatch;
            });
        }

        // Each filter has its own emptiness check so the log names the step that removed the last
        // root.
        if (CollectionUtils.isEmpty(allMatchingRootNodes)) {
            return nonMatchWithReason(deviceType, serverId, "does not meet 'matchesNodeIds' constraints");
        }

        // Filter if match browse path regex constraint provided
        if (deviceType.hasApplyConstraints() && !StringUtils.isEmpty(deviceType.getApplyConstraints().getBrowsePathMatchesRegex())) {
            allMatchingRootNodes.removeIf(matchingRootNode -> {
                // Data map first, event map as fallback; a root missing from both is kept because
                // nonMatchBrowsePathRegex is then false.
                Node matchedRootNode = dataResult.matchedNodesMap.getOrDefault(matchingRootNode.getNodeId(), eventResult.matchedNodesMap.get(matchingRootNode.getNodeId()));
                boolean nonMatchBrowsePathRegex = Objects.nonNull(matchedRootNode) &&
                        BrowsePathsMatcher.nonMatchBrowsePathRegex(matchedRootNode, deviceType.getApplyConstraints().getBrowsePathMatchesRegex());
                if (nonMatchBrowsePathRegex && log.isDebugEnabled()) {
                    log.debug(String.format("Does not match browse path regex constraint, constraints: %s, actual: %s",
                            deviceType.getApplyConstraints().getBrowsePathMatchesRegex(), matchedRootNode.getAbsolutePaths()));
                }
                return nonMatchBrowsePathRegex;
            });
        }

        if (CollectionUtils.isEmpty(allMatchingRootNodes)) {
            return nonMatchWithReason(deviceType, serverId, "does not meet 'browsePathMatchesRegex' constraints");
        }

        return allMatchingRootNodes;
    }

    private Collection<DeviceTypeMappedNode> nonMatchWithReason(DeviceType deviceType, String serverId, String reason) {
        log.info("Device type: {} does not match any node in server: {}, reason: {}",
                deviceType.getId(),
                serverId,
                reason);
        // An empty set signals no match; the returned set is immutable, and matches adds only
        // non-empty results.
        return Collections.emptySet();
    }
}
