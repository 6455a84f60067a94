/*
 * Reads one node from an OPC UA server through the client's address space and turns it into a Node
 * model with its basic attributes, references, class-specific attributes and ancestor paths. The
 * package-level getNode converts the reference node's string id, and the private overload then
 * fetches the UaNode and fills the model in a fixed order. Ancestry is set last and comes from the
 * parent node when one is given, otherwise from the reference node. The browse helpers and
 * doesNodeExist are thin wrappers over the address space's browse calls.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.SerializableNodeId;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.nodes.UaNode;
import com.galbevo.ua.nodes.UaReference;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.BrowseDirection;
import com.galbevo.ua.stack.core.DataTypeAttributes;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.MethodAttributes;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.ObjectAttributes;
import com.galbevo.ua.stack.core.ObjectTypeAttributes;
import com.galbevo.ua.stack.core.ReferenceDescription;
import com.galbevo.ua.stack.core.ReferenceTypeAttributes;
import com.galbevo.ua.stack.core.VariableAttributes;
import com.galbevo.ua.stack.core.VariableTypeAttributes;
import com.galbevo.ua.stack.core.ViewAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Abstraction to the actual Opcua server calls
 */
@Component
@Slf4j
class OpcuaAddressSpaceReader extends NodeIdConvertible {

    Node getNode(final NamespaceTable nsTable, Node referenceNode, UaClient client, Node parentNode)
            throws AddressSpaceException, ServiceException {
        // toNodeId is inherited from NodeIdConvertible. If the result is null or the null node id,
        // there is nothing to fetch, so the caller gets null rather than an exception.
        final NodeId actualNodeId = toNodeId(nsTable, referenceNode.getNodeId());

        if (Objects.isNull(actualNodeId) || actualNodeId.isNullNodeId()) {
            return null;
        }

        return getNode(nsTable, actualNodeId, referenceNode, client, parentNode);
    }

    private Node getNode(final NamespaceTable nsTable, NodeId nodeId, Node referenceNode,
                         UaClient client, Node parentNode) throws AddressSpaceException, ServiceException {
        try {
            // The fetched UaNode is the single source for every setter below, so each model is
            // built from one server lookup, plus a data type lookup for variables.
            UaNode uaNode = client.getAddressSpace().getNode(nodeId);
            Node node = new Node();

            // The order matters: setAncestorsInfo reads the node id and browse name that
            // setBasicAttributes fills in. Run earlier, it would append null browse names to the
            // paths and check a null id against the root folder.
            setBasicAttributes(node, uaNode);
            setReferences(nsTable, node, uaNode);
            setAttributes(node, uaNode, client);
            setAncestorsInfo(node, referenceNode, parentNode);

            return node;
        } catch (NullPointerException ex) {
            log.error("Failed to get NodeId: {}, node is skipped", nodeId, ex);
            return null;
        }
    }

    /**
     * Does the same lookup as getNode but returns the raw UaNode without building a model. It also
     * returns null on a NullPointerException.
     */
    UaNode getAddressSpaceNode(NodeId nodeId, UaClient client) throws AddressSpaceException, ServiceException {
        try {
            return client.getAddressSpace().getNode(nodeId);
        } catch (NullPointerException ex) {
            log.error("Failed to get NodeId: {}, node is skipped", nodeId, ex);
            return null;
        }
    }

    /**
     * Browses every reference of the node using the library's default direction and reference
     * type.
     */
    List<ReferenceDescription> browseAddressSpace(NodeId nodeId, UaClient client)
            throws ServiceException, StatusException {
        return client.getAddressSpace().browse(nodeId);
    }

    /**
     * Limits the browse to one direction and to the given reference type identifier.
     */
    List<ReferenceDescription> browseAddressSpace(NodeId nodeId, BrowseDirection browseDirection,
                                                         NodeId referenceIdentifier, UaClient client)
            throws ServiceException, StatusException {
        return client.getAddressSpace().browse(nodeId, browseDirection, referenceIdentifier);
    }

    /**
     * Existence is tested by browsing the node. Any exception, including a failed id conversion,
     * counts as "does not exist": the message is logged at error level and the stack trace only at
     * debug.
     */
    boolean doesNodeExist(String nodeId, UaClient client) {
        try {
            browseAddressSpace(toNodeId(client, nodeId), client);
            return true;
        } catch (Exception ex) {
            log.error("Failed to get NodeId: {} message: {}, node is skipped", nodeId, ex.getMessage());
            log.debug("Reason: ", ex);
        }
        return false;
    }

