package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.UaException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.ConnectException;
import com.galbevo.ua.client.ServerConnectionException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.StatusCodes;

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

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

@Slf4j
abstract class BaseAddressSpaceScanner {
    @Autowired
    OpcuaAddressSpaceReader addressSpaceReader;
    /**
     * Defaults to 5 attempts per operation; with 0 or less, doWithRetries makes no call at all and
     * just counts a skip.
     */
    @Value("${gateway.scanAddressSpace.retries:5}")
    private int maxRetries = 5;

    /**
     * FIFO queue, so nodes are scanned breadth-first in the order addToScanData queued them.
     */
    Queue<ScanData> queue = new LinkedList<>();
    Map<String, Node> resolvedNodes = new HashMap<>();
    Set<String> processedNodes = new HashSet<>();
    /**
     * Holds "nodeId:X,parentNodeId:Y" keys so a node is queued once per parent but can be queued
     * again under a different parent.
     */
    Set<String> scanDataSerializedSet = new HashSet<>();
    AtomicInteger skippedNodes = new AtomicInteger(0);

    abstract boolean scanNext(NamespaceTable namespaceTable, UaClient client, List<Node> allMessages)
            throws AddressSpaceException, ServiceException;

    void init(ScanData firstScanData) {
        queue.add(firstScanData);
    }

    boolean hasMore() {
        return !queue.isEmpty();
    }

    /**
     * Clears all per-scan state, including the skip counter, so one instance can run another scan.
     */
    void reset() {
        queue.clear();
        resolvedNodes.clear();
        processedNodes.clear();
        scanDataSerializedSet.clear();
        skippedNodes.set(0);
    }

    /**
     * Generic method that does operation on Opcua server with retries
     * on failures
     * @param nodeId node id
     * @param operation some string description what this operation does
     * @param skippedNodes atomic int to count skipped nodes
     * @param function actual function to call
     * @param <T> type of the return class
     * @return some object
     */
    <T> T doWithRetries(String nodeId, String operation, AtomicInteger skippedNodes,
                               NoArgumentFunctionWrapper<T> function) {
        // Counts attempts. With maxRetries 5, a connection error is retried 4 times and thrown on
        // the 5th attempt, while other UaExceptions get 5 attempts and then a null result.
        int retries = 0;
        while (retries < maxRetries) {
            try {
                return function.apply();
            } catch (ConnectException | ServerConnectionException e) {
                // Connection failures are the only failures that end the scan with an exception
                // once attempts run out.
                if (retries < maxRetries - 1) {
                    retries++;
                } else {
                    throw new RuntimeException(
                            String.format("Unable to [%s] node: %s after %d retries (connection issues)",
                                    operation, nodeId, maxRetries), e);
                }
            } catch (ServiceException se) {
                // A server timeout skips the node at once without retrying, so a slow node costs
                // one timeout rather than maxRetries of them.
                if (Objects.nonNull(se.getServiceResult())
                        && StatusCodes.Bad_Timeout.equals(se.getServiceResult().getValue())) {
                    log.warn("Timed out executing operation [{}] on node: {}, skipped node",
                            operation, nodeId, se);
                    skippedNodes.incrementAndGet();
                    return null;
                }
                // Any other service failure is retried quietly, without a log line.
                retries++;
            } catch (UaException ex) {
                retries++;
                if (retries < maxRetries) {
                    log.warn("Unable to [{}] node: {}, reason: {}, still {} retries",
                            operation, nodeId, ex.getMessage(), maxRetries - retries + 1);
                } else {
                    log.warn("Skipped [{}] node: {} after {} retries, last exception: ",
                            operation, nodeId, maxRetries, ex);
                }
            } catch (Exception e) {
                // Anything outside the OPC UA exception types aborts the scan at once.
                throw new RuntimeException(String.format("Unable to [%s] node: %s", operation, nodeId), e);
            }
            try {
                // Also runs after the last failed attempt, so with 5 UaException failures the
                // caller waits 5 × 700 ms = 3.5 s before getting null.
                Thread.sleep(700L);
            } catch (InterruptedException e) {
                log.error("Thread interrupted", e);
                // Restores the interrupt flag, and the loop keeps going. Each later sleep then
                // throws straight away, so the remaining attempts run with no pause.
                Thread.currentThread().interrupt();
            }
        }
        // Callers must treat null as "node skipped". Timeouts and used-up retries are both counted
        // in the passed counter, not the field.
        skippedNodes.incrementAndGet();
        return null;
    }

