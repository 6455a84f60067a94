package com.selvavel.opcua.client.gateway.addressspace.service;

import c8y.ua.ClientConfig;
import c8y.ua.Node;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service evaluates if auto address space scan is enabled and sets start nodes for current/then existing server connection
 */
@Component
public class AddressSpaceScanEvaluationService {
    private static final Logger log = LoggerFactory.getLogger(AddressSpaceScanEvaluationService.class);

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private GatewayGeneralConfiguration gatewayConfiguration;

    /**
     * Defining start nodes in ClientConfiguration: Create node objects based on nodes list defined in Client configuration
     * If start nodes cannot be set, start nodes will be set to root node to ensure full address space scan
     *
     * @param serverId id of the server
     * @return Start nodes for current Client configuration
     */
    public Set<Node> getStartNodesBasedOnScanType(String serverId) {

        // When auto scan is off the result is an empty set, not the root-folder fallback, so
        // callers get no start nodes at all.
        if (!isAutoAddressSpaceScanEnabled(serverId)) {
            log.info("Auto address space scan is disabled");
            return Collections.emptySet();
        }

        Set<Node> startNodes = new HashSet<>();

        //In case of partial address space scan defined in auto address space scan settings in ClientConfiguration
        Optional<ClientConfig> clientConfig = getClientConfigByServerId(serverId);
        if (clientConfig.isPresent()) {
            ClientConfig config = clientConfig.get();
            // Partial scan applies only when the flag is explicitly true and the node id list is
            // non-null and non-empty. A null flag counts as off.
            if (Objects.nonNull(config.getPartialAddressScan()) && config.getPartialAddressScan() == true &&
                    Objects.nonNull(config.getPartialAddressScanNodeIds()) && !config.getPartialAddressScanNodeIds().isEmpty()) {
                //Get current connected OPC UA client for the doesNodeExist() call
                Optional<OpcuaClient> opcuaClient = getOpcuaClientByServerId(serverId);
                for (String nodeId : config.getPartialAddressScanNodeIds()) {

                    // Configured node ids that the connected server does not know are skipped with
                    // a warning instead of aborting the whole set.
                    if (!opcuaClient.isPresent() || !opcuaClient.get().doesNodeExist(nodeId)) {
                        log.warn("Unable to find node {} on server {}", nodeId, serverId);
                        continue;
                    }

                    Node node = new Node();
                    node.setNodeId(nodeId);
                    startNodes.add(node);
                }
            }
        }

        // In case start nodes cannot be set or no configuration for node ids are provided, then set root folder as start node
        if (startNodes.isEmpty()) {
            // The root folder covers every case that leaves the set empty: no client config,
            // partial scan off, or none of the configured nodes found on the server.
            startNodes.add(Node.builder().nodeId(Identifiers.RootFolder.toString()).build());
        }

        return startNodes;

    }

    /**
     * The client configuration's setting wins when present. The gateway-wide setting is used only
     * when there is no client config or its flag is null.
     */
    public boolean isAutoAddressSpaceScanEnabled(String serverId) {
        //Auto Address Scan settings is set in ClientConfiguration
        Optional<ClientConfig> clientConfig = getClientConfigByServerId(serverId);
        // The null check is needed because returning a null Boolean here would throw on unboxing.
        if (clientConfig.isPresent() && Objects.nonNull(clientConfig.get().getAutoScanAddressSpace())) {
            return clientConfig.get().getAutoScanAddressSpace();
        }

        //If ClientConfiguration does not exist or has no setting, use the auto address space scan setting of the gateway configuration
        return gatewayConfiguration.isAutoScanAddressSpace();
    }

    private Optional<ClientConfig> getClientConfigByServerId(String serverId) {
        ServerIdentifier serverIdentifier = new ServerIdentifier(GId.asGId(serverId));
        return connectionManager.getClientConfig(serverIdentifier);
    }

    private Optional<OpcuaClient> getOpcuaClientByServerId(String serverId) {
        ServerIdentifier serverIdentifier  = new ServerIdentifier(GId.asGId(serverId));
        return connectionManager.getConnection(serverIdentifier);
    }

}