    private void setBasicAttributes(Node node, UaNode uaNode) {
        // The string form stored here is what getNode later converts back with toNodeId when this
        // node is used as a reference node.
        node.setNodeId(uaNode.getNodeId().toString());
        node.setBrowseName(uaNode.getBrowseName() == null ? null : uaNode.getBrowseName().toString());
        node.setDescription(uaNode.getDescription() == null ? null : uaNode.getDescription().getText());
        node.setDisplayName(uaNode.getDisplayName() == null ? null : uaNode.getDisplayName().getText());
        // Both the numeric node class value and its enum name are kept.
        node.setNodeClass(uaNode.getNodeClass().getValue());
        node.setNodeClassName(uaNode.getNodeClass().name());
    }

    // To have a reference label, we need to get the type of the reference (referenceTypeId) and examine the browseName.
    // If the reference is inverse then the inverse name, when the type has one, is retrieved instead
    // If the reference is inverse, then the target is the source node
    // Each reference is also flagged whether its type is hierarchical
    private void setReferences(final NamespaceTable nsTable, Node node, UaNode uaNode) {
        // Adds one ReferenceInfo per reference to the node's existing reference list, so calling
        // this twice on the same Node would duplicate entries.
        for (UaReference reference : uaNode.getReferences()) {
            String referenceId = reference.getReferenceTypeId().toString();

            // Expanded target ids are resolved against the namespace table into plain node id
            // strings. A missing target stays null.
            String targetId = Objects.isNull(reference.getTargetId()) ? null :
                    NodeIds.expandableNodeIdToNodeId(nsTable, reference.getTargetId());

            // Direction is judged relative to this node's own id.
            boolean inverse = reference.getIsInverse(uaNode.getNodeId());
            boolean hierarchical = reference.getReferenceType().inheritsFrom(Identifiers.HierarchicalReferences);

            String referenceLabel;

            // For an inverse reference, the label is the type's inverse name text if it has one,
            // otherwise the type's browse name. The other end is then the source, so targetId is
            // replaced by the resolved source id.
            if (inverse) {
                referenceLabel = reference.getReferenceType().getInverseName() == null
                        ? reference.getReferenceType().getBrowseName().getName()
                        : reference.getReferenceType().getInverseName().getText();
                targetId = Objects.isNull(reference.getSourceId()) ? null :
                        NodeIds.expandableNodeIdToNodeId(nsTable, reference.getSourceId());
            } else {
                referenceLabel = reference.getReferenceType().getBrowseName().getName();
            }

            node.getReferences().add(new ReferenceInfo(referenceId, targetId, referenceLabel, null, null, inverse, hierarchical));
        }
    }

