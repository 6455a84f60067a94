/*
 * Turns the node mappings whose subscription type is "CyclicRead" into stored subscribed items and
 * into cyclic read definitions run by the cyclic read executor. Nodes are grouped by their read
 * parameters, device type and root node, and each group is capped at a bulk size, so each group
 * becomes one definition that reads many node ids at once. The server's client config must be
 * present to supply the bulk size, and an open connection must be present to supply the namespace
 * table for node id conversion. Removal clears both the repository entries of this type and the
 * matching executor reads.
 */
package com.selvavel.opcua.client.gateway.subscription;

import c8y.ua.ClientConfig;
import c8y.ua.data.CyclicReadParameters;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.cyclicreader.CyclicReadExecutor;
import com.selvavel.opcua.client.gateway.cyclicreader.model.CyclicReadDefinition;
import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;
import com.selvavel.opcua.client.gateway.subscription.model.BaseSubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.CyclicReadGroupKey;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItemId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.galbevo.ua.stack.builtintypes.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("crSubscriptionService")
public class CyclicReadSubscriptionService implements SubscriptionService {

    private static final Logger log = LoggerFactory.getLogger(CyclicReadSubscriptionService.class);

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private CyclicReadExecutor cyclicReadExecutor;

    @Autowired
    private ConnectionManager connectionManager;

    /**
     * The fallback bulk size is used only when the server's client config has no bulk size of its
     * own.
     */
    @Value("${gateway.cyclicRead.defaultBulkSize:1000}")
    private int defaultBulkSize = 1000;

    @Override
    public <T extends BaseSubscriptionData> void applySubscriptions(String serverId, T subscriptionData) {
        // Other data subtypes are ignored without any error.
        if (!(subscriptionData instanceof SubscriptionData)) {
            return;
        }
        Optional<ClientConfig> clientConfig = connectionManager.getClientConfig(ServerIdentifier.of(serverId));
        // A missing config or connection only logs a warning and returns, so nothing is stored or
        // scheduled and the caller gets no exception.
        if (!clientConfig.isPresent()) {
            log.warn("Server not connected: {}", serverId);
            return;
        }
        Collection<SubscribedItem> items = new ArrayList<>();
        Map<CyclicReadGroupKey, List<String>> groupedCyclicReads = new HashMap<>();
        // A single counter is shared by all parameter groups in one call, so it becomes part of
        // every key created after it is incremented.
        AtomicInteger bulkCounter = new AtomicInteger();
        int bulkSize = defaultBulkSize;
        Integer serverConfiguredBulkSize = clientConfig.get().getCyclicReadBulkSize();
        if (Objects.nonNull(serverConfiguredBulkSize)) {
            bulkSize = serverConfiguredBulkSize;
        }

        Optional<OpcuaClient> client = connectionManager.getConnection(ServerIdentifier.of(serverId));
        if (!client.isPresent()) {
            log.warn("Server not connected: {}", serverId);
            return;
        }

        // Each matching node gets both a subscribed item and a place in a read group; non-matching
        // nodes are skipped here.
        for (Map.Entry<String, DataMappingParameters> entry : ((SubscriptionData) subscriptionData).getNodeSubscriptions().entrySet()) {
            if (isCyclicReadSubscription(entry.getValue())) {
                SubscribedItem subscribedItem = SubscribedItem.builder()
                        .deviceTypeId(subscriptionData.getDeviceTypeId())
                        .rootNodeId(subscriptionData.getRootNodeId())
                        .subscribedItemId(new SubscribedItemId(serverId, subscriptionData.getRootNodeId(), entry.getKey(),
                                subscriptionData.getDeviceTypeId()))
                        .mappedActions(entry.getValue().getMappingActions())
                        .subscriptionType(getSubscriptionType())
                        .build();
                items.add(subscribedItem);
                groupCyclicReads((SubscriptionData) subscriptionData, groupedCyclicReads, bulkCounter, bulkSize, entry);
            }
        }

        // Iteration follows HashMap order, so groups reach the executor in no set order.
        for (Map.Entry<CyclicReadGroupKey, List<String>> entry : groupedCyclicReads.entrySet()) {
            CyclicReadParameters cyclicReadParameters = entry.getKey().getParameters();
            // Node id strings are resolved against this server's namespace table before parsing,
            // so indexes are taken from the live connection.
            NodeId[] nodeIds = entry.getValue()
                    .stream()
                    .map(nodeId -> NodeIds.parseNodeId(NodeIds.toNodeId(client.get().getNamespaceTable(), nodeId)))
                    .toArray(NodeId[]::new);
            // One definition per group: the rate becomes a long and the max age a Double.
            cyclicReadExecutor.addCyclicRead(new CyclicReadDefinition(serverId, nodeIds,
                    cyclicReadParameters.getRate().longValue(), Double.valueOf(cyclicReadParameters.getMaxAge()),
                    subscriptionData.getDeviceTypeId(), subscriptionData.getRootNodeId()));
        }

        // Items are stored after all reads are registered; if a conversion above throws, nothing
        // is stored.
        subscriptionRepository.addSubscribedItems(items);
    }

