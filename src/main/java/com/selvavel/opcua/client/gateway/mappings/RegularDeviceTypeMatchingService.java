/*
 * Finds nodes in a connected OPC UA server's address space that fit device type definitions,
 * either as a bulk search over all device types or as a diagnosed test of one device type against
 * one chosen root node. Both paths fetch the address space through the client. They then build a
 * map from each node's absolute browse path, rewritten into namespace-URI form, to that node's id,
 * and the browse-path matcher resolves mapping paths against this map. A node is reported only
 * when no constraint rejects it, every regular and UA event mapping resolves, and, for cyclic-read
 * types, every regular mapping target supports the Value attribute.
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
import com.selvavel.opcua.common.model.mapping.ApplyConstraints;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The connection manager, address space retrieval and server-specific constraint helpers come from
 * the base class, so this class holds only the node-by-node matching.
 */
@Service
public class RegularDeviceTypeMatchingService extends BaseDeviceTypeMatchingService implements DeviceTypeMatchingService {

    private static final Logger log = LoggerFactory.getLogger(RegularDeviceTypeMatchingService.class);
    /**
     * getClient is not guarded here, so its ServerNotConnectedException reaches the caller, unlike
     * in testMatching.
     */
    @Override
    public Collection<DeviceTypeMappedNode> matches(String serverId, List<DeviceType> deviceTypes,  boolean includeInactiveDeviceProtocols) throws ServerNotConnectedException, OpcuaClientException {
        log.info("Finding matching nodes in server: " + serverId);
        OpcuaClient client = connectionManager.getClient(serverId);

        List<DeviceType> workingDeviceTypes = applyServerSpecificConstraints(serverId, deviceTypes, includeInactiveDeviceProtocols, client);

        // Returning before retrieveAddressSpace means the address space is never loaded when
        // server-specific constraints leave no device type to try.
        if(CollectionUtils.isEmpty(workingDeviceTypes)) return Collections.emptySet();

        return findMatchingNodesForServer(serverId, workingDeviceTypes, client);
    }

    /**
     * Reports the first failing reason as a diagnostic instead of throwing, and a disconnected
     * server also becomes a non-match. Checks run in order: server-specific constraints, presence
     * of the root node, node id constraints, regular mappings, UA event mappings, then Value
     * attribute support.
     */
    @Override
    public DeviceTypeMatchingDiagnostic testMatching(String serverId, DeviceType deviceType, String rootNodeId) throws OpcuaClientException, ServerNotConnectedException {

        OpcuaClient client;
        try {
            client = connectionManager.getClient(serverId);
        } catch (ServerNotConnectedException e) {
            return DeviceTypeMatchingDiagnostic.nonMatch("Server not connected");
        }

        DeviceTypeMatchingDiagnostic diagnostic = diagnoseServerSpecificConstraints(serverId, deviceType, client);
        // A null diagnostic counts as passing; only an explicit non-match stops here.
        if (Objects.nonNull(diagnostic) && !diagnostic.isMatches()) return diagnostic;

        List<Node> addressSpace = retrieveAddressSpace(serverId, client);


        // The path map builder fills this holder as a side effect when it meets the node whose id
        // equals rootNodeId, so a holder that is still empty means the id is absent from the
        // address space.
        AtomicReference<Node> rootNodeRef = new AtomicReference<>();
        Map<List<String>, String> allPossibleBrowsePaths = addressSpaceToAbsolutePathMap(client.getNamespaceTable(), addressSpace, rootNodeId, rootNodeRef);
        if (Objects.isNull(rootNodeRef.get())) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Node %s is not found in address space", rootNodeId));
        }

        Node rootNode = rootNodeRef.get();

        NamespaceTable namespaceTable = client.getNamespaceTable();

        diagnostic = diagnoseMatchesNodeIdsConstraints(deviceType, rootNodeId, rootNode, namespaceTable);

        if (Objects.nonNull(diagnostic) && !diagnostic.isMatches()) return diagnostic;



        Collection<MappedTargetNode> targetNodes = new ArrayList<>();

        //match the rootNode (probable matching node) with mappings
        BrowsePathsMatcher.BrowsePathMatchingResult browsePathMatchingResult = BrowsePathsMatcher.matchBrowsePaths(deviceType.getMappings(), rootNode, allPossibleBrowsePaths, client.getNamespaceTable(), false);
        // This call passes false as the last flag where the bulk search passes true; any
        // unresolved browse path fails the test and the failing paths are listed in the message.
        if (browsePathMatchingResult.hasNonMatch())
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Browse paths do not match: %s", browsePathMatchingResult.nonMatchBrowsePaths));

