/*
 * Reads the OPC UA nodes mapped to a device's type and turns each read result into an application
 * event and a line of command output. handleInternal rejects devices that are themselves server
 * connections, then calls readValues. readValues builds one read request from the operation's
 * attribute, max age and timestamps setting over the node set from getQueryNodes. getQueryNodes
 * finds the device's c8y_OpcuaDevice external id, parses a device type id from it, and gathers the
 * target nodes of every server mapping for that type. Non-GOOD results become
 * ValueAbnormalStatusCodeEvents and failure entries, GOOD Value reads become
 * ValueReadSuccessfulEvents, and createCommand and createFailureReason turn the collected maps
 * into result text.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.ProcessMappingsForDeviceValues;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.MappedTargetNode;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.mappings.ServerMappingsRepository;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.model.ReadConfig;
import com.selvavel.opcua.client.model.ReadResult;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.DeviceExternalId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.identity.ExternalIDCollection;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.identity.PagedExternalIDCollectionRepresentation;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ProcessMappingsForDeviceValuesOperationHandler extends
		UAOperationHandler<ProcessMappingsForDeviceValues> {

	private static final Logger log = LoggerFactory.getLogger(ProcessMappingsForDeviceValuesOperationHandler.class);

	private final DeviceTypeRepository deviceTypeRepository;

	protected final AddressSpaceDataStoreService addressSpaceDataStoreService;

	/**
	 * Source of the device's external ids, searched for the c8y_OpcuaDevice entry whose value
	 * carries the device type id.
	 */
	private final IdentityApi identityApi;

	/**
	 * Receives one event for each abnormal or successful value read in handleInternal.
	 */
	private final ApplicationEventPublisher eventPublisher;

	/**
	 * Supplies the per-server device type mappings whose target node ids become the read set.
	 */
	private final ServerMappingsRepository serverMappingsRepository;

	@Autowired
	public ProcessMappingsForDeviceValuesOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
	    DeviceControlApi deviceControlApi, OpcuaSerializer serializer,
	    ApplicationEventPublisher eventPublisher, InventoryApi inventoryApi,
	    UAOperationNodeValidator nodeValidator, DeviceTypeRepository deviceTypeRepository,
	    AddressSpaceDataStoreService addressSpaceDataStoreService,
	    IdentityApi identityApi, ServerMappingsRepository serverMappingsRepository) {

		super(gatewayManager, connectionManager, ProcessMappingsForDeviceValues.class, deviceControlApi,
		    inventoryApi, nodeValidator);
		this.deviceTypeRepository = deviceTypeRepository;
		this.addressSpaceDataStoreService = addressSpaceDataStoreService;
		this.identityApi = identityApi;
		this.eventPublisher = eventPublisher;
		this.serverMappingsRepository = serverMappingsRepository;

	}

	@Override
	protected HandleInternalResult handleInternal(ProcessMappingsForDeviceValues operation) throws OperationExecutionException {
		// A connection registered under the operation's own device id means the target is an OPC
		// UA server rather than a mapped device, so the operation is refused before anything is
		// read.
		Optional<OpcuaClient> connection = connectionManager.getConnection(new ServerIdentifier(operation.getDeviceId()));
		if (connection.isPresent()) {
			return new HandleInternalResult(null, false, "Operation is not allowed for OPC UA Server!");
		}
		//1. Read values from UA Server
		ReadResult result = readValues(operation);
		// The read has already run at this point; getQueryNodes does the same lookup, and when it
		// fails there the read is issued with an empty node set before this exception is thrown.
		Optional<String> opcuaServerId = this.getOPCUAServerId(operation);
		if (!opcuaServerId.isPresent()) {
			throw new OperationExecutionException("OPCUA Server ID is not present!");
		}

		//2. Collect per-node results for the command output
		boolean anyFailed = false;
		// Keyed by node id string, so when one node returns several attributes the last recorded
		// status replaces earlier ones; HashMap order decides the order of the output text.
		Map<String, String> cmdResultMap = new HashMap<>();
		// Filled only for non-GOOD statuses; when every read is GOOD it stays empty and
		// createFailureReason returns null.
		Map<String, String> failureReasonMap = new HashMap<>();
		//3. Publish read results as application events
		Map<NodeId, Map<UnsignedInteger, DataValue>> results = result.getResults();

		for (Map.Entry<NodeId, Map<UnsignedInteger, DataValue>> nodeEntry : results.entrySet()) {
			for (Map.Entry<UnsignedInteger, DataValue> attributeEntry : nodeEntry.getValue().entrySet()) {

				//4. Handle abnormal status codes
				if (!StatusCode.GOOD.equals(attributeEntry.getValue().getStatusCode())) {
					ValueAbnormalStatusCodeEvent event = new ValueAbnormalStatusCodeEvent(opcuaServerId.get(),
							nodeEntry.getKey().toString(), attributeEntry.getValue());
					log.debug("Publishing ValueAbnormalStatusCodeEvent: " + event);
					eventPublisher.publishEvent(event);
					anyFailed = true;
					// The failure text uses the status code's toString while the command text uses
					// getName, so the same status appears in two forms.
					failureReasonMap.put(nodeEntry.getKey().toString(),
							attributeEntry.getValue().getStatusCode().toString());
					cmdResultMap.put(nodeEntry.getKey().toString(),
							attributeEntry.getValue().getStatusCode().getName());
					// Skipping the rest of the loop body keeps a bad value from also being
					// published as a successful read.
					continue;
				}
				//5. Handle successful read events
				if (Attributes.Value.equals(attributeEntry.getKey())) {
					ValueReadSuccessfulEvent event = new ValueReadSuccessfulEvent(opcuaServerId.get(),
							nodeEntry.getKey().toString(), attributeEntry.getValue());
					log.debug("Publishing ValueReadSuccessfulEvent: " + event);
					eventPublisher.publishEvent(event);
					cmdResultMap.put(nodeEntry.getKey().toString(),
							attributeEntry.getValue().getStatusCode().getName());
				}
			}
		}
		// Create Command output
		Command cmd = createCommand(cmdResultMap);
		String failureReason = createFailureReason(failureReasonMap);
		// The success flag is true only when no attribute came back with a non-GOOD status; the
		// command text is returned in both cases.
		return new HandleInternalResult(cmd, !anyFailed, failureReason);

	}

	/**
	 * Builds the result text, e.g. a map {n1=s1, n2=s2} gives "Read 2 node(s), Details: n1(s1),
	 * n2(s2)" in map order, and an empty map gives "Read 0 node(s)".
	 */
	protected Command createCommand(Map<String, String> cmdResult) {
		Command cmd = new Command();
		if (cmdResult.isEmpty()) {
			cmd.setResult("Read 0 node(s)");
			return cmd;
		}
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append("Read ").append(cmdResult.size()).append(" node(s), Details: ");
		cmdResult.forEach((key, value) -> resultBuilder.append(key).append("(").append(value).append("), "));
		// Check if the resulting string ends with ", "
		if (resultBuilder.toString().endsWith(", ")) {
			// Drops the ", " left after the last entry.
			resultBuilder.setLength(resultBuilder.length() - 2);
		}
		cmd.setResult(resultBuilder.toString());
		return cmd;
	}

	/**
	 * Returns null when nothing failed; a single entry n1=s1 gives "Read failed and skipped for 1
	 * node(s), Details:  NodeId: n1 Status: s1".
	 */
	protected String createFailureReason(Map<String, String> failureReasonMap) {
		if (failureReasonMap.isEmpty()) {
			return null;
		}
		StringBuilder failureReasonBuilder = new StringBuilder();
		failureReasonBuilder.append("Read failed and skipped for " + failureReasonMap.size() + " node(s), Details:  ");
		failureReasonMap.forEach(
				(key, value) -> failureReasonBuilder.append("NodeId: ").append(key).append(" Status: ").append(value).append(", "));
		// Check if the resulting string ends with ", "
		if (failureReasonBuilder.toString().endsWith(", ")) {
			failureReasonBuilder.setLength(failureReasonBuilder.length() - 2);
		}
		return failureReasonBuilder.toString();
	}

	/**
	 * Throws OperationExecutionException when no client resolves for the operation or when the
	 * read itself fails.
	 */
	protected ReadResult readValues(ProcessMappingsForDeviceValues operation) throws OperationExecutionException {
		// 1. Resolve the client connected to the operation's server
		var clientOptional = this.resolveClient(operation);
		if (clientOptional.isEmpty()) {
			throw new OperationExecutionException("UA Server is not resolvable / not connected!");
		}
		OpcuaClient client = clientOptional.get();
		// The operation carries the attribute id as a string; it is parsed into the unsigned
		// attribute id that the read request needs, and every query node is read for that one
		// attribute.
		UnsignedInteger attribute = UnsignedInteger.parseUnsignedInteger(operation.getAttribute());
		ReadConfig readConfig = ReadConfig.attributeOfNodes(attribute, null,
				this.getQueryNodes(operation).toArray(new String[0]));
		readConfig.setMaxAge(operation.getMaxAge());
		readConfig.setTimestampsToReturn(TimestampsToReturn.valueOf(operation.getTimestampsToReturn()));
		try {
			return client.read(readConfig);
		} catch (OpcuaClientException e) {
			// Client errors are wrapped so callers only deal with OperationExecutionException.
			throw new OperationExecutionException(e);
		}
	}

	@Override
	protected Set<String> getQueryNodes(ProcessMappingsForDeviceValues operation) {
		// Nodes are resolved via the device's c8y_OpcuaDevice external id
		ExternalIDRepresentation externalId = getOPCUADeviceExternalIdRepresentation(operation.getDeviceId());
		// Without the external id no device type can be found, so an empty node set is returned
		// instead of an error.
		if (externalId == null || externalId.getExternalId() == null) {
			log.warn("No c8y_OpcuaDevice external id found for device: " + operation.getDeviceId().getValue());
			return new HashSet<>();
		}
		String deviceTypeId = null;
		DeviceExternalId deviceExternalId = new DeviceExternalId(externalId.getExternalId());
		// Parsing errors are only logged and lead to the same empty node set as a missing device
		// type.
		try {
			deviceTypeId = deviceExternalId.getDeviceTypeId();
		} catch (Exception e) {
			log.error("Error while parsing external id: " + externalId.getExternalId(), e);
		}
		if (deviceTypeId == null) {
			log.warn("No device type found for device: " + operation.getDeviceId().getValue());
			return new HashSet<>();
		}

		// A set, so a target node named by several mappings is read only once.
		HashSet<String> nodeSet = new HashSet<>();
		Optional<String> opcuaServerId = this.getOPCUAServerId(operation);
		if (!opcuaServerId.isPresent()) {
			log.warn("OPCUA Server ID is not present!");
			return new HashSet<>();
		}

		var serverMappedNodes = serverMappingsRepository.getServerMappedNodes(opcuaServerId.get());

		// Each mapping whose device type id equals the parsed one adds all its target nodes;
		// mappings for other types are ignored.
		for (DeviceTypeMappedNode mapping : serverMappedNodes.getMappings()) {
			if (mapping.getDeviceTypeId().equals(deviceTypeId)) {
				for (MappedTargetNode mappedTargetNode : mapping.getMappedTargetNodes()) {
					nodeSet.add(mappedTargetNode.getTargetNodeId());
				}
			}
		}

		return nodeSet;
	}

	/**
	 * Returns the first external id of type c8y_OpcuaDevice among those the identity API returns
	 * for the global id, or null when there is none.
	 */
	protected ExternalIDRepresentation getOPCUADeviceExternalIdRepresentation(GId operationDeviceId) {
		ExternalIDCollection externalIDCollection = identityApi.getExternalIdsOfGlobalId(operationDeviceId);
		PagedExternalIDCollectionRepresentation pagedExternalIDCollectionRepresentation = externalIDCollection.get();
		return pagedExternalIDCollectionRepresentation.getExternalIds().stream()
				.filter(externalID -> externalID.getType().equals("c8y_OpcuaDevice"))
				.findFirst().orElse(null);
	}
}
