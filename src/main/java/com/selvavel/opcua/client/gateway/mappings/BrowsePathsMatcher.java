/*
 * Resolves relative browse paths from mapping entries against a node's absolute paths, and checks
 * those paths against a regex. matchBrowsePaths joins each absolute path of the node with each
 * entry's browse path, both converted to namespace-URI form. It looks the combined path up in a
 * caller-supplied map of known paths to node ids and records hits and misses in a
 * BrowsePathMatchingResult. The two other helpers are independent predicates.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.Node;
import c8y.ua.data.BrowsePathProperty;
import c8y.ua.data.MappedTargetNode;

import com.selvavel.opcua.client.NodeIds;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

class BrowsePathsMatcher {

    /**
     * Matches browse paths to nodes (for each browse path entry, if match, produce mapped target node list)
     * Behaviour of browse paths matching is to match all browse paths and accumulate
     * result (BrowsePathMatchingResult.matchedTargetNodes).
     * If parameter stopOnFirstNonMatchBrowsePath is set to true, the matching will stop when any browse path fails to match
     * and BrowsePathMatchingResult.nonMatchBrowsePaths will not be empty. If parameter is set to false, matching will
     * continue till all browse paths are checked and nonMatchBrowsePaths will accumulate positions.
     */
    static BrowsePathMatchingResult matchBrowsePaths(final Collection<? extends BrowsePathProperty> mappings,
                                                            final Node node,
                                                            final Map<List<String>, String> allPossibleBrowsePaths,
                                                            final NamespaceTable namespaceTable,
                                                            final boolean stopOnFirstNonMatchBrowsePath) {
        // A null or empty mapping collection yields the empty result, whose two collections are
        // non-null; a freshly built result starts with both fields null until something is added.
        if (CollectionUtils.isEmpty(mappings)) {
            return BrowsePathMatchingResult.empty();
        }

        BrowsePathMatchingResult result = new BrowsePathMatchingResult();

        for (BrowsePathProperty entry : mappings) {
            // A node with several parents has several absolute paths and each one is tried;
            // collecting into a set folds identical combined paths into a single lookup.
            Set<List<String>> fullPath = new HashSet<>(node.getAbsolutePaths());
            //append every absolute path from multiple parents
            fullPath = fullPath.stream()
                    .map(nodeAbsPath -> {
                            // Example: node path Objects/Plant with entry path Temp gives the URI
                            // forms of Objects, Plant and Temp, in that order, as the lookup key.
                            List<String> absolutePath = NodeIds.toBrowsePathWithNsUri(namespaceTable, nodeAbsPath);
                            absolutePath.addAll(NodeIds.toBrowsePathWithNsUri(namespaceTable, entry.getBrowsePath()));
                            return absolutePath;
                    })
                    .collect(Collectors.toSet());

            for (List<String> absPath : fullPath) {
                // The key must equal a whole list in allPossibleBrowsePaths, element by element. A
                // miss is recorded once per unmatched parent path, so one entry can appear several
                // times in nonMatchBrowsePaths.
                final String nodeIdMaybe = allPossibleBrowsePaths.get(absPath);
                if (Objects.isNull(nodeIdMaybe)) {
                    result.addNonMatchBrowsePath(entry.getBrowsePath());
                    // With early stop, matches already gathered from earlier entries and paths
                    // stay in the returned result.
                    if (stopOnFirstNonMatchBrowsePath) {
                        return result;
                    }
                } else {
                    // The stored id is the looked-up value in namespace-URI form, paired with the
                    // entry's relative path rather than the combined absolute one.
                    result.addMatchedTargetNode(new MappedTargetNode(entry.getBrowsePath(),
                            NodeIds.toNodeIdWithNsUri(namespaceTable, nodeIdMaybe)));
                }
            }
        }
        return result;
    }

    static boolean nonMatchBrowsePathRegex(Node node, String browsePathRegex) {
        // With no regex set this returns false, so a missing pattern never excludes a node.
        if (StringUtils.isEmpty(browsePathRegex)) {
            return false;
        }
        // Each path becomes slash-joined segments, and the paths are joined with semicolons in set
        // order. For example, A/B and C give A/B;C or C;A/B. String.matches needs the whole joined
        // string to match, not a substring.
        String absolutePathsJoined = String.join(";", node.getAbsolutePaths().stream()
                .map(absPath -> String.join("/", absPath))
                .collect(Collectors.toSet()));
        return !absolutePathsJoined.matches(browsePathRegex);
    }

    static boolean emptyBrowsePath(@NonNull Collection<? extends BrowsePathProperty> mappings) {
        // True when any mapping has a null or empty browse path; a null collection is rejected by
        // the NonNull check.
        return mappings.stream().anyMatch(mapping -> CollectionUtils.isEmpty(mapping.getBrowsePath()));
    }

    static class BrowsePathMatchingResult {
        List<List<String>> nonMatchBrowsePaths;
        Collection<MappedTargetNode> matchedTargetNodes;

        static BrowsePathMatchingResult empty() {
            return new BrowsePathMatchingResult(Collections.emptyList(), Collections.emptySet());
        }

        void addMatchedTargetNode(MappedTargetNode targetNode) {
            if (Objects.isNull(matchedTargetNodes)) {
                matchedTargetNodes = new HashSet<>();
            }
            matchedTargetNodes.add(targetNode);
        }

        void addNonMatchBrowsePath(List<String> browsePath) {
            if (Objects.isNull(nonMatchBrowsePaths)) {
                nonMatchBrowsePaths = new ArrayList<>();
            }
            nonMatchBrowsePaths.add(browsePath);
        }

        boolean hasNonMatch() {
            return !CollectionUtils.isEmpty(nonMatchBrowsePaths);
        }

        boolean hasMatchedTargetNodes() {
            return !CollectionUtils.isEmpty(matchedTargetNodes);
        }

        public BrowsePathMatchingResult(List<List<String>> nonMatchBrowsePaths, Collection<MappedTargetNode> matchedTargetNodes) {
            this.nonMatchBrowsePaths = nonMatchBrowsePaths;
            this.matchedTargetNodes = matchedTargetNodes;
        }

        public BrowsePathMatchingResult() {
        }
    }

}