        // Holds only the regular mapping targets, copied before event targets are added, because
        // only these are checked for the Value attribute below. It stays null when no mapping
        // target matched, which skips that check.
        Collection<MappedTargetNode> mappedTargetNodes = null;
        if (browsePathMatchingResult.hasMatchedTargetNodes()) {
            targetNodes.addAll(browsePathMatchingResult.matchedTargetNodes);
            mappedTargetNodes = new ArrayList<>(targetNodes);
        }

        //match the rootNode (probable matching node) with ua events mappings
        browsePathMatchingResult = BrowsePathsMatcher.matchBrowsePaths(deviceType.getUaEventMappings(), rootNode, allPossibleBrowsePaths, client.getNamespaceTable(), false);
        if (browsePathMatchingResult.hasNonMatch())
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Browse paths of ua event mappings do not match: %s", browsePathMatchingResult.nonMatchBrowsePaths));

        if (browsePathMatchingResult.hasMatchedTargetNodes()) {
            targetNodes.addAll(browsePathMatchingResult.matchedTargetNodes);
        }



        //validate supports value attribute if cyclic read is true
        if (hasCyclicRead(deviceType) && !CollectionUtils.isEmpty(mappedTargetNodes)) {

            // For example, if a cyclic-read type maps two targets and only the second lacks the
            // Value attribute, the returned diagnostic names that second target id.
            for(MappedTargetNode targetNode: mappedTargetNodes){
                if (NodeMatcher.nonSupportsValueAttribute(client, targetNode.getTargetNodeId())) {
                    return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Target node: %s does not support Value attribute", targetNode.getTargetNodeId()));
                }
            }
        }

