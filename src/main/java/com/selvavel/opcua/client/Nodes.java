/*
 * Rewrites the namespace part of OPC UA identifiers held in Node objects and in mapped-node
 * collections. It passes each identifier string through NodeIds helpers, using a NamespaceTable to
 * translate between namespace-index and namespace-URI forms. The URI direction (useNsUriForNode,
 * useNsUriForMappedNodes) changes the given objects in place, while useNsIndexForNode works on a
 * copy and returns it. Both node methods share per-field helpers that take an asUri flag, so each
 * kind of field (attributes, references, ancestor ids, absolute paths) is converted by one routine
 * in either direction.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;
import c8y.ua.data.DeviceTypeMappedNodeCollection;
import c8y.ua.data.MappedTargetNode;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.SerializableNodeId;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public final class Nodes {
	
    private static final Logger log = LoggerFactory.getLogger(Nodes.class);

    //this is a utility class, so make it private
    private Nodes() {
    }
    
    /**
     * Changes nsIndex to nsUri in all C8Y nodes relevant fields, 
     * like nodeId, browseName, absol path, ancestors ids, data type attribute and so on
     * @param parentNode
     * @param namespaceTable
     */
    public static void useNsUriForNode(Node parentNode, NamespaceTable namespaceTable) {
        // The node id is converted without an empty check, unlike the browse name just below,
        // which is left alone when null or empty.
        String asUri = NodeIds.toNodeIdWithNsUri(namespaceTable, parentNode.getNodeId());
        parentNode.setNodeId(asUri);
        if(!StringUtils.isEmpty(parentNode.getBrowseName())) {
        	String asUriBrowsePath = NodeIds.toBrowsePathWithNsUri(namespaceTable,parentNode.getBrowseName());
        	parentNode.setBrowseName(asUriBrowsePath);
        }
        
        // Each helper below skips its field when the collection is null or empty, so a bare node
        // only has its id and browse name rewritten.
        useNsUriForAttributes(namespaceTable, parentNode);
        useNsUriForAbsolutePath(namespaceTable, parentNode);
        useNsUriForAncestorNodeIds(namespaceTable, parentNode);
        useNsUriForReferences(namespaceTable, parentNode);
    }
    
    public static Node useNsIndexForNode(Node actualNode, NamespaceTable namespaceTable) {
    	// Fields are set on the node built here, which is returned; its references and attributes are
    	// copied too, so the conversions below leave actualNode itself untouched.
    	Node node = actualNode.toBuilder().build();
    	if(node.getReferences() != null) {
    		// Every ReferenceInfo is rebuilt field by field because setReferenceRepresentation
    		// later calls setters on each element; reusing the originals would change the
    		// references of actualNode as well.
    		node.setReferences(node.getReferences().stream().map(ref -> new ReferenceInfo(ref.getReferenceId(), ref.getTargetId(),
    				ref.getReferenceLabel(), ref.getTargetLabel(), ref.getTargetBrowseName(), ref.isInverse(), ref.isHierarchical()))
    				.collect(Collectors.toList()));
    	}
    	if(node.getAttributes() != null) {
    		// The map is copied because the dataType entry is overwritten with put further down.
    		// Ancestor ids and absolute paths need no copy, since their helpers install freshly
    		// built sets.
    		node.setAttributes(new HashMap<>(node.getAttributes()));
    	}
    	// Unlike the URI direction, an empty or null node id is kept as it is instead of being
    	// converted.
    	if(!StringUtils.isEmpty(node.getNodeId())) {
    		String asIndex = NodeIds.toNodeId(namespaceTable, node.getNodeId());
        	node.setNodeId(asIndex);
    	}
    	
    	if(!StringUtils.isEmpty(node.getBrowseName())) {
	    	String asIndexBrowsePath = 
	    			NodeIds.toBrowsePath(namespaceTable, node.getBrowseName());
	    	node.setBrowseName(asIndexBrowsePath);
    	}
    	
    	useNsIndexForAbsolutePath(namespaceTable, node);
        useNsIndexForAncestorNodeIds(namespaceTable, node);
        useNsIndexForReferences(namespaceTable, node);
        useNsIndexForAttributes(namespaceTable, node);
        
        return node;
    }
    
    /**
     * nsIndex values are changed to nsUri in mapped node ids
     * as well as in mapped target nodes' browse paths and target node ids
     */
	public static void useNsUriForMappedNodes(DeviceTypeMappedNodeCollection mappedNodesCollection,
			NamespaceTable nsTable) {
    	// Mapped node ids, and each target's browse path and target id, are overwritten in place.
    	// A null or empty mapping list, or a mapping without target nodes, is passed over.
    	if(!CollectionUtils.isEmpty(mappedNodesCollection.getMappings())) {
    		mappedNodesCollection.getMappings().forEach( mappedNode -> {
    			String newKeyMappedId = NodeIds.toNodeIdWithNsUri(nsTable, mappedNode.getNodeId());
    			mappedNode.setNodeId(newKeyMappedId);
    			
    			if(!CollectionUtils.isEmpty(mappedNode.getMappedTargetNodes())) {
    				mappedNode.getMappedTargetNodes().forEach(targetNode -> 
    				useNsUriForMappedTargetNode(targetNode, nsTable));
    			}
    		});
    	}
    }

	private static void useNsUriForMappedTargetNode(MappedTargetNode targetNode, NamespaceTable nsTable) {
		// Neither value is checked for empty here, so both strings go straight to the NodeIds
		// conversions.
		targetNode.setBrowsePath(NodeIds.toBrowsePathWithNsUri(nsTable, targetNode.getBrowsePath()));
		targetNode.setTargetNodeId(NodeIds.toNodeIdWithNsUri(nsTable, targetNode.getTargetNodeId()));
	}
    
    private static void useNsUriForAttributes(NamespaceTable namespaceTable, Node parentNode) {
    	if(!CollectionUtils.isEmpty(parentNode.getAttributes())) 
    		setAttributesRepresentation(namespaceTable, parentNode, true);
	}

	private static void useNsIndexForAttributes(NamespaceTable namespaceTable, Node parentNode) {
    	if(!CollectionUtils.isEmpty(parentNode.getAttributes())) 
    		setAttributesRepresentation(namespaceTable, parentNode, false);
	}
	
	private static void setAttributesRepresentation(NamespaceTable namespaceTable, Node parentNode, boolean asUri) {
		if(asUri) {
	    	// Every attribute value that is a SerializableNodeId is replaced by its converted
	    	// string, so afterwards such entries hold a String; all other values stay unchanged.
	    	// For example, a dataType held as a SerializableNodeId comes out as a String.
	    	parentNode.getAttributes().replaceAll((k,v) -> {
	    		if(v instanceof SerializableNodeId) {
	    			SerializableNodeId vAsNodeId = (SerializableNodeId) v;
	    			return NodeIds.toNodeIdWithNsUri(namespaceTable, vAsNodeId.toString());
	    		}
	    		return v;
	    	});
		} else {
			// The index direction only touches the dataType entry. The cast expects the String
			// that the URI direction leaves there, and any other value type throws
			// ClassCastException. All remaining attributes keep their form.
			if(parentNode.getAttributes().containsKey("dataType")) {
				String dataTypeNodeId = (String) parentNode.getAttributes().get("dataType");
				parentNode.getAttributes().put("dataType", 
						NodeIds.toNodeId(namespaceTable, dataTypeNodeId));
			}
		}
	}
    
	private static void useNsUriForReferences(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getReferences())) {
			parentNode.getReferences().forEach(reference -> setReferenceRepresentation(namespaceTable, reference, true));            
		}
	}
	
	private static void useNsIndexForReferences(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getReferences())) {
			parentNode.getReferences().forEach(ref -> setReferenceRepresentation(namespaceTable, ref, false));            
		}
	}

	private static void setReferenceRepresentation(NamespaceTable namespaceTable, ReferenceInfo reference, boolean asUri) {
		// Target id and reference id are converted independently, each only when non-empty.
		// Labels, target browse name and the inverse and hierarchical flags are not touched.
		if(StringUtils.isNotEmpty(reference.getTargetId())) {
			if(asUri) {
				reference.setTargetId(NodeIds.toNodeIdWithNsUri(namespaceTable, reference.getTargetId()));
			} else {
				reference.setTargetId(NodeIds.toNodeId(namespaceTable, reference.getTargetId()));
			}
		}
		if(StringUtils.isNotEmpty(reference.getReferenceId())) {
			if(asUri) {
				reference.setReferenceId(NodeIds.toNodeIdWithNsUri(namespaceTable, reference.getReferenceId()));
			} else {
				reference.setReferenceId(NodeIds.toNodeId(namespaceTable, reference.getReferenceId()));
			}
		}
	}
	
	private static void useNsUriForAncestorNodeIds(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getAncestorNodeIds())) {
			parentNode.setAncestorNodeIds(getAncestorNodeIdsRepresentation(namespaceTable, parentNode, true));
		}
	}
	
	private static void useNsIndexForAncestorNodeIds(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getAncestorNodeIds())) {
			parentNode.setAncestorNodeIds(getAncestorNodeIdsRepresentation(namespaceTable, parentNode, false));
		}
	}

	private static Set<List<String>> getAncestorNodeIdsRepresentation(NamespaceTable namespaceTable, Node parentNode, boolean asUri) {
		// Each ancestor chain keeps its element order, but the chains are gathered into a new Set,
		// so chains that become equal after conversion collapse into one. For example, three input
		// chains of which two convert to identical lists yield a set of two.
		return parentNode.getAncestorNodeIds().stream().map(nodeIds -> 
		nodeIds.stream().map(nodeId -> {
			if(asUri) return NodeIds.toNodeIdWithNsUri(namespaceTable, nodeId);
			return NodeIds.toNodeId(namespaceTable, nodeId);
		}).collect(Collectors.toList())).collect(Collectors.toSet());
	}
	
	private static void useNsUriForAbsolutePath(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getAbsolutePaths())) {
			parentNode.setAbsolutePaths(getAbsolutePathsRepresentation(namespaceTable, parentNode, true));
		}
	}
	
	private static void useNsIndexForAbsolutePath(NamespaceTable namespaceTable, Node parentNode) {
		if(!CollectionUtils.isEmpty(parentNode.getAbsolutePaths())) {
			parentNode.setAbsolutePaths(getAbsolutePathsRepresentation(namespaceTable, parentNode, false));
		}
	}

	private static Set<List<String>> getAbsolutePathsRepresentation(NamespaceTable namespaceTable, Node parentNode, boolean asUri) {
		// Each absolute path is converted as a whole list by a single browse-path call. The
		// results go into a new Set, so paths that become equal merge and the set can shrink.
		return parentNode.getAbsolutePaths().stream().map(absPath -> {
			if(asUri) return NodeIds.toBrowsePathWithNsUri(namespaceTable, absPath);
			return NodeIds.toBrowsePath(namespaceTable, absPath);
		}).collect(Collectors.toSet());
	}
    
    
}
