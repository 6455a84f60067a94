/*
 * Finds, for one device type, which nodes of an OPC UA address space can act as root nodes for its
 * browse path mappings. Each mapping's path is compiled once into a regex that matches the tail of
 * a node's absolute path. Each node is tested against every mapping, and the hits are kept per
 * mapping as target nodes. If any mapping has no hit, the result lists those paths. Otherwise each
 * target is traced back through its ancestors to candidate roots. A root is kept only when targets
 * under it cover every mapping path, and a node matched by two mappings voids the whole device
 * type.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.Node;
import c8y.ua.data.BrowsePathProperty;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.MappedTargetNode;

import com.selvavel.opcua.client.NodeIds;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.springframework.util.CollectionUtils.isEmpty;

class RegexBrowsePathMatcher {
    private final static Logger log = LoggerFactory.getLogger(RegexBrowsePathMatcher.class);

    /**
     * Returns either non-matching browse paths or matched root nodes. An empty or null mappings
     * collection gives an empty result. An empty address space leaves every mapping unmatched.
     */
    static BrowsePathMatchingResult matchRegexBrowsePaths(NamespaceTable namespaceTable, List<Node> addressSpace, String deviceTypeId, Collection<? extends BrowsePathProperty> mappings) {
        if (isEmpty(mappings))
            return BrowsePathMatchingResult.empty();

        // Indexes nodes by id while scanning, so root ids found later through ancestors can be
        // resolved back to Node objects.
        Map<String, Node> addressSpaceNodeMap = new HashMap<>(addressSpace.size());
        Map<BrowsePathProperty, Pattern> compiledBrowsePathPatterns = new HashMap<>();
        Map<BrowsePathProperty, Set<TargetNode>> matchingTargetNodes = new HashMap<>();
        Set<BrowsePathProperty> matchingEntries = new HashSet<>();
        for (Node node : addressSpace) {
            addressSpaceNodeMap.put(node.getNodeId(), node);
            for (BrowsePathProperty entry : mappings) {
                Optional<Pattern> pathPatternMaybe = getBrowsePathPattern(compiledBrowsePathPatterns, namespaceTable, entry, deviceTypeId);
                if (!pathPatternMaybe.isPresent()) {
                    // A mapping whose regex does not compile stops the scan at once, and only that
                    // path is reported as non-matching.
                    return new BrowsePathMatchingResult(Collections.singletonList(entry.getBrowsePath()), Collections.emptyList(), Collections.emptyMap());
                }

                // the first matching absolute path of the node is taken
                for (List<String> nodeAbsPath : node.getAbsolutePaths()) {
                    final String nodeAbsPathStr = String.join("/", nodeAbsPath);
                    final Matcher matcher = pathPatternMaybe.get().matcher(nodeAbsPathStr);
                    if (matcher.matches()) {
                        // Keeps the last N segments, where N is the mapping path length. For
                        // example, abs path [Root, Dev, A, B] with mapping [A, B] gives subList(2,
                        // 4) = [A, B].
                        final List<String> relativePath = nodeAbsPath.subList(nodeAbsPath.size() - entry.getBrowsePath().size(), nodeAbsPath.size());
                        addToMatchingEntries(matchingTargetNodes, matchingEntries, node, relativePath, entry);
                        break;
                    }
                }
            }
        }
        // The no-arg result leaves matchedNodes and matchedNodesMap null, so callers must test
        // hasNonMatch before reading them.
        if (!matchingEntries.containsAll(mappings)) {
            //some browse path mapping doesn't match any node
            BrowsePathMatchingResult result = new BrowsePathMatchingResult();
            for (BrowsePathProperty mapping : mappings) {
                if (!matchingEntries.contains(mapping)) {
                    result.addNonMatchBrowsePath(mapping.getBrowsePath());
                }
            }
            if (result.hasNonMatch()) {
                return result;
            }
        }

        log.info("Found {} matching target nodes, searching for matching root nodes...", matchingTargetNodes.values().stream().mapToInt(Set::size).sum());

        //Convert to matched nodes
        return findMatchingRootNodes(deviceTypeId, mappings, matchingTargetNodes, addressSpaceNodeMap);
    }

    /**
     * For a regex segment, returns the text between the first '(' and the last character, dropping
     * both. Plain segments are returned unchanged.
     */
    private static String extractRegex(String browsePath) {
        if (NodeIds.isRegexUsed(browsePath)) {
            return browsePath.substring(browsePath.indexOf("(") + 1, browsePath.length() - 1);
        }
        return browsePath;
    }

    /**
     * Patterns are cached per mapping entry. Only successful compilations are stored, so a failing
     * entry yields empty and is not cached.
     */
    private static Optional<Pattern> getBrowsePathPattern(Map<BrowsePathProperty, Pattern> compiledBrowsePathPatterns, NamespaceTable namespaceTable, BrowsePathProperty entry, String deviceTypeId) {
        Pattern pathPattern = compiledBrowsePathPatterns.get(entry);
        if (Objects.isNull(pathPattern)) {
            Optional<Pattern> pathPatternMaybe = compileBrowsePathPattern(namespaceTable, entry, deviceTypeId);
            if (pathPatternMaybe.isPresent()) {
                compiledBrowsePathPatterns.put(entry, pathPatternMaybe.get());
                return pathPatternMaybe;
            }
        }
        return Optional.ofNullable(pathPattern);
    }

    private static Optional<Pattern> compileBrowsePathPattern(NamespaceTable namespaceTable, BrowsePathProperty entry, String deviceTypeId) {
        final List<String> browsePath = entry.getBrowsePath();
        final List<String> browsePathPattern = new ArrayList<>(browsePath.size());
        for (String singlePath : browsePath) {
            if (NodeIds.isRegexUsed(singlePath)) {
                browsePathPattern.add(NodeIds.toBrowsePathWithNsUri(namespaceTable, extractRegex(singlePath), true));
            } else {
                // Literal segments are quoted so that characters such as '.' or '*' match only
                // themselves; regex segments keep their meaning.
                browsePathPattern.add(Pattern.quote(NodeIds.toBrowsePathWithNsUri(namespaceTable, singlePath, false)));
            }
        }
        final String fullPath = String.join("/", browsePathPattern);
        try {
            // Requires the whole joined absolute path to end with "/" plus the mapping path. For
            // example, "Root/Dev/A/B" matches "(.*)/(A/B)", assuming the converted segments equal
            // the node's path strings, but "A/B" alone does not, since a '/' must come before.
            return Optional.of(Pattern.compile(String.format("(.*)/(%s)", fullPath)));
        } catch (PatternSyntaxException exception) {
            log.warn("There are invalid regex in your browse path mappings: {}, the device type: {} is considered invalid", fullPath, deviceTypeId);
            return Optional.empty();
        }
    }


    private static void addToMatchingEntries(Map<BrowsePathProperty, Set<TargetNode>> matchingTargetNodes, Set<BrowsePathProperty> matchingEntries, Node node, List<String> relativePath, BrowsePathProperty entry) {
        TargetNode targetNode = new TargetNode(node, relativePath);
        if (!matchingTargetNodes.containsKey(entry)) {
            matchingTargetNodes.put(entry, new HashSet<>());
        }

        matchingTargetNodes.get(entry).add(targetNode);
        matchingEntries.add(entry);
    }

    /**
     * Runs in two phases: every target node adds itself under each candidate root taken from its
     * ancestor paths, and then only roots covering all mapping paths are kept.
     */
    private static BrowsePathMatchingResult findMatchingRootNodes(String deviceTypeId, Collection<? extends BrowsePathProperty> mappings, Map<BrowsePathProperty, Set<TargetNode>> matchingTargetNodes, Map<String, Node> addressSpaceMap) {

        // a target node matched by more than one mapping browse path makes the device type invalid
        Set<Node> allMatchingTargetNodes = new HashSet<>();

        Map<String, Set<MappedTargetNode>> potentialMatchingRootNodes = new HashMap<>();

        for (BrowsePathProperty mappingEntry : mappings) {
            // Never null here, because the caller reaches this point only when every mapping
            // matched at least one node.
            Set<TargetNode> nodes = matchingTargetNodes.get(mappingEntry);
            for (TargetNode node : nodes) {
                if (!findPotentialMatchingRootNode(deviceTypeId, allMatchingTargetNodes, potentialMatchingRootNodes, mappingEntry, node)) {
                    // A single overlap discards the whole device type, giving neither matches nor
                    // non-match paths.
                    return BrowsePathMatchingResult.empty();  //overlapped will be ignored
                }
            }
        }

        Collection<DeviceTypeMappedNode> result = new HashSet<>();
        // Compared as sets of paths, so two mappings with equal browse paths count once.
        final Collection<List<String>> allMappingBrowsePaths = mappings.stream().map(BrowsePathProperty::getBrowsePath).collect(Collectors.toSet());
        Map<String, Node> matchedNodesMap = new HashMap<>();
        for (Map.Entry<String, Set<MappedTargetNode>> entry : potentialMatchingRootNodes.entrySet()) {
            final Collection<List<String>> allTargetNodeBrowsePaths = entry.getValue().stream().map(MappedTargetNode::getMappingBrowsePath).collect(Collectors.toSet());
            // For example, with mapping paths {[A, B], [C]}, a root whose targets came only from
            // [A, B] is dropped, while one with targets from both is kept.
            if (allTargetNodeBrowsePaths.containsAll(allMappingBrowsePaths)) {
                result.add(DeviceTypeMappedNode.builder()
                        .deviceTypeId(deviceTypeId)
                        .nodeId(entry.getKey())
                        .mappedTargetNodes(entry.getValue())
                        .build()
                );
                matchedNodesMap.put(entry.getKey(), addressSpaceMap.get(entry.getKey()));
            }
        }

        return new BrowsePathMatchingResult(Collections.emptyList(), result, matchedNodesMap);
    }

    /**
     * Returns false when the target was already claimed by another mapping. Each mapping adds a
     * given node at most once, because the scan stops at its first matching absolute path.
     */
    private static boolean findPotentialMatchingRootNode(String deviceTypeId, Set<Node> allMatchingTargetNodes, Map<String, Set<MappedTargetNode>> potentialMatchingRootNodes, BrowsePathProperty mappingEntry, TargetNode node) {
        if (!allMatchingTargetNodes.add(node.targetNode)) {
            log.warn("Overlapped (two different mapping browse paths match the same node in the address space), node: {}, ignored device type: {}, please review your device type", node, deviceTypeId);
            return false;
        }

        for (List<String> ancestorNodeIds : node.targetNode.getAncestorNodeIds()) {
            // skip ancestor paths shorter than the mapping browse path, and empty browse paths
            if (ancestorNodeIds.size() >= mappingEntry.getBrowsePath().size() && mappingEntry.getBrowsePath().size() > 0) {
                // Takes the id N places from the end, where N is the mapping path length. For
                // example, ancestors [n1, n2, n3, n4] with N = 2 give index 2, which is n3.
                String rootNodeId = ancestorNodeIds.get(ancestorNodeIds.size() - mappingEntry.getBrowsePath().size());
                if (!potentialMatchingRootNodes.containsKey(rootNodeId)) {
                    potentialMatchingRootNodes.put(rootNodeId, new HashSet<>());
                }
                // Groups by candidate root the target's relative path, the mapping path that
                // matched it and its node id.
                potentialMatchingRootNodes.get(rootNodeId).add(new MappedTargetNode(node.relativeBrowsePath, mappingEntry.getBrowsePath(), node.targetNode.getNodeId()));
            }
        }
        return true;
    }

    /**
     * Pairs a matched node with the trailing absolute path segments that matched its mapping. It
     * has no equals override, so sets of these compare by identity.
     */
    @ToString
    private static class TargetNode {
        private Node targetNode;
        private List<String> relativeBrowsePath;

        public TargetNode(Node targetNode, List<String> relativeBrowsePath) {
            this.targetNode = targetNode;
            this.relativeBrowsePath = relativeBrowsePath;
        }
    }

    /**
     * Fields stay null after the no-arg constructor, and hasNonMatch and hasMatchedNodes treat
     * null as empty. addNonMatchBrowsePath must not be used on results from empty(), whose lists
     * are immutable.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    static class BrowsePathMatchingResult {
        List<List<String>> nonMatchBrowsePaths;
        Collection<DeviceTypeMappedNode> matchedNodes;
        Map<String, Node> matchedNodesMap;

        static BrowsePathMatchingResult empty() {
            return new BrowsePathMatchingResult(Collections.emptyList(), Collections.emptySet(), Collections.emptyMap());
        }

        void addNonMatchBrowsePath(List<String> browsePath) {
            // Lazily creates the list, because the no-arg constructor leaves it null.
            if (Objects.isNull(nonMatchBrowsePaths)) {
                nonMatchBrowsePaths = new ArrayList<>();
            }
            nonMatchBrowsePaths.add(browsePath);
        }

        boolean hasNonMatch() {
            return !isEmpty(nonMatchBrowsePaths);
        }

        boolean hasMatchedNodes() {
            return !isEmpty(matchedNodes);
        }
    }
}
