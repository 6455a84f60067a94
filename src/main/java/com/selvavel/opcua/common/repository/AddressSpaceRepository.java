/*
 * Resolves an OPC UA address-space node to its inventory object in two lookups. The node id,
 * qualified with namespace URIs when a namespace table is given, is combined with the server id
 * into an external id. The identity API maps that external id to an object id, and the inventory
 * API then loads the object. findNodeMo wraps this lookup and turns a 404 from either call into an
 * empty result.
 */
package com.selvavel.opcua.common.repository;

import com.selvavel.model.ID;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.common.IdentityUtils;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AddressSpaceRepository {
	private static final Logger log = LoggerFactory.getLogger(AddressSpaceRepository.class);
	@Autowired
	private InventoryApi inventoryApi;
	@Autowired
	private IdentityApi identityApi;

	public Optional<ManagedObjectRepresentation> findNodeMo(NamespaceTable namespaceTable, String serverId, String nodeId) {
		try {
			return Optional.ofNullable(getNodeMo(namespaceTable, serverId, nodeId));
		} catch (SDKException e) {
			if (e.getHttpStatus() == 404) {
				return Optional.empty();
			}
			// Any status other than 404 is rethrown unchanged.
			throw e;
		}
	}

	public ManagedObjectRepresentation getNodeMo(NamespaceTable namespaceTable, String serverId, String nodeId) {
		String nodeIdWithNsUri = nodeId;
		// Without a namespace table, the node id is used as given when the external id is built.
		if(Objects.nonNull(namespaceTable)){
			nodeIdWithNsUri = NodeIds.toNodeIdWithNsUri(namespaceTable, nodeId);
		}
		ID id = IdentityUtils.buildAddressSpaceNodeExternalId(serverId, nodeIdWithNsUri);
		log.debug("Looking for MO with external ID: " + id);
		ExternalIDRepresentation external = identityApi.getExternalId(id);
		log.debug("Found MO " + external.getManagedObject().getId().getValue());
		return inventoryApi.get(external.getManagedObject().getId());
	}
}