    @Override
    public void removeSubscriptions(String serverId, String deviceTypeId, String rootNodeId) {
        // The repository is cleared for this type before the executor drops the reads for the same
        // device type and root node.
        subscriptionRepository.removeSubscribedNode(serverId, deviceTypeId, rootNodeId, getSubscriptionType());
        cyclicReadExecutor.removeCyclicReads(serverId, deviceTypeId, rootNodeId);
    }

    @Override
    public void removeSubscriptions(String serverId, Collection<String> deviceTypeIds) {
        subscriptionRepository.removeSubscribedItemsForDeviceTypes(serverId, deviceTypeIds, getSubscriptionType());
        // A null root node asks the executor to drop this device type's reads on every root node.
        for (String deviceTypeId : deviceTypeIds) {
            cyclicReadExecutor.removeCyclicReads(serverId, deviceTypeId, null);
        }
    }

    @Override
    public void removeServerSubscriptions(String serverId) {
        subscriptionRepository.removeServerSubscriptions(serverId, getSubscriptionType());
        // Both ids are null so that every cyclic read of the server is removed.
        cyclicReadExecutor.removeCyclicReads(serverId, null, null);
    }

    @Override
    public String getSubscriptionType() {
        return "CyclicRead";
    }

    private boolean isCyclicReadSubscription(DataMappingParameters mappingParameters) {
        // Mappings with no subscription config never count as cyclic reads; the type check ignores
        // case.
        return Objects.nonNull(mappingParameters.getSubscriptionConfig()) && getSubscriptionType().equalsIgnoreCase(mappingParameters.getSubscriptionConfig()
                .getType());
    }

    /**
     * Example with bulk size 2 and three nodes A, B, C that share parameters p and the counter at
     * 0: A creates key (p,0) as [A], B joins it as [A,B], and C finds the list full, raises the
     * counter to 1 and starts (p,1) as [C]. A later node with other parameters q then lands in
     * (q,1), not (q,0).
     */
    private void groupCyclicReads(SubscriptionData subscriptionData, Map<CyclicReadGroupKey, List<String>> groupedCyclicReads,
            AtomicInteger bulkCounter, int bulkSize, Map.Entry<String, DataMappingParameters> entry) {
        CyclicReadParameters cyclicReadParameters = entry.getValue().getSubscriptionConfig().getCyclicReadParameters();
        CyclicReadGroupKey cyclicReadGroupKey = new CyclicReadGroupKey(cyclicReadParameters, subscriptionData.getDeviceTypeId(),
                subscriptionData.getRootNodeId(), bulkCounter.get());
        if (groupedCyclicReads.containsKey(cyclicReadGroupKey)) {
            List<String> bulk = groupedCyclicReads.get(cyclicReadGroupKey);
            // A group that is full is not split again; the node starts a fresh group under the
            // next counter value.
            if (bulk.size() >= bulkSize) {
                cyclicReadGroupKey = getCyclicReadGroupKey(subscriptionData, bulkCounter.incrementAndGet(), cyclicReadParameters);
                groupedCyclicReads.put(cyclicReadGroupKey, new ArrayList<>(Collections.singleton(entry.getKey())));
            } else {
                groupedCyclicReads.get(cyclicReadGroupKey).add(entry.getKey());
            }
        } else {
            groupedCyclicReads.put(cyclicReadGroupKey, new ArrayList<>(Collections.singleton(entry.getKey())));
        }
    }

    /**
     * Builds the same key shape as groupCyclicReads but with an explicit counter value.
     */
    private CyclicReadGroupKey getCyclicReadGroupKey(SubscriptionData subscriptionData, int bulkCounter, CyclicReadParameters cyclicReadParameters) {
        return new CyclicReadGroupKey(cyclicReadParameters, subscriptionData.getDeviceTypeId(),
                subscriptionData.getRootNodeId(), bulkCounter);
    }
}
