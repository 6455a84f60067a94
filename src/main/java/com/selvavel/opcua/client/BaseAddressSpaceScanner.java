/*
 * Holds the shared state and helpers for a breadth-first walk of an OPC UA address space. A caller
 * seeds the FIFO queue with init, then calls a subclass's scanNext repeatedly while hasMore is
 * true. Each call takes one ScanData, reads or reuses a node, and queues its children with that
 * node as parent. resolvedNodes caches nodes by id across calls. addAncestorInfo and
 * shouldContinueTraversing use each node's ancestor id lists to merge extra parents and to stop on
 * paths already covered or on cycles. Server calls go through doWithRetries, which turns a failure
 * into a retry, a skip counted in skippedNodes, or a RuntimeException; reset clears all state for
 * another scan.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

abstract class BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(BaseAddressSpaceScanner.class);

    @Autowired
    OpcuaAddressSpaceReader addressSpaceReader;

    /**
     * Number of attempts per operation, read from gateway.scanAddressSpace.retries with 5 as the
     * fallback; at zero or below, doWithRetries makes no attempt and returns null as a skip.
     */
    @Value("${gateway.scanAddressSpace.retries:5}")
    private int maxRetries = 5;

    /**
     * FIFO order makes the scan breadth-first: children queued by one scanNext call are handled
     * after every entry queued before them.
     */
    Queue<ScanData> queue = new LinkedList<>();

    /**
     * Cache of nodes keyed by node id string; a node found here is reused rather than read again,
     * and its ancestor info grows as new parents are found.
     */
    Map<String, Node> resolvedNodes = new HashMap<>();

    /**
     * Ids already dequeued at least once; only the light scanner reads or writes it.
     */
    Set<String> processedNodes = new HashSet<>();

    /**
     * Count of nodes given up on after a timeout or after all attempts failed; reset sets it back
     * to zero.
     */
    AtomicInteger skippedNodes = new AtomicInteger(0);

    void init(ScanData firstScanData) {
        queue.add(firstScanData);
    }

    /**
     * Returns whether a new scanning cycle is required.
     */
    boolean hasMore() {
        return !queue.isEmpty();
    }

    /**
     * Without this, cached nodes and processed ids from an earlier scan would make nodes count as
     * already seen, so they would not be added to a new result.
     */
    void reset() {
        queue.clear();
        resolvedNodes.clear();
        processedNodes.clear();
        skippedNodes.set(0);
    }

    <T> T doWithRetries(String nodeId, String operation, AtomicInteger skippedNodes, NoArgumentFunctionWrapper<T> function)
    {
        int retries = 0;
        while (retries < maxRetries)
        {
            try
            {
                return function.apply();
            } catch (ConnectException | ServerConnectionException e)
            {
                // Only the final attempt rethrows; earlier ones fall through to the pause and
                // another try.
                if (retries >= maxRetries - 1)
                {
                    throw new RuntimeException(String.format("Unable to [%s] node: %s after %d retries (connection issues)",
                            operation, nodeId, maxRetries), e); // allow to catch those
                }
            } catch (ServiceException se)
            {// on timeout the node is skipped without further retries
                // A timeout ends the loop without further attempts; a ServiceException with any
                // other status, or with no service result, falls through to the retry pause.
                if (Objects.nonNull(se.getServiceResult()) && StatusCodes.Bad_Timeout.equals(se.getServiceResult().getValue()))
                {
                    log.warn("Timed out executing operation [{}] on node: {}, skipped node", operation, nodeId, se);
                    skippedNodes.incrementAndGet();
                    return null;
                }
                // else proceed with retries
            } catch (UaException ex)
            {
                // The count logged is maxRetries - retries, so with 5 attempts the first failure
                // reports 5.
                if (retries < maxRetries - 1)
                {
                    log.warn("Unable to [{}] node: {}, reason: {}, still {} retries", operation, nodeId, ex.getMessage(), maxRetries - retries);
                } else
                {
                    log.warn("Skipped [{}] node: {} after {} retries, last exception: ", operation, nodeId, maxRetries, ex);
                }
            } catch (Exception e)
            {
                throw new RuntimeException(String.format("Unable to [%s] node: %s", operation, nodeId), e); // allow to catch those
            }
            retries++;
            try
            {
                Thread.sleep(700);
            } catch (InterruptedException e)
            {
                log.error("Thread interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when every attempt failed without throwing or timing out, or when
        // maxRetries is zero or less.
        skippedNodes.incrementAndGet();
        return null;
    }

    /**
     * Maps the additional parent's absolute paths and ancestor nodeIds to the
     * specified node's absolute paths and ancestor nodeIds.
     *
     * @param node             - the node absolute path and ancestors to map to
     * @param additionalParentNode - the node, from which the absolute path and ancestor nodeIds will be mapped
     */
    void addAncestorInfo(Node node, Node additionalParentNode) {
        try {
            if (Objects.isNull(additionalParentNode)) {
                log.debug("Additional parent node is empty. Skipping adding ancestor info for nodeId: {}", node.getNodeId());
                return;
            }

            log.debug("Adding ancestor info for nodeId: {} with parent nodeId: {}", node.getNodeId(), additionalParentNode.getNodeId());

            // Each parent path extended by this node's browse name becomes a path of the node; for
            // example, parent path [Objects, Plant] with browse name Pump gives [Objects, Plant,
            // Pump], added only if the node lacks it.
            for (List<String> parentAbsPath : additionalParentNode.getAbsolutePaths()) {
                List<String> absPath = new ArrayList<>(parentAbsPath);
                absPath.add(node.getBrowseName());

                if (Objects.isNull(node.getAbsolutePaths()) || !node.getAbsolutePaths().contains(absPath)) {
                    log.debug("Adding absolute path: {} to nodeId: {}", absPath, node.getNodeId());
                    node.addAbsolutePath(absPath);
                }
            }

            // A parent with no ancestor lists is treated as a root, so the node gets the single
            // list [parentId]; otherwise each parent list with the parent id appended is added, so
            // parent P with [[R]] gives [R, P].
            if (CollectionUtils.isEmpty(additionalParentNode.getAncestorNodeIds())) {
                List<String> ancestorNodeIds = new ArrayList<>(Collections.singleton(additionalParentNode.getNodeId()));
                log.debug("Parent ancestors are empty. Adding ancestor nodeIds: {} for nodeId: {}", ancestorNodeIds, node.getNodeId());
                node.addAncestorNodeIds(ancestorNodeIds);
            } else {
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
            // Logs both nodes for context and rethrows, so the caller still sees the failure.
            log.error("Something went wrong during addAncestorInfo, node: {}, additional parent node: {}",
                    node, additionalParentNode);
            throw e;
        }
    }

    boolean shouldContinueTraversing(Node parentNode, Node referenceNode)
    {
        // A target that was already resolved is followed again only if the new path is not already
        // covered and the parent's own ancestry has no cycle.
        return !hasPathTraversed(parentNode, referenceNode) && !isCircular(parentNode);
    }

    private boolean hasPathTraversed(Node parentNode, Node referenceNode)
    {
        // True only when both nodes have ancestor lists and every list of the parent appears as a
        // contiguous run starting after index 0 in some list of the reference node. For example,
        // parent [[R, A]] against [[X, R, A, P]] matches at index 1, but against [[R, A, P]] the
        // match is at 0 and does not count.
        if (!CollectionUtils.isEmpty(parentNode.getAncestorNodeIds()) && !CollectionUtils.isEmpty(referenceNode.getAncestorNodeIds()))
        {
            return parentNode.getAncestorNodeIds().stream()
                    .allMatch(parentAncestor -> referenceNode.getAncestorNodeIds().stream().anyMatch(
                            referencedAncestors -> Collections.indexOfSubList(referencedAncestors, parentAncestor) > 0));
        } else
        {
            return false;
        }
    }

    private boolean isCircular(Node node)
    {
        // A node is circular if any one ancestor list holds the same id twice, such as [R, A, B,
        // A]; the set's add returns false on the repeat.
        boolean circular = node.getAncestorNodeIds().stream().anyMatch(ancestors -> {
            Set<String> uniqueAncestors = new HashSet<>();
            return ancestors.stream().anyMatch(nodeId -> !uniqueAncestors.add(nodeId));
        });
        if (circular)
	    {
            log.info("Detected circular references through node: {}, ancestors: {}", node.getNodeId(), node.getAncestorNodeIds());
	    }
        return circular;
    }

    /**
     * Implementations take one queue entry, add the scanned node to result when it is new, and
     * return true when this call added a node.
     */
    abstract boolean scanNext(NamespaceTable namespaceTable, UaClient client, List<Node> result) throws AddressSpaceException, ServiceException;

    protected void logScanData(ScanData scanData) {
        // A null node or parent is logged as the text "null", so logging cannot fail on an
        // incomplete entry.
        log.debug("Current scan data nodeId: {}, parent nodeId: {}",
                Objects.isNull(scanData.getNode()) ? "null" : scanData.getNode().getNodeId(),
                Objects.isNull(scanData.getParentNode()) ? "null" : scanData.getParentNode().getNodeId());
    }

    /**
     * A step of a scan that may fail with any exception; doWithRetries decides what a failure
     * means.
     */
    @FunctionalInterface
    interface NoArgumentFunctionWrapper<T> {
        T apply() throws Exception;
    }
}
