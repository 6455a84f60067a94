/*
 * Keeps OPC UA server subscriptions in line with the platform's device types, both on a fixed
 * timer and in response to connection events. Event listeners hand work to `scheduleUpdateAsync`,
 * which runs `doUpdate` on a throwaway thread so the publishing thread is not blocked. `doUpdate`
 * fans out one `UpdateServerSubscriptionTask` per server and waits for all of them. `doUpdate` and
 * `update` are synchronized on this bean, so timed and event-driven rounds never overlap. Connect
 * and reconnect events can also add a fixed model-change event subscription on the server, which
 * runs on the calling thread.
 */
package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.model.NamespaceTableChangedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerReconnectedEvent;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.model.EventMappingParameters;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.subscription.model.DeviceTypeFetchedItems;
import com.selvavel.opcua.client.gateway.subscription.model.NodeEventTypeId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class SubscriptionUpdateScheduler {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionUpdateScheduler.class);

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private UaSubscriptionService uaSubscriptionService;

    @Autowired
    private DeviceTypeFetcherService deviceTypeFetcherService;

    /**
     * Event type id subscribed on the Server node for model-change events; it can be overridden by
     * configuration.
     */
    @Value("${gateway.modelChanges.eventTypeIdToSubscribe:i=2132}")
    private String modelChangesTypeIdToSubscribe;

    /**
     * A fresh connection loads all device types but does not force reapply, so existing
     * subscriptions that are still current are kept.
     */
    @EventListener({ ServerConnectedEvent.class })
    @Order(1)
    public void onServerConnected(ServerConnectedEvent event) {
        log.info("Server {} connected event, schedule update", event.getServerIdentifier());
        scheduleUpdateAsync(event.getServerIdentifier(), true, false);

        // subscribe base model change events
        if (Objects.nonNull(event.getClientConfig()) && event.getClientConfig().isSubscribeModelChangeEventEnabled()) {
            subscribeBaseModelChangeEvents(event.getServerIdentifier());
        }
    }

    /**
     * A namespace table change forces a full reapply, because stored node ids may now resolve to
     * different namespace indexes.
     */
    @EventListener({ NamespaceTableChangedEvent.class })
    public void onNamespaceTableChanged(NamespaceTableChangedEvent event) {
        log.info("Namespace table changed, updating subscription for server: {}", event.getServerId());
        scheduleUpdateAsync(event.getServerId(), true, true);
    }

    /**
     * Passing null as the server means every server known to the gateway is updated. Only changed
     * device types are fetched and nothing is force-reapplied. The first run waits 30 s, and each
     * later run starts the configured delay (default 60000 ms) after the previous run ends.
     */
    @Scheduled(fixedDelayString = "${gateway.subscriptionUpdate.interval:60000}", initialDelay = 30000)
    public synchronized void update() throws ExecutionException, InterruptedException {
        log.info("Update subscriptions for knowing servers");
        doUpdate(null, false, false);
    }

    /**
     * A reconnect forces reapply, so the server's subscriptions are removed and rebuilt from the
     * stored mapping.
     */
    @EventListener({ ServerReconnectedEvent.class })
    public void onServerReconnected(ServerReconnectedEvent reconnectedEvent) {
        log.info("Server reconnected, forcing reapplication of device types for " + reconnectedEvent.getServerIdentifier());
        scheduleUpdateAsync(reconnectedEvent.getServerIdentifier(), true, true);

        // subscribe base model change events
        if (Objects.nonNull(reconnectedEvent.getClientConfig()) && reconnectedEvent.getClientConfig().isSubscribeModelChangeEventEnabled()) {
            subscribeBaseModelChangeEvents(reconnectedEvent.getServerIdentifier());
        }
    }

    /**
     * Builds a single event subscription on the standard Server node for the configured event
     * type, selecting the EventType, Changes and Time fields. It applies it straight through
     * `uaSubscriptionService`. Failures are only logged, so a server that rejects it still gets
     * its device-type update.
     */
    private void subscribeBaseModelChangeEvents(ServerIdentifier serverIdentifier) {
        String serverId = serverIdentifier.getInventoryIdentifier().getValue();

        Map<NodeEventTypeId, EventMappingParameters> baseModelChangeEventSubs = new HashMap<>();
        NodeEventTypeId nodeEventTypeId = new NodeEventTypeId(Identifiers.Server.toString(), modelChangesTypeIdToSubscribe);
        EventMappingParameters eventMappingParameters = new EventMappingParameters(null, Arrays.asList("EventType", "Changes", "Time")); // fixed choice selected
        baseModelChangeEventSubs.put(nodeEventTypeId, eventMappingParameters);

        SubscriptionEventData subscriptionEventData = SubscriptionEventData.builder()
            .serverId(serverId)
            .eventSubscriptions(baseModelChangeEventSubs).build();

        // apply subscriptions
        try {
            uaSubscriptionService.applySubscriptions(serverId, subscriptionEventData);
        } catch (OpcuaClientException | ServerNotConnectedException e) {
            log.error("Failed to subscribe base model change events for server {}", serverIdentifier, e);
        }
    }

    /**
     * A new single-thread pool is created for each call. `shutdown` right after `execute` still
     * lets the queued task run to completion and then frees the thread. The caller returns at
     * once, and the task then waits on `doUpdate`'s lock if another round is running.
     */
    private void scheduleUpdateAsync(ServerIdentifier serverIdentifier, boolean withAllDeviceTypes, boolean forceReapply) {
        ExecutorService asyncExecutor = Executors.newFixedThreadPool(1);
        asyncExecutor.execute(() -> {
            try {
                doUpdate(serverIdentifier, withAllDeviceTypes, forceReapply);
            } catch (ExecutionException | InterruptedException e) {
                log.error("Unable to trigger update subscription for server: {}, Reason: {}", serverIdentifier, e);
            }
        });
        asyncExecutor.shutdown();
    }

    /**
     * Precondition order: credentials first, then the server list. Either check failing ends the
     * round quietly, and the next timer tick tries again.
     */
    private synchronized void doUpdate(ServerIdentifier serverIdentifier, boolean withAllDeviceTypes, boolean forceReapply) throws ExecutionException, InterruptedException {

        if (!platformProvider.isCredentialsAvailable()) {
            log.info("Platform credentials are not available yet, skip updating subscription and will check again in the next round");
            return;
        }

        Collection<ServerIdentifier> servers;

        // A null identifier selects every server from the gateway details; otherwise only the
        // given server is updated.
        if (Objects.isNull(serverIdentifier)) {
            servers = gatewayManager.getGatewayDetails().getServerIdentifiers();
        } else {
            servers = Collections.singleton(serverIdentifier);
        }

        if (CollectionUtils.isEmpty(servers)) {
            log.info("No server connected yet!");
            return;
        }

        // Device types are fetched once and the same `DeviceTypeFetchedItems` is shared by every
        // server's task in this round.
        DeviceTypeFetchedItems deviceTypeFetchedItems = deviceTypeFetcherService.getDeviceTypesToApply(withAllDeviceTypes);
        // Copying into a HashSet drops duplicate identifiers, so no server gets two concurrent
        // tasks. The pool size is one thread per server, and the emptiness check above keeps that
        // size at least one.
        servers = new HashSet<>(servers);
        ExecutorService executor = Executors.newFixedThreadPool(servers.size());
        try {
            Collection<Future<?>> futures = new HashSet<>(servers.size());
            UpdateServerSubscriptionTask updateTask;
            for (ServerIdentifier server : servers) {
                String serverId = server.getInventoryIdentifier().getValue();
                // The task is a prototype bean, so each server gets its own instance and the
                // per-server setters below do not interfere with each other.
                updateTask = appContext.getBean(UpdateServerSubscriptionTask.class);
                updateTask.setServerId(serverId);
                updateTask.setDeviceTypeFetchedItems(deviceTypeFetchedItems);
                updateTask.setForceReapply(forceReapply);
                futures.add(executor.submit(updateTask));
            }

            // Waiting on every future keeps this round, and the lock, held until all servers
            // finish. A failed task is logged and the remaining futures are still awaited.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("Execution of updateTask failed by callable returns {} with error", e.getMessage(), e);
                }
            }
        } finally {
            // Runs even if submission throws, so the pool's threads are always released.
            executor.shutdown();
        }
    }
}
