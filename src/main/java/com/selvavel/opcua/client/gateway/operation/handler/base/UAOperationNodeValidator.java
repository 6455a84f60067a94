/*
 * Checks, in the background, that the nodes an operation targets lie under the root node bound to
 * the operation's device, and raises a warning alarm for each node that does not. The root node id
 * comes from the device's c8y_OpcuaDevice external id. Operation node ids are rewritten to carry
 * namespace URIs and then matched against the ancestor paths in the server's stored address space.
 * Validation is switched on or off by the gateway configuration and does not block or fail the
 * operation itself.
 */
package com.selvavel.opcua.client.gateway.operation.handler.base;

import c8y.ua.Node;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.common.DeviceExternalId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.sdk.client.identity.ExternalIDCollection;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.identity.PagedExternalIDCollectionRepresentation;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class UAOperationNodeValidator {

	private static final Logger log = LoggerFactory.getLogger(UAOperationNodeValidator.class);

	protected final IdentityApi identityApi;
	protected final AlarmRepository alarmRepository;
	protected final AddressSpaceDataStoreService addressSpaceDataStoreService;
	protected final GatewayGeneralConfiguration gatewayConfiguration;

	public UAOperationNodeValidator(final IdentityApi identityApi, final AlarmRepository alarmRepository,
			final AddressSpaceDataStoreService addressSpaceDataStoreService,
			final GatewayGeneralConfiguration gatewayConfiguration) {
		this.identityApi = identityApi;
		this.alarmRepository = alarmRepository;
		this.addressSpaceDataStoreService = addressSpaceDataStoreService;
		this.gatewayConfiguration = gatewayConfiguration;
	}

	/**
	 * Runs asynchronously and returns nothing, so its outcome shows only through logs and alarms.
	 */
	@Async
	public void validateNodes(final Set<String> operationNodeIds, final GId operationDeviceId, final String serverId,
			final NamespaceTable namespaceTable) {
		if (!gatewayConfiguration.isValidateDeviceOperationNodes()) {
			log.debug("Validation of operation nodes is disabled!");
			return;
		}

		// Missing node ids, device id or server id make validation a no-op rather than an error.
		if ((operationNodeIds == null) || operationNodeIds.isEmpty() || (operationDeviceId == null)
				|| (serverId == null)) {
			log.debug("No operation nodes to validate!");
			return;
		}

		final Optional<String> rootNodeId = getRootNodeId(operationDeviceId);
		if (rootNodeId.isEmpty()) {
			log.warn("No root node found for opc ua device in external id: " + operationDeviceId.getValue());
			return;
		}

		/* Convert ids to node ids with namespace url, e.g. ns=1 -> nsu=uri */
		final Set<String> operationNodeIdsWithNsu = convertOperationNodeIds(operationNodeIds, namespaceTable);

		log.debug("rootNodeId: " + rootNodeId.get());
		for (final String nodeId : operationNodeIdsWithNsu) {
			try {
				final boolean isAncestor = isAncestorOf(rootNodeId.get(), nodeId, serverId);
				if (!isAncestor) {
					final String warnMessage = String.format("Node: %s is not a child of Root-Node: %s", nodeId,
							rootNodeId.get());
					log.warn(warnMessage);
					// The node id is part of the alarm type, so each offending node gets its own
					// distinct alarm.
					alarmRepository.create(operationDeviceId, "c8y_OPCUAOperationNotAncestorNode_" + nodeId, // alarm
																												// per
																												// nodeId
					"WARNING", warnMessage);
					// Each node outside the root raises its own alarm, and the remaining nodes
					// are still checked.
					continue;
				}
			} catch (final Exception e) {
				// A failure while checking one node is logged against the root node id and the
				// loop moves on to the next node.
				log.error(rootNodeId.get(), e);
			}
		}
	}

	public boolean isValidateDeviceOperationNodes() {
		return gatewayConfiguration.isValidateDeviceOperationNodes();
	}

	/**
	 * Returns true when the node is the root itself or when any stored ancestor path of a node
	 * with that id contains the root id; both ids are compared as exact strings.
	 */
	protected boolean isAncestorOf(final String rootNodeId, final String nodeId, final String serverId) {
		if (rootNodeId.equals(nodeId)) {
			return true;
		}
		// The equality check above runs first, so the root node is accepted even when no address
		// space is stored for the server.
		final Optional<List<Node>> nodeList = addressSpaceDataStoreService.fetchFromDataStore(serverId);
		if (!nodeList.isPresent()) {
			log.warn("No address space stored for OPC UA Server: " + serverId);
			return false;
		}

		for (final Node node : nodeList.get()) {
			if (node.getNodeId().equals(nodeId)) {
				for (final List<String> ancestorNodeList : node.getAncestorNodeIds()) {
					if (ancestorNodeList.contains(rootNodeId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parses the device's c8y_OpcuaDevice external id to get the node id it was created from; a
	 * missing or unparsable external id gives an empty result.
	 */
	protected Optional<String> getRootNodeId(final GId operationDeviceId) {
		final ExternalIDRepresentation externalIdRepresentation = getOPCUADeviceExternalIdRepresentation(
				operationDeviceId);
		if ((externalIdRepresentation != null) && (externalIdRepresentation.getExternalId() != null)) {
			try {
				final DeviceExternalId deviceExternalId = new DeviceExternalId(externalIdRepresentation.getExternalId());
				return Optional.ofNullable(deviceExternalId.getNodeId());
			} catch (final Exception e) {
				log.error("Error while parsing external id: " + externalIdRepresentation.getExternalId(), e);
				return Optional.empty();
			}
		} else {
			log.warn("No c8y_OpcuaDevice external id found for device: " + operationDeviceId.getValue());
			return Optional.empty();
		}
	}

	/**
	 * Returns the first external id of type c8y_OpcuaDevice for the device, or null when there is
	 * none.
	 */
	protected ExternalIDRepresentation getOPCUADeviceExternalIdRepresentation(final GId operationDeviceId) {
		final ExternalIDCollection externalIDCollection = identityApi.getExternalIdsOfGlobalId(operationDeviceId);
		final PagedExternalIDCollectionRepresentation pagedExternalIDCollectionRepresentation = externalIDCollection
				.get();
		return pagedExternalIDCollectionRepresentation.getExternalIds().stream()
				.filter(externalID -> externalID.getType().equals("c8y_OpcuaDevice")).findFirst().orElse(null);
	}

	/**
	 * Ids that already contain "nsu=" are kept as they are and the rest are rewritten through the
	 * namespace table, so both forms can be compared with stored node ids.
	 */
	protected Set<String> convertOperationNodeIds(final Set<String> operationNodeIds,
			final NamespaceTable namespaceTable) {
		if ((operationNodeIds == null) || operationNodeIds.isEmpty()) {
			return operationNodeIds;
		}

		return operationNodeIds.stream().map(nodeId -> {
			final int index = nodeId.lastIndexOf("nsu=");
			if (index == -1) {
				return NodeIds.toNodeIdWithNsUri(namespaceTable, nodeId);
			} else {
				return nodeId;
			}
		}).collect(Collectors.toSet());
	}
}
