package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.iterators.ReverseListIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * An address space scanner implementation for reverse full address scanning.
 * Scanning starts from the destination node and follows inverse hierarchical references
 * towards the root node.
 *
 * <p>
 * If a node without inverse references is reached before the root node, a forward full scan
 * from the root node is used to find a path to that node.
 */
@Component
@Scope(value = "prototype")
public class OpcuaAddressSpaceReverseFullScanner extends BaseAddressSpaceScanner {
  private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceReverseFullScanner.class);
  
  @Autowired
  ApplicationContext context;

  @Override
  boolean scanNext(
      NamespaceTable nsTable, UaClient client, List<Node> result) throws ServiceException {
    ScanData scanData = queue.poll();
    if (Objects.isNull(scanData)) {
      log.debug("Current scan data is null, skipping");
      return false;
    }

    logScanData(scanData);
    Node currentNode = scanData.getNode();

    if (Objects.isNull(currentNode) || Objects.isNull(currentNode.getNodeId())) {
      return false;
    }

    String nodeId = NodeIds.toNodeId(nsTable, currentNode.getNodeId());
    if (resolvedNodes.containsKey(nodeId)) {
      // When an already-resolved node is polled and the queue is empty, the scan is over, so
      // ancestor info is pushed down from the root. This needs the root to be in resolvedNodes.
      if (!hasMore()) {
        log.debug("Resolved nodes contains the nodeId: {} and have no more items, adding ancestor info starting from root node", nodeId);
        addAncestorInfoToResolvedChildren(Identifiers.RootFolder.toString());
      }
      log.debug("Resolved nodes contains the nodeId: {}, returning false", nodeId);
      return false;
    }

    BaseAddressSpaceScanner.NoArgumentFunctionWrapper<Node> getNodeFn
            = () -> addressSpaceReader.getNode(nsTable, currentNode, client, null);
    // Null means the read failed after retries. The node is then dropped without queuing its
    // parents.
    final Node node = doWithRetries(nodeId, "get", skippedNodes, getNodeFn);
    log.trace("Retrieved node from server: {}", node);

    if (Objects.isNull(node)) {
      if (!hasMore()) {
        addAncestorInfoToResolvedChildren(Identifiers.RootFolder.toString());
      }
      return false;
    }

    List<ReferenceInfo> inverseReferences = new ArrayList<>();
    for (ReferenceInfo ri : node.getReferences()) {
      // Only inverse hierarchical references with a target lead towards the root.
      if (ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId())) {
        inverseReferences.add(ri);
      }
    }

    // Since this node has no inverse references, we need to find the path from root to node
    if (inverseReferences.isEmpty() && !NodeIds.isRootFolderNodeId(nodeId)) {
      log.info("No inverse references found for nodeId: {}, finding shortest path from root to node.", nodeId);
      Node destNodeWithAncestors = findShortestPathWithForwardRefFromRootToDest(nsTable, client, node);
      result.add(destNodeWithAncestors);

      // Put ancestor nodes of destination to the result list
      Set<List<String>> destNodeAncestorNodeIds = destNodeWithAncestors.getAncestorNodeIds();
      for (List<String> destNodeAncestorNodes : destNodeAncestorNodeIds) {
        ReverseListIterator reverseAncestorNodesIterator = new ReverseListIterator(destNodeAncestorNodes);
        while (reverseAncestorNodesIterator.hasNext()) {
          // Each ancestor path is walked from its last element back, adding the already-resolved
          // ancestor nodes that are not yet in the result after the destination.
          Object ancestorNodeId = reverseAncestorNodesIterator.next();
          if (result.stream().noneMatch(n -> Objects.nonNull(n) && Objects.equals(n.getNodeId(), ancestorNodeId))) {
            result.add(resolvedNodes.get(ancestorNodeId));
          }
        }
      }

      // Add ancestor info to the resolved children of this node.
      addAncestorInfoToResolvedChildren(nodeId);
    }
    else {
      // Node has inverse references, add its parents to the queue to keep reverse scan progressing
      for (ReferenceInfo ri : inverseReferences) {
        // Parents are queued with only their id set. The full node is read from the server when it
        // is polled.
        Node parentNode = Node.builder().nodeId(ri.getTargetId()).build();
        log.debug("Adding node to the scan queue, nodeId: {}, parent node: null", ri.getTargetId());
        queue.add(new ScanData(parentNode, null));
      }

      // Add the child to the result if it has not been added from another parent before but still in queue
      if (!resolvedNodes.containsKey(nodeId)) {
        log.debug("Adding to the scan result and resolved nodes list for nodeId: {}", node.getNodeId());
        result.add(node);
        resolvedNodes.put(nodeId, node);
      }

      // If we reach to the root node and queue has no more item, return false;
      if (NodeIds.isRootFolderNodeId(nodeId) && !hasMore()) {
        addAncestorInfoToResolvedChildren(nodeId);
        log.debug("Reverse scan reached to the root node and have no more items, returning false");
        return false;
      }
    }

    // True tells the caller to keep polling.
    return true;
  }

  /**
   * Do a full scan starting from root node to find a forward reference path which leads to the destination node.
   *
   * @param nsTable nsTable
   * @param client client
   * @param destNode destinationNode
   * @return Destination node with its ancestors
   * @throws ServiceException ServiceException
   */
  private Node findShortestPathWithForwardRefFromRootToDest(NamespaceTable nsTable, UaClient client, Node destNode) throws ServiceException {
    String destNodeId = destNode.getNodeId();
    OpcuaAddressSpaceFullScanner opcuaAddressSpaceFullScanner = context.getBean(OpcuaAddressSpaceFullScanner.class);
    opcuaAddressSpaceFullScanner.reset();
    // Each lookup asks the context for a new full scanner (prototype scope), then resets it and
    // seeds it with the root folder, so no state leaks between lookups.
    opcuaAddressSpaceFullScanner.init(new ScanData(new Node().toBuilder().nodeId(Identifiers.RootFolder.toString()).build(), null));
    opcuaAddressSpaceFullScanner.setDestNode(destNode);

    List<Node> fullScannerWithDestResult = new ArrayList<>();
    // The forward scan runs until its queue is empty. Its per-step return value is ignored because
    // only the collected result matters.
    while (opcuaAddressSpaceFullScanner.hasMore()) {
      opcuaAddressSpaceFullScanner.scanNext(nsTable, client, fullScannerWithDestResult);
    }

    // Put all nodes that full scanner found. It can also find destNode,
    // its ancestors or other nodes that discovered before.
    for (Node fullScanResultNode : fullScannerWithDestResult) {
      // Every node the forward scan found goes into resolvedNodes, replacing any entry already
      // stored under the same id.
      resolvedNodes.put(fullScanResultNode.getNodeId(), fullScanResultNode);
    }

    if (resolvedNodes.containsKey(destNode.getNodeId())) {
      log.info("Path resolved from root to nodeId: {} using forward references", destNodeId);
      return resolvedNodes.get(destNodeId);
    }

    String errorMessage = "Path cannot be resolved from root to nodeId: " + destNodeId;
    log.error(errorMessage);
    // An unreachable destination aborts the whole reverse scan with an unchecked exception instead
    // of returning false.
    throw new RuntimeException(errorMessage);
  }

  /**
   * Adds ancestors as parent nodes to the children of the startNode for the resolved nodes list,
   * descending only while shouldContinueTraversing allows it.
   *
   * @param startNodeId start node id
   */
  private void addAncestorInfoToResolvedChildren(String startNodeId) {
    log.debug("Adding ancestor info for the resolved children with startNode: {}", startNodeId);
    Node node = resolvedNodes.get(startNodeId);
    if (node == null) {
      return;
    }
    for (ReferenceInfo ri : node.getReferences()) {
      if (!ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId())
              && resolvedNodes.containsKey(ri.getTargetId())
              && shouldContinueTraversing(node, resolvedNodes.get(ri.getTargetId()))) {
        addAncestorInfo(resolvedNodes.get(ri.getTargetId()), node);
        addAncestorInfoToResolvedChildren(ri.getTargetId());
      }
    }
  }
}
