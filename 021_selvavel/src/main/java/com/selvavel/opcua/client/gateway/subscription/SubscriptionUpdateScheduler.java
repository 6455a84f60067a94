/*
 * Keeps the subscriptions on UA servers up to date by running one update task per server. Spring
 * events (connect, reconnect, namespace table change) and a fixed-delay schedule both lead into
 * doUpdate. Event handlers pass the work to a one-thread executor so the listener returns at once.
 * The scheduled run calls doUpdate directly. doUpdate works on one server or on every server the
 * gateway knows, fans the work out to a thread pool and waits for every task. On connect and
 * reconnect it also subscribes the Server node to model change events when the client config
 * enables this.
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

    private final static Logger log = LoggerFactory.getLogger(SubscriptionUpdateScheduler.class);

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private UaSubscriptionService uaSubscriptionService;

    /**
     * Event type node id string, overridable by property, used as the event-type half of the
     * NodeEventTypeId built in subscribeBaseModelChangeEvents.
     */
    @Value("${gateway.modelChanges.eventTypeIdToSubscribe:i=2132}")
    private String modelChangesTypeIdToSubscribe;

    /**
     * Order(1) ranks this handler among listeners of the same event, with lower values running
     * first. The update it queues runs asynchronously, so it may finish after the model-change
     * subscription below.
     */
    @EventListener({ ServerConnectedEvent.class })
    @Order(1)
    public void onServerConnected(ServerConnectedEvent event) {
        log.info("Server {} connected event, schedule update", event.getServerIdentifier());
        // A fresh connect passes false, while reconnect and namespace table changes pass true to
        // force reapplication.
        scheduleUpdateAsync(event.getServerIdentifier(), false);
        if (Objects.nonNull(event.getClientConfig()) && event.getClientConfig().isSubscribeModelChangeEventEnabled()) {
            subscribeBaseModelChangeEvents(event.getServerIdentifier());
        }
    }

    @EventListener({ NamespaceTableChangedEvent.class })
    public void onNamespaceTableChanged(final NamespaceTableChangedEvent event) {
        log.info("Namespace table changed, updating subscription for server: {}", event.getServerId());
        // Forced, because subscriptions applied earlier were built against the previous namespace
        // table.
        scheduleUpdateAsync(event.getServerId(), true);
    }

    /**
     * periodically applies subscriptions for all known servers
     */
    @Scheduled(fixedDelayString = "${gateway.subscriptionUpdate.interval:60000}", initialDelay = 30000)
    public synchronized void update() throws ExecutionException, InterruptedException {
        log.info("Update subscriptions for knowing servers");
        doUpdate(null, false);
    }

    @EventListener({ ServerReconnectedEvent.class })
    public void onServerReconnected(ServerReconnectedEvent reconnectedEvent) {
        log.info("Server reconnected, forcing reapplication of device types for "
                + reconnectedEvent.getServerIdentifier());
        scheduleUpdateAsync(reconnectedEvent.getServerIdentifier(), true);
        if (Objects.nonNull(reconnectedEvent.getClientConfig())
                && reconnectedEvent.getClientConfig().isSubscribeModelChangeEventEnabled()) {
            subscribeBaseModelChangeEvents(reconnectedEvent.getServerIdentifier());
        }
    }

    /**
     * Builds a single subscription entry: the Server node paired with the configured event type,
     * selecting the EventType, Changes and Time fields. Failures are logged, not rethrown, so the
     * event listener still completes.
     */
    private void subscribeBaseModelChangeEvents(final ServerIdentifier serverIdentifier) {
        final String serverId = serverIdentifier.getInventoryIdentifier().getValue();
        final Map<NodeEventTypeId, EventMappingParameters> baseModelChangeEventSubs = new HashMap<>();
        final NodeEventTypeId nodeEventTypeId = new NodeEventTypeId(Identifiers.Server.toString(),
                modelChangesTypeIdToSubscribe);
        final EventMappingParameters eventMappingParameters = new EventMappingParameters(null,
                Arrays.asList("EventType", "Changes", "Time"));
        baseModelChangeEventSubs.put(nodeEventTypeId, eventMappingParameters);
        final SubscriptionEventData subscriptionEventData = SubscriptionEventData.builder().serverId(serverId)
                .eventSubscriptions(baseModelChangeEventSubs)
                .build();
        try {
            uaSubscriptionService.applySubscriptions(serverId, subscriptionEventData);
        } catch (OpcuaClientException | ServerNotConnectedException e) {
            log.error("Failed to subscribe base model change events for server {}", serverIdentifier, e);
        }
    }

    /**
     * Creates a new single-thread executor on each call. Calling shutdown right after execute
     * still lets the queued task run, then the thread ends. The caller never waits for the result.
     */
    private void scheduleUpdateAsync(final ServerIdentifier serverIdentifier, final boolean forceReapply) {
        final ExecutorService asyncExecutor = Executors.newFixedThreadPool(1);
        asyncExecutor.execute(() -> {
            try {
                doUpdate(serverIdentifier, forceReapply);
            } catch (final ExecutionException | InterruptedException e) {
                log.error("Unable to trigger update subscription for server: {}, Reason: {}", serverIdentifier, e);
            }
        });
        // Let the submitted task finish, then release the worker thread
        asyncExecutor.shutdown();
    }

    /**
     * Synchronized like update(), so a scheduled pass and event-driven passes never overlap and
     * later calls block until the current pass ends. Without platform credentials it returns
     * before touching any server.
     */
    private synchronized void doUpdate(final ServerIdentifier serverIdentifier, final boolean forceReapply) throws ExecutionException, InterruptedException {
        if (!platformProvider.isCredentialsAvailable()) {
            log.info(
                    "Platform credentials are not available yet, skip updating subscription and will check again in the next round");
            return;
        }
        Collection<ServerIdentifier> servers;
        if (Objects.isNull(serverIdentifier)) {
            servers = gatewayManager.getGatewayDetails().getServerIdentifiers();
        } else {
            servers = Collections.singleton(serverIdentifier);
        }
        // Covers both a null and an empty collection from the gateway details.
        if (CollectionUtils.isEmpty(servers)) {
            log.info("No server connected yet!");
        } else {
            // Copying into a HashSet removes duplicate identifiers before sizing the pool, so 3
            // distinct servers give 3 threads and each task gets its own thread.
            servers = new HashSet<>(servers);
            final ExecutorService executor = Executors.newFixedThreadPool(servers.size());
            try {
                final Collection<Future<?>> futures = new HashSet<>(servers.size());
                for (final ServerIdentifier server : servers) {
                    final String serverId = server.getInventoryIdentifier().getValue();
                    // The task bean comes from the application context and is given its server id
                    // and force flag before it is submitted.
                    final UpdateServerSubscriptionTask updateTask = appContext.getBean(UpdateServerSubscriptionTask.class);
                    updateTask.setServerId(serverId);
                    updateTask.setForceReapply(forceReapply);
                    futures.add(executor.submit(updateTask));
                }
                // Waits for every task. A failure is logged and the loop goes on to the remaining
                // futures, so one failing server does not stop the wait on the others.
                for (final Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (final Exception e) {
                        log.error("Execution of updateTask failed by callable returns {} with error", e.getMessage(), e);
                    }
                }
            } finally {
                // In finally, so the pool threads are released even if building or submitting a
                // task throws. Running tasks are not cancelled.
                executor.shutdown();
            }
        }
    }
}
