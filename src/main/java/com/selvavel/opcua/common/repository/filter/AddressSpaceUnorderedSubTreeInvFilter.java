/*
 * Builds an inventory "query" parameter that selects the nodes of one server lying in the subtree
 * of a start node, in no particular order. The query always matches the server id. Unless the
 * start node is the root folder, it also requires the object to be the start node itself or to
 * have it among its ancestor node ids. The whole string, including "$filter=", is URL-encoded as
 * UTF-8.
 */
package com.selvavel.opcua.common.repository.filter;

import static com.selvavel.opcua.client.NodeIds.isRootFolderNodeId;
import static com.selvavel.opcua.client.NodeIds.toNodeIdWithNsUri;

import c8y.ua.Node;

import com.selvavel.sdk.client.QueryParam;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AddressSpaceUnorderedSubTreeInvFilter extends QueryParam {

	public AddressSpaceUnorderedSubTreeInvFilter(String serverId, NamespaceTable namespaceTable, Node startNode)
			throws UnsupportedEncodingException {
		super(() -> "query",
				getFilter(serverId, namespaceTable, startNode));
	}

	private static String getFilter(String serverId, NamespaceTable namespaceTable, Node startNode)
			throws UnsupportedEncodingException {
		String startNodeWithUri = toNodeIdWithNsUri(namespaceTable, startNode.getNodeId());
		StringBuilder filterString = new StringBuilder();
		filterString.append("$filter=");
		filterString.append("c8y_OpcuaServerId").append(" eq '").append(serverId).append("'");
		// For the root folder no subtree clause is added, so every node of the server matches.
		if (!isRootFolderNodeId(startNode.getNodeId())) {
			filterString.append(" and (");
			filterString.append("c8y_ua_NodeId").append(" eq '").append(startNodeWithUri).append("'");
			filterString.append(" or ").append("c8y_ua_AncestorNodeIds").append(" eq '")
					.append(endsWithNode(startNodeWithUri)).append("'");
			filterString.append(" or ").append("c8y_ua_AncestorNodeIds").append(" eq '")
					.append(includesNode(startNodeWithUri)).append("'");
			filterString.append(")");
		}
		return URLEncoder.encode(filterString.toString(), StandardCharsets.UTF_8.toString());
	}

	/**
	 * For a qualified id S this gives "*S", which matches when S is the last entry of the ancestor
	 * ids.
	 */
	static String endsWithNode(String nodeWithUri) {
		StringBuilder builder = new StringBuilder();
		builder.append("*");
		builder.append(nodeWithUri);
		return builder.toString();
	}

	/**
	 * For S this gives "*S[;/]nsu=*", which matches when S is followed by a separator and another
	 * namespace-qualified entry, i.e. when it sits earlier in the ancestor ids.
	 */
	static String includesNode(String nodeWithUri) {
		StringBuilder builder = new StringBuilder();
		builder.append("*");
		builder.append(nodeWithUri);
		builder.append("[;/]nsu=*");
		return builder.toString();
	}
}
