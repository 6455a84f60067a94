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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.common.NamespaceTable;
import org.opcfoundation.ua.core.DataTypeAttributes;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.MethodAttributes;
import org.opcfoundation.ua.core.NodeAttributes;
import org.opcfoundation.ua.core.ObjectAttributes;
import org.opcfoundation.ua.core.ObjectTypeAttributes;
import org.opcfoundation.ua.core.ReferenceDescription;
import org.opcfoundation.ua.core.ReferenceTypeAttributes;
import org.opcfoundation.ua.core.VariableAttributes;
import org.opcfoundation.ua.core.VariableTypeAttributes;
import org.opcfoundation.ua.core.ViewAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * opcua address space reader service, for reading node, reference info etc.
 *
 */
@Component
class OpcuaAddressSpaceReader extends NodeIdConvertible {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceReader.class);

    /**
     * get node from opcua using client
     * @param nsTable nsTable
     * @param nodeId nodeId with namespace index
     * @param client OPCUA UaClient
     * @param parentNode parent node of the node to get; this is used for getting absolute path and ancestor info
     * @return instance of node obtained from OPCUA
     * @throws AddressSpaceException AddressSpaceException
     * @throws ServiceException ServiceException
     */
    Node getNode(NamespaceTable nsTable, String nodeId, UaClient client, Node parentNode) throws AddressSpaceException, ServiceException {
        // Returns null for a null node id instead of throwing; doWithRetries passes that null on
        // without counting a skip.
        NodeId actualNodeId = toNodeId(nsTable, nodeId);
        if (Objects.isNull(actualNodeId) || actualNodeId.isNullNodeId()) {
            // return null and skip null nodeIds
            return null;
        }
        return getNode(nsTable, actualNodeId, client, parentNode);
    }

    /**
     * get the SDK specific UaNode
     * @param nodeId nodeId
     * @param client OPCUA UaClient
     * @return UaNode
     * @throws AddressSpaceException AddressSpaceException
     * @throws ServiceException ServiceException
     */
    UaNode getAddressSpaceNode(NodeId nodeId, UaClient client) throws AddressSpaceException, ServiceException {
        // This and browseAddressSpace are plain pass-throughs: no retries, and exceptions reach
        // the caller.
        return client.getAddressSpace().getNode(nodeId);
    }

    /**
     * browse nodes
     * @param nodeId nodeId
     * @param client OPCUA UaClient
     * @return a list of reference description
     * @throws ServiceException ServiceException
     * @throws StatusException StatusException
     */
    List<ReferenceDescription> browseAddressSpace(NodeId nodeId, UaClient client) throws ServiceException, StatusException {
        return client.getAddressSpace().browse(nodeId);
    }

    /**
     * check if a node exists in the OPCUA address space
     * @param nodeId nodeId
     * @param client OPCUA UaClient
     * @return true if the node with the nodeId exists in OPCUA address space
     */
    boolean doesNodeExist(String nodeId, UaClient client) {
        // Any exception, whether from converting the id or from the server, yields false; the
        // cause is only logged.
        try {
            UaNode node = client.getAddressSpace().getNode(toNodeId(client, nodeId));
            return Objects.nonNull(node);
        } catch (Exception ex) {
            log.warn("Node does not exist (or we are unable to get it): {}, message: {}", nodeId, ex.getMessage());
            return false;
        }
    }

    private Node getNode(NamespaceTable nsTable, NodeId nodeId, UaClient client, Node parentNode) throws AddressSpaceException, ServiceException {
        UaNode uaNode = client.getAddressSpace().getNode(nodeId);
        Node node = new Node();
        // Basic attributes must come first, because setAncestorsInfo below builds paths from the
        // browse name set here.
        setBasicAttributes(node, uaNode);
        setReferences(nsTable, node, uaNode);
        // For variables this makes a second server read for the data type, and a failure there
        // fails the whole node read.
        setAttributes(node, uaNode, client);
        setAncestorsInfo(node, parentNode);
        return node;
    }

    /**
     * A missing browse name, description or display name becomes null.
     */
    private void setBasicAttributes(Node node, UaNode uaNode) {
        node.setNodeId(uaNode.getNodeId().toString());
        node.setBrowseName(uaNode.getBrowseName() == null ? null : uaNode.getBrowseName().toString());
        node.setDescription(uaNode.getDescription() == null ? null : uaNode.getDescription().getText());
        node.setDisplayName(uaNode.getDisplayName()==null?null:uaNode.getDisplayName().getText());

        node.setNodeClass(uaNode.getNodeClass().getValue());
        node.setNodeClassName(uaNode.getNodeClass().name());
    }

    /**
     * A null target id stays null, and the full scanner skips such references. An inverse
     * reference is labelled with its type's inverse name when it has one, any other with its
     * type's browse name.
     */
    private void setReferences(NamespaceTable nsTable, Node node, UaNode uaNode) {
        for (UaReference reference : uaNode.getReferences()) {
            String referenceId = reference.getReferenceTypeId().toString();
            String targetId = Objects.isNull(reference.getTargetId()) ? null : NodeIds.expandableNodeIdToNodeId(nsTable, reference.getTargetId());
            boolean inverse = reference.getIsInverse(uaNode.getNodeId());
            // Hierarchical means the reference type inherits from HierarchicalReferences; the full
            // scanner follows only these.
            boolean hierarchical = reference.getReferenceType().inheritsFrom(Identifiers.HierarchicalReferences);
            String referenceLabel;
            if (inverse && reference.getReferenceType().getInverseName() != null) {
                referenceLabel = reference.getReferenceType().getInverseName().getText();
            } else {
                referenceLabel = reference.getReferenceType().getBrowseName().getName();
            }
            node.getReferences()
                    .add(new ReferenceInfo(referenceId, targetId, referenceLabel, null, null, inverse, hierarchical));
        }
    }

    /**
     * Set attributes
     * @param node Instance of Node being set with attributes
     * @param uaNode UaNode
     * @param client OPCUA client
     * @throws AddressSpaceException AddressSpaceException
     * @throws ServiceException ServiceException
     */
    private void setAttributes(Node node, UaNode uaNode, UaClient client) throws AddressSpaceException, ServiceException {
        // Only one attribute set applies per node class, and keys such as isAbstract and
        // eventNotifier are shared between classes. A null attribute set adds nothing.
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
                if(((ReferenceTypeAttributes)attributes).getInverseName()!=null) {
                    node.getAttributes().put("inverseName", ((ReferenceTypeAttributes)attributes).getInverseName().getText());
                }
            } else if (attributes instanceof VariableAttributes) {
                NodeId dataTypeId = ((VariableAttributes) attributes).getDataType();
                // Data type ids are stored wrapped in SerializableNodeId, not as raw NodeId.
                SerializableNodeId serializableDataTypeId = new SerializableNodeId(dataTypeId);
                node.getAttributes().put("dataType", serializableDataTypeId);
                node.getAttributes().put("valueRank", ((VariableAttributes) attributes).getValueRank());
                node.getAttributes().put("arrayDimensions", ((VariableAttributes) attributes).getArrayDimensions());
                node.getAttributes().put("minimumSamplingInterval", ((VariableAttributes) attributes).getMinimumSamplingInterval());
                node.getAttributes().put("historizing", ((VariableAttributes) attributes).getHistorizing());
                // The label is added only when the data type node and its display name exist. An
                // exception from this lookup propagates and fails the node read.
                UaNode dataTypeNode = client.getAddressSpace().getNode(dataTypeId);
                if (Objects.nonNull(dataTypeNode) && Objects.nonNull(dataTypeNode.getDisplayName())) {
                    node.getAttributes().put("dataTypeLabel", client.getAddressSpace().getNode(dataTypeId).getDisplayName().getText());
                }
            } else if (attributes instanceof VariableTypeAttributes) {
                SerializableNodeId serializableDataTypeId = new SerializableNodeId(((VariableTypeAttributes) attributes).getDataType());
                node.getAttributes().put("dataType", serializableDataTypeId);
                node.getAttributes().put("valueRank", ((VariableTypeAttributes) attributes).getValueRank());
                node.getAttributes().put("isAbstract", ((VariableTypeAttributes) attributes).getIsAbstract());
                node.getAttributes().put("arrayDimensions", ((VariableTypeAttributes) attributes).getArrayDimensions());
            } else if (attributes instanceof ViewAttributes) {
                node.getAttributes().put("eventNotifier", ((ViewAttributes) attributes).getEventNotifier());
                node.getAttributes().put("containsNoLoops", ((ViewAttributes) attributes).getContainsNoLoops());
            } else {
                log.warn("Unexpected attribute type: " + attributes.getClass().getName());
            }
        }
    }

    /**
     * A root gets one path [browseName] and one empty ancestor list. The empty list matters:
     * children extend each list with the parent id, so without it a child of the root would get no
     * ancestor list. Example: a root with id R and browse name Root gives its child named C the
     * path [Root, C] and the ancestors [[R]].
     */
    private void setAncestorsInfo(Node node, Node parentNode) {
        if (parentNode == null) {
            node.addAbsolutePath(Collections.singletonList(node.getBrowseName()));
            node.addAncestorNodeIds(Collections.emptyList());
        } else {
            // The child gets one path per parent path and one ancestor list per parent ancestor
            // list. A parent reachable two ways therefore gives the child two of each.
            for (List<String> parentAbsPath : parentNode.getAbsolutePaths()) {
                List<String> path = new ArrayList<>(parentAbsPath);
                path.add(node.getBrowseName());
                node.addAbsolutePath(path);
            }
            for (List<String> parentAncestors : parentNode.getAncestorNodeIds()) {
                List<String> nodeIds = new ArrayList<>(parentAncestors);
                nodeIds.add(parentNode.getNodeId());
                node.addAncestorNodeIds(nodeIds);
            }
        }

    }
}
