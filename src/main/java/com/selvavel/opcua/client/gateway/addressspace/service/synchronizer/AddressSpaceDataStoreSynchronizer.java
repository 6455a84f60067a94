/*
 * Declares the single operation that merges stored address-space nodes with nodes from a scan
 * started at a given node.
 */
package com.selvavel.opcua.client.gateway.addressspace.service.synchronizer;

import c8y.ua.Node;

import java.util.List;

public interface AddressSpaceDataStoreSynchronizer {

    List<Node> syncAddressSpace(List<Node> localAddressSpaceNodes, List<Node> scannedAddressSpaceNodes, Node startNodeWithNsu);

}