        //at this point, everything matches
        return new DeviceTypeMatchingDiagnostic(true);

    }

    private Collection<DeviceTypeMappedNode> findMatchingNodesForServer(String serverId, List<DeviceType> deviceTypes, OpcuaClient client) throws OpcuaClientException {

        List<Node> addressSpace = retrieveAddressSpace(serverId, client);

        return findMatchingNodesInAddressSpace(addressSpace, deviceTypes, client);

    }

    /**
     * Tries every device type on every node, so the work grows with nodes times device types. The
     * path map is built once before the loops and shared by every check.
     */
    private Collection<DeviceTypeMappedNode> findMatchingNodesInAddressSpace(List<Node> addressSpace, List<DeviceType> deviceTypes, OpcuaClient client) {
        long start = System.currentTimeMillis();

        Collection<DeviceTypeMappedNode> result = new HashSet<>();

        log.info("Creating paths set, address space size: {}", addressSpace.size());
        // With a null id no root node is sought, so the null holder is never touched.
        Map<List<String>, String> browsePaths = addressSpaceToAbsolutePathMap(client.getNamespaceTable(), addressSpace, null, null);

        log.info("Testing nodes one by one... ");
        for (Node node : addressSpace) {
            for (DeviceType deviceType : deviceTypes) {
                Collection<MappedTargetNode> targetNodes = findMatchingTargetNodes(client, deviceType, node, browsePaths);

                // An empty set means either a failed check or a type whose mappings produced no
                // target nodes; in both cases the node is not reported for that type.
                if (!CollectionUtils.isEmpty(targetNodes)) {
                    addResult(deviceType, node, targetNodes, result);
                }
            }
        }

        long end = System.currentTimeMillis();

        log.info("findMatchingAddressSpace - Done, found {} matching node(s), took {} milliseconds", result.size(), end - start);

        return result;
    }

    /**
     * Builds a lookup from each absolute browse path to the id of the node it ends at. When
     * knownNodeId is non-empty, it also stores in nodeReference the node that NodeIds.nodeIdEquals
     * finds equal to it, so nodeReference must then be non-null; if several nodes are equal, the
     * last one in the list is kept.
     */
    private Map<List<String>, String> addressSpaceToAbsolutePathMap(NamespaceTable namespaceTable, List<Node> addressSpace, String knownNodeId, AtomicReference<Node> nodeReference) {

        Map<List<String>, String> result = new HashMap<>();

        if (!StringUtils.isEmpty(knownNodeId)) {

            for (Node node : addressSpace) {
                if (NodeIds.nodeIdEquals(namespaceTable, knownNodeId, node.getNodeId())) {
                    nodeReference.set(node);
                }

                addAbsolutePaths(namespaceTable, result, node);
            }
        } else {

            for (Node node : addressSpace) {
                addAbsolutePaths(namespaceTable, result, node);
            }
        }

        return result;
    }

    private void addAbsolutePaths(NamespaceTable namespaceTable, Map<List<String>, String> result, Node node) {


        // Rewrites the node's own paths in place into namespace-URI form before indexing, so the
        // node and the map keys hold the same form. Collecting into a set drops paths that become
        // identical after rewriting.
        node.setAbsolutePaths(node.getAbsolutePaths().stream().map(absPath -> NodeIds.toBrowsePathWithNsUri(namespaceTable, absPath)).collect(Collectors.toSet()));

        for (List<String> absPath : node.getAbsolutePaths()) {
            // put overwrites, so a path reached by several nodes maps to the last of them in the
            // address space list.
            result.put(absPath, node.getNodeId());
        }

    }

    private void addResult(DeviceType deviceType, Node node, Collection<MappedTargetNode> mappedTargetNodes, Collection<DeviceTypeMappedNode> result) {
        DeviceTypeMappedNode mappedNode = new DeviceTypeMappedNode(node.getNodeId(), deviceType.getId(), mappedTargetNodes);
        result.add(mappedNode);

    }


    /**
     * Returns the target nodes of one device type on one candidate node, or an empty set when the
     * node does not fit. It is not private, so other classes in the package can call it.
     */
    Collection<MappedTargetNode> findMatchingTargetNodes(OpcuaClient client, DeviceType deviceType, Node node, Map<List<String>, String> browsePathNodesMap) {

        Collection<MappedTargetNode> result = new HashSet<>();

        NamespaceTable namespaceTable = client.getNamespaceTable();

        ApplyConstraints applyConstraints = deviceType.getApplyConstraints();

        // Without apply constraints any node is a candidate and only the mappings decide.
        if (applyConstraints != null) {
            // if the constraints fail, it is not a match
            if(NodeMatcher.nonMatchNodeIdsConstraint(node.getNodeId(), namespaceTable, applyConstraints.getMatchesNodeIds())) return Collections.emptySet();

            if(BrowsePathsMatcher.nonMatchBrowsePathRegex(node, applyConstraints.getBrowsePathMatchesRegex())) return Collections.emptySet();
        }

        //check if corresponding mappings do match

        BrowsePathsMatcher.BrowsePathMatchingResult browsePathMatchingResult = BrowsePathsMatcher.matchBrowsePaths(deviceType.getMappings(), node, browsePathNodesMap, client.getNamespaceTable(), true);
        // One unresolved regular mapping rejects the whole node, even if other mappings resolved.
        if (browsePathMatchingResult.hasNonMatch()) return Collections.emptySet();

        Collection<MappedTargetNode> mappingTargetNodes = null;
        if (browsePathMatchingResult.hasMatchedTargetNodes()) {
            result.addAll(browsePathMatchingResult.matchedTargetNodes);
            // Copy taken before event targets join result, so it holds only regular mapping
            // targets; null means none matched and skips the Value attribute check.
            mappingTargetNodes = new ArrayList<>(result);
        }

        //check if corresponding ua event mappings do match
        browsePathMatchingResult = BrowsePathsMatcher.matchBrowsePaths(deviceType.getUaEventMappings(), node, browsePathNodesMap, client.getNamespaceTable(), true);
        // UA event mappings must resolve as fully as regular ones, or the node is rejected.
        if (browsePathMatchingResult.hasNonMatch()) return Collections.emptySet();

        if (browsePathMatchingResult.hasMatchedTargetNodes()) {
            result.addAll(browsePathMatchingResult.matchedTargetNodes);
        }


        //check if cyclic Read, then the target nodes of mappings must support Value attribute
        if (hasCyclicRead(deviceType) && !CollectionUtils.isEmpty(mappingTargetNodes)) {

            // anyMatch stops at the first target without a Value attribute, so later targets are
            // not checked.
            boolean nodeValueNotSupported = mappingTargetNodes.stream().anyMatch(targetNode -> NodeMatcher.nonSupportsValueAttribute(client, targetNode.getTargetNodeId()));

            if (nodeValueNotSupported) {
                log.warn("One or more mappings targeting to a node which does not support Value attribute. Target nodes: {}", mappingTargetNodes);
                return Collections.emptySet();
            }
        }

        // Logs only real matches; a type whose mappings yield no targets returns an empty set
        // without logging.
        if (!CollectionUtils.isEmpty(result)) {
            log.info("Device type: " + deviceType.getId() + " matches " + node.getNodeId());
        }

        return result;
    }
}