    @SuppressWarnings("unchecked")
    private void setAttributes(Node node, UaNode uaNode, UaClient client) throws AddressSpaceException, ServiceException {
        // A node without attributes gets no entries. Otherwise exactly one branch runs, chosen by
        // the attribute class, and writes fixed keys; "isAbstract" and "dataType" are shared by
        // several branches.
        NodeAttributes attributes = uaNode.getAttributes();
        if (attributes != null) {
            if (attributes instanceof DataTypeAttributes) {
                node.getAttributes().put("isAbstract", ((DataTypeAttributes) attributes).getIsAbstract());
            } else if (attributes instanceof MethodAttributes) {
                node.getAttributes().put("executable", ((MethodAttributes) attributes).getExecutable());
            } else if (attributes instanceof ObjectAttributes) {
                node.getAttributes().put("eventNotifier", ((ObjectAttributes) attributes).getEventNotifier());
            } else if (attributes instanceof ObjectTypeAttributes) {
                node.getAttributes().put("isAbstract", ((ObjectTypeAttributes) attributes).getIsAbstract());
            } else if (attributes instanceof ReferenceTypeAttributes) {
                node.getAttributes().put("isAbstract", ((ReferenceTypeAttributes) attributes).getIsAbstract());
                node.getAttributes().put("symmetric", ((ReferenceTypeAttributes) attributes).getSymmetric());
                // The inverseName key is only present when the reference type defines an inverse
                // name.
                if (((ReferenceTypeAttributes) attributes).getInverseName() != null) {
                    node.getAttributes().put("inverseName",
                            ((ReferenceTypeAttributes) attributes).getInverseName().getText());
                }
            } else if (attributes instanceof VariableAttributes) {
                // The data type id is stored as a SerializableNodeId, and the same id is then used
                // for a second server lookup to get a readable label.
                NodeId dataTypeId = ((VariableAttributes) attributes).getDataType();

                SerializableNodeId serializableDataTypeId = new SerializableNodeId(dataTypeId);

                node.getAttributes().put("dataType", serializableDataTypeId);

                node.getAttributes().put("valueRank", ((VariableAttributes) attributes).getValueRank());
                node.getAttributes().put("arrayDimensions", ((VariableAttributes) attributes).getArrayDimensions());
                node.getAttributes().put("minimumSamplingInterval",
                        ((VariableAttributes) attributes).getMinimumSamplingInterval());
                node.getAttributes().put("historizing", ((VariableAttributes) attributes).getHistorizing());

                // The dataTypeLabel key is written only when the data type node and its display
                // name are both present.
                UaNode dataTypeNode = client.getAddressSpace().getNode(dataTypeId);

                if (Objects.nonNull(dataTypeNode) &&
                        Objects.nonNull(dataTypeNode.getDisplayName())) {
                    node.getAttributes().put("dataTypeLabel",
                            (client.getAddressSpace().getNode(dataTypeId)).getDisplayName().getText());
                }
            } else if (attributes instanceof VariableTypeAttributes) {
                SerializableNodeId serializableDataTypeId = new SerializableNodeId(
                        ((VariableTypeAttributes) attributes).getDataType());
                node.getAttributes().put("dataType", serializableDataTypeId);
                node.getAttributes().put("valueRank", ((VariableTypeAttributes) attributes).getValueRank());
                node.getAttributes().put("isAbstract", ((VariableTypeAttributes) attributes).getIsAbstract());
                node.getAttributes().put("arrayDimensions", ((VariableTypeAttributes) attributes).getArrayDimensions());
            } else if (attributes instanceof ViewAttributes) {
                node.getAttributes().put("eventNotifier", ((ViewAttributes) attributes).getEventNotifier());
                node.getAttributes().put("containsNoLoops", ((ViewAttributes) attributes).getContainsNoLoops());
            } else {
                // Unknown attribute classes are logged and contribute no keys.
                log.warn("Unexpected attribute type: " + attributes.getClass().getName());
            }
        }
    }

    /**
     * Set current node ancestors - copy them from the parent node if available.
     * If the parent node is not available, they are taken from the reference node,
     * or the hierarchy is started when the node is the root folder
     * @param node current node
     * @param referenceNode this node that points to current node
     * @param parentNode possible parent node, might be absent
     */
    private void setAncestorsInfo(Node node, Node referenceNode, Node parentNode) {

        // With no parent, the paths and ancestor lists are taken from the reference node. If those
        // are null and the node is the root folder, it starts a fresh hierarchy: one path holding
        // only its browse name and one empty ancestor list. Any other node keeps whatever the Node
        // model starts with.
        if (parentNode == null) {
            if (referenceNode.getAbsolutePaths() != null) {
                node.setAbsolutePaths(referenceNode.getAbsolutePaths());
            } else if (NodeIds.isRootFolderNodeId(node.getNodeId())) {
                node.addAbsolutePath(Collections.singletonList(node.getBrowseName()));
            }

            if (referenceNode.getAncestorNodeIds() != null) {
                node.setAncestorNodeIds(referenceNode.getAncestorNodeIds());
            } else if (NodeIds.isRootFolderNodeId(node.getNodeId())) {
                node.addAncestorNodeIds(Collections.emptyList());
            }
        } else {
            // Each parent path is extended by this node's browse name. For example, parent paths
            // [[Root, Objects]] and browse name Pump give [[Root, Objects, Pump]]. A parent
            // reached by two routes therefore yields two paths.
            for (List<String> parentAbsPath : parentNode.getAbsolutePaths()) {
                List<String> path = new ArrayList<>(parentAbsPath);
                path.add(node.getBrowseName());
                node.addAbsolutePath(path);
            }

            // The parent's own id is appended to each of the parent's ancestor lists. A root child
            // gets [rootId] from the root's empty list, and a grandchild gets [rootId, childId].
            for (List<String> parentAncestors : parentNode.getAncestorNodeIds()) {
                List<String> nodeIds = new ArrayList<>(parentAncestors);
                nodeIds.add(parentNode.getNodeId());
                node.addAncestorNodeIds(nodeIds);
            }
        }
    }
}