    /**
     * Add col of absolute paths and ancestor node ids to node from parent's ones
     * @param node existing node
     * @param additionalParentNode additional parent node
     */
    void addAncestorInfo(final Node node, Node additionalParentNode) {

        try {
            if (Objects.isNull(additionalParentNode)) {
                log.debug("Additional parent node is empty. Skipping adding ancestor info for nodeId: {}",
                        node.getNodeId());
                return;
            }

            log.debug("Adding ancestor info for nodeId: {} with parent nodeId: {}",
                    node.getNodeId(), additionalParentNode.getNodeId());

            // Null absolute paths on the additional parent throw here, and the catch below logs
            // both nodes and rethrows. Example: parent path [Root, Objects] gives [Root, Objects,
            // <browseName>].
            for (List<String> parentAbsPath : additionalParentNode.getAbsolutePaths()) {
                List<String> absPath = new ArrayList<>(parentAbsPath);
                absPath.add(node.getBrowseName());

                // Skips paths the node already has, so repeated calls for the same parent add
                // nothing.
                if (Objects.isNull(node.getAbsolutePaths()) || !node.getAbsolutePaths().contains(absPath)) {
                    log.debug("Adding absolute path: {} to nodeId: {}", absPath, node.getNodeId());
                    node.addAbsolutePath(absPath);
                }
            }

            // A parent with no ancestor lists still gives the node one list holding only the
            // parent's id.
            if (CollectionUtils.isEmpty(additionalParentNode.getAncestorNodeIds())) {
                List<String> ancestorNodeIds = new ArrayList<>(Collections.singleton(additionalParentNode.getNodeId()));

                log.debug("Parent ancestors are empty. Adding ancestor nodeIds: {} for nodeId: {}",
                        ancestorNodeIds, node.getNodeId());

                node.addAncestorNodeIds(ancestorNodeIds);
            } else {
                // Each parent ancestor list gets the parent id appended. For example, [R, O] from
                // parent P becomes [R, O, P].
                for (List<String> ancestorNodes : additionalParentNode.getAncestorNodeIds()) {
                    List<String> ancestorNodeIds = new ArrayList<>(ancestorNodes);
                    ancestorNodeIds.add(additionalParentNode.getNodeId());

                    if (Objects.isNull(node.getAncestorNodeIds()) || !node.getAncestorNodeIds().contains(ancestorNodeIds)) {
                        log.debug("Adding ancestor nodeIds: {} for nodeId: {}", ancestorNodeIds, node.getNodeId());
                        node.addAncestorNodeIds(ancestorNodeIds);
                    }
                }
            }
        } catch (RuntimeException e) {
            log.error("Something went wrong during addAncestorInfo, node: {}, additional parent node: {}",
                    node, additionalParentNode);
            throw e;
        }
    }

    /**
     * Verify if the referenced node has been already traversed by comparing both the referenced node
     * and the parent node ancestor as we need to know where we are in the hierarchy
     * @param parentNode parent node
     * @param referenceNode referenced node
     */
    boolean shouldContinueTraversing(Node parentNode, Node referenceNode) {
        // Short-circuit order matters: isCircular runs only when the path is not yet traversed,
        // and it needs a non-null ancestor list on the parent.
        return !hasPathTraversed(parentNode, referenceNode) &&
                !isCircular(parentNode);
    }

    /**
     * Check if this hierarchy of ancestors has already been traversed by comparing to the parent ancestors
     * Each parent ancestor list is searched for as a sub list inside the referenced node ancestors
     * @param parentNode parent node
     * @param referenceNode referenced node
     * @return boolean, the node has been already traversed
     */
    private boolean hasPathTraversed(Node parentNode, Node referenceNode) {

        // A node with no ancestry on either side is never treated as traversed.
        if (CollectionUtils.isEmpty(parentNode.getAncestorNodeIds()) ||
                CollectionUtils.isEmpty(referenceNode.getAncestorNodeIds())) {
            return false;
        }

        // The match must start past index 0 (-1 means not found). Parent [A, B] matches reference
        // [R, A, B, C] at 1, but not [A, B, C] at 0. An empty parent list always gives 0, so it
        // never matches.
        return parentNode.getAncestorNodeIds().stream().allMatch(parentAncestor ->
                referenceNode.getAncestorNodeIds().stream().anyMatch(
                        referencedAncestors -> Collections.indexOfSubList(referencedAncestors, parentAncestor) > 0));
    }

    /**
     * Check if any ancestor list of the node contains the same node id more than once
     * @param node node to check
     * @return boolean, it's a circular reference
     */
    private boolean isCircular(Node node) {
        boolean circular = node.getAncestorNodeIds().stream().anyMatch(ancestors -> {
            Set<String> uniqueAncestors = new HashSet<>();
            // A failed add means an id occurs twice in one list. For example, [A, B, A] is
            // circular.
            return ancestors.stream().anyMatch(nodeId -> !uniqueAncestors.add(nodeId));
        });

        if (circular) {
            log.info("Detected circular references through node: {}, ancestors: {}",
                    node.getNodeId(), node.getAncestorNodeIds());
        }

        return circular;
    }

    protected void logScanData(ScanData scanData) {
        log.debug("Current scan data nodeId: {}, parent nodeId: {}",
                Objects.isNull(scanData.getNode()) ? "null" : scanData.getNode().getNodeId(),
                Objects.isNull(scanData.getParentNode()) ? "null" : scanData.getParentNode().getNodeId());
    }

    protected boolean doesExistInScanDataList(String nodeId, String parentNodeId) {

        // The key must be built exactly as in addToScanData, with a missing parent written as
        // "null", or lookups miss.
        parentNodeId = Objects.isNull(parentNodeId) ? "null" : parentNodeId;

        String nodeAndParentKey = String.format("nodeId:%s,parentNodeId:%s", nodeId, parentNodeId);

        return scanDataSerializedSet.contains(nodeAndParentKey);
    }

    protected void addToScanData(Node node, Node parentNode) {

        String parentNodeId = Objects.isNull(parentNode) ? "null" : parentNode.getNodeId();
        String nodeAndParentKey = String.format("nodeId:%s,parentNodeId:%s", node.getNodeId(), parentNodeId);
        scanDataSerializedSet.add(nodeAndParentKey);
        queue.add(new ScanData(node, parentNode));
    }
}
