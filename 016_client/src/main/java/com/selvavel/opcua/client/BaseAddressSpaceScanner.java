package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.UaException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.ConnectException;
import com.galbevo.ua.client.ServerConnectionException;
import com.galbevo.ua.client.UaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.opcfoundation.ua.common.NamespaceTable;
import org.opcfoundation.ua.core.StatusCodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

/**
 * abstract class for scanning opcua address space.
 */
abstract class BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(BaseAddressSpaceScanner.class);
    @Autowired
    OpcuaAddressSpaceReader addressSpaceReader;
    /**
     * Scan state shared by every call on this instance. The FIFO queue makes the walk
     * breadth-first, and reset() must clear all four before the instance is reused. None of these
     * collections is synchronized.
     */
    @Value("${gateway.scanAddressSpace.retries:5}")
    private int maxRetries = 5;
    Queue<ScanData> queue = new LinkedList<>();
    Map<String, Node> resolvedNodes = new HashMap<>();
    Set<String> processedNodes = new HashSet<>();
    AtomicInteger skippedNodes = new AtomicInteger(0);

    /**
     * This adds to the queue without clearing it, so call reset() first to start a new scan.
     */
    void init(ScanData firstScanData) {
        queue.add(firstScanData);
    }

    boolean hasMore() {
        return !queue.isEmpty();
    }

    void reset() {
        queue.clear();
        resolvedNodes.clear();
        processedNodes.clear();
        skippedNodes.set(0);
    }

    /**
     * run operation with retries and calculate skipped node counts
     * @param nodeId nodeId
     * @param operation operation name
     * @param skippedNodes skipped node counts
     * @param function operation to execute
     * @return T
     * @param <T> operation result type
     */
    <T> T doWithRetries(String nodeId, String operation, AtomicInteger skippedNodes, NoArgumentFunctionWrapper<T> function) {
        // With maxRetries 5 there are up to 5 attempts, with a 700 ms pause after each failed one.
        // A node that keeps failing therefore costs about 3.5 s before it is skipped. Connection
        // failures throw on the fifth attempt, after 2.8 s of pauses.
        int retries = 0;
        while (retries < maxRetries) {
            try {
                return function.apply();
            } catch (ConnectException | ServerConnectionException e) {
                if (retries >= maxRetries - 1) {
                    throw new RuntimeException(String.format("Unable to [%s] node: %s after %d retries (connection issues)", operation, nodeId, maxRetries), e);
                }
            } catch (ServiceException se) {
                // A server timeout is not retried, and the node is counted as skipped at once.
                // Other service errors fall through to the pause and are retried without logging.
                if (StatusCodes.Bad_Timeout.equals(se.getServiceResult().getValue())) {
                    log.warn("Timed out executing operation [{}] on node: {}, skipped node", operation, nodeId, se);
                    skippedNodes.incrementAndGet();
                    return null;
                }
            } catch (UaException ex) {
                // Other UA errors are retried. After the last one the loop ends and the node is
                // counted as skipped below.
                if (retries < maxRetries - 1) {
                    log.warn("Unable to [{}] node: {}, reason: {}, still {} retries", operation, nodeId, ex.getMessage(), maxRetries - retries);
                } else {
                    log.warn("Skipped [{}] node: {} after {} retries, last exception: ", operation, nodeId, maxRetries, ex);
                }
            } catch (Exception e) {
                // Any other exception, runtime ones included, ends the scan without a retry.
                throw new RuntimeException(String.format("Unable to [%s] node: %s", operation, nodeId), e);
            }
            retries++;
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                log.error("Thread interrupted", e);
                // Restoring the flag makes every later sleep throw at once, so the remaining
                // retries run without pauses.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when every attempt failed. Callers must treat null as a skipped node,
        // though the function itself may also return null.
        skippedNodes.incrementAndGet();
        return null;
    }

    /**
     * Merges the ancestry of one more parent into node, skipping lists it already has. Example:
     * parent paths [[Root, P]], parent ancestors [[R]] and node browse name C give the node the
     * path [Root, P, C] and the ancestor list [R, P]. A null parent changes nothing.
     */
    void addAncestorInfo(Node node, Node additionalParentNode) {
        if (Objects.isNull(additionalParentNode)) {
            return;
        }
        for (List<String> parentAbsPath : additionalParentNode.getAbsolutePaths()) {
            List<String> absPath = new ArrayList<>(parentAbsPath);
            absPath.add(node.getBrowseName());
            if (Objects.isNull(node.getAbsolutePaths()) || !node.getAbsolutePaths().contains(absPath)) {
                node.addAbsolutePath(absPath);
            }
        }
        // A parent with no ancestor lists is treated as a root. The node gets the single list
        // [parentId], added without a duplicate check.
        if (CollectionUtils.isEmpty(additionalParentNode.getAncestorNodeIds())) {
            List<String> ancestorNodeIds = new ArrayList<>(Collections.singleton(additionalParentNode.getNodeId()));
            node.addAncestorNodeIds(ancestorNodeIds);
        } else {
            for (List<String> ancestorNodes : additionalParentNode.getAncestorNodeIds()) {
                List<String> ancestorNodeIds = new ArrayList<>(ancestorNodes);
                ancestorNodeIds.add(additionalParentNode.getNodeId());
                if (Objects.isNull(node.getAncestorNodeIds()) || !node.getAncestorNodeIds().contains(ancestorNodeIds)) {
                    node.addAncestorNodeIds(ancestorNodeIds);
                }
            }
        }
    }

    /**
     * check if a reference node traversal should continue
     * @param parentNode node - the node that made the reference
     * @param referenceNode reference node - the node the reference points to
     * @return true if the reference node should be traversed; otherwise false
     */
    boolean shouldContinueTraversing(Node parentNode, Node referenceNode) {
        // Stop when the parent's paths are already recorded on the target, or when the parent's
        // own ancestry repeats a node id.
        return !hasPathTraversed(parentNode, referenceNode) && !isCircular(parentNode);
    }

    /**
     * check if the parent node's paths have already been traversed towards the reference node
     * @param parentNode node - the node that made the reference
     * @param referenceNode reference node - the node the reference points to
     * @return true if every ancestor path of the parent node is contained in one of the reference node's ancestor paths; otherwise false
     */
    private boolean hasPathTraversed(Node parentNode, Node referenceNode) {
        if (!CollectionUtils.isEmpty(parentNode.getAncestorNodeIds()) && !CollectionUtils.isEmpty(referenceNode.getAncestorNodeIds())) {
            // A match must start after index 0. Example: parent ancestors [A, B] inside target
            // ancestors [R, A, B] match at index 1. An empty list, as a root has, matches only at
            // 0, so a path from a root never counts as traversed.
            return parentNode.getAncestorNodeIds().stream().allMatch(parentAncestor -> referenceNode.getAncestorNodeIds().stream().anyMatch(referencedAncestors -> Collections.indexOfSubList(referencedAncestors, parentAncestor) > 0));
        }
        // If either side has no ancestor lists, the path is treated as new.
        return false;
    }

    private boolean isCircular(Node node) {
        // Circular means one ancestor list holds the same id twice, e.g. [A, B, A]. Only the
        // parent is checked, not the target.
        boolean circular = node.getAncestorNodeIds().stream().anyMatch(ancestors -> {
            Set<String> uniqueAncestors = new HashSet<>();
            return ancestors.stream().anyMatch(nodeId -> !uniqueAncestors.add(nodeId));
        });
        if (circular) {
            log.info("Detected circular references through node: {}, ancestors: {}", node.getNodeId(), node.getAncestorNodeIds());
        }
        return circular;
    }

    /**
     * scan next node, to be implemented by sub-class.
     * @param nsTable nsTable
     * @param client client
     * @param result result
     * @return true if a new node was added to the result
     * @throws AddressSpaceException AddressSpaceException
     * @throws ServiceException ServiceException
     */
    abstract boolean scanNext(NamespaceTable nsTable, UaClient client, List<Node> result) throws AddressSpaceException, ServiceException;
}
