/*
 * Receives device-control operations by push: one lazily created notification subscriber from the
 * device control API holds a subscription per device id, and each notification whose status is
 * PENDING goes to the operation executor. Subscriptions open when bootstrap reports the gateway
 * device or a server connects, and a server disconnect removes its subscription. The synchronized
 * close and subscribeForOperations(GId) share the subscriber field; close disconnects and nulls
 * it, so the next subscribe fetches a new one. The map is concurrent because the async listeners
 * reach it from other threads.
 */
package com.selvavel.opcua.client.gateway.notification;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.operation.OperationStatus;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.operation.OperationExecutor;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.notification.Subscriber;
import com.selvavel.sdk.client.notification.Subscription;
import com.selvavel.sdk.client.notification.SubscriptionListener;

import javax.annotation.PreDestroy;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class OperationSubscriber {

    private final DeviceControlApi deviceControlApi;
    private final OperationExecutor operationExecutor;
    /**
     * Keyed by device id; close unsubscribes the values but leaves the entries, which later puts
     * overwrite.
     */
    private Map<GId, Subscription<GId>> subscriptions = new ConcurrentHashMap<>();
    private Subscriber<GId, OperationRepresentation> operationSubscriber;

    /**
     * Closes the subscriber and resubscribes all devices that were subscribed before.
     */
    public void resubscribe() {
        log.info("Forced closing COMET connection and resubscribing to devices.");
        // The keys are copied before close so the loop runs over a fixed set while
        // subscribeForOperations writes into the same map.
        var gIdsToResubscribe = new HashSet<>(subscriptions.keySet());
        close();

        for (var gid : gIdsToResubscribe) {
            subscribeForOperations(gid);
        }
    }

    @EventListener
    @Async
    public void subscribeForOperations(BootstrapReadyEvent bootstrapReadyEvent) {
        log.info("Subscribing device operations for device gateway: {}", bootstrapReadyEvent.getGatewayDevice().getId());
        subscribeForOperations(bootstrapReadyEvent.getGatewayDevice().getId());
    }

    @EventListener
    @Async
    @Order
    public void subscribeForOperations(ServerConnectedEvent serverConnectedEvent) {
        log.info("Subscribing device operations for OPCUA Server: {}", serverConnectedEvent.getServerIdentifier());
        final var deviceId = serverConnectedEvent.getServerIdentifier().getInventoryIdentifier();
        subscribeForOperations(deviceId);
    }

    @EventListener
    @Async
    public void unsubscribe(final ServerDisconnectedEvent serverDisconnectedEvent) {
        log.info("Unsubscribing notification for OPCUA server: {}", serverDisconnectedEvent.getServerIdentifier());
        final var deviceId = serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier();
        if (subscriptions.containsKey(deviceId)) {
            // remove returns the subscription it dropped, which is then unsubscribed; an unknown
            // server id does nothing.
            subscriptions.remove(deviceId).unsubscribe();
        }
    }

    @PreDestroy
    public synchronized void close() {
        log.info("Unsubscribing [{}] subscriptions and disconnecting the subscriber...", subscriptions.size());
        subscriptions.values().stream().forEach(Subscription::unsubscribe);
        // The subscriber exists only after the first subscribe, so close before any subscribe
        // skips the disconnect.
        if (!Objects.isNull(this.operationSubscriber)) {
            operationSubscriber.disconnect();
            this.operationSubscriber = null;
        }
        log.info("Subscriber disconnected");
    }

    /**
     * Package-private and synchronized so it cannot interleave with close over the subscriber
     * field. A failed subscribe is only logged and leaves no map entry, so resubscribe will not
     * retry that device.
     */
    synchronized void subscribeForOperations(GId deviceId) {
        if (Objects.isNull(this.operationSubscriber)) {
            this.operationSubscriber = deviceControlApi.getNotificationsSubscriber();
        }
        try {
            final Subscription<GId> subscription = operationSubscriber
                    .subscribe(deviceId, new SubscriptionListener<GId, OperationRepresentation>() {
                        @Override
                        public void onNotification(Subscription<GId> subscription, OperationRepresentation notification) {
                            if (log.isDebugEnabled()) {
                                log.debug("Received operation: {} for device {}", notification, subscription.getObject());
                            }
                            // Only PENDING operations, matched ignoring case, are executed; any
                            // other status, or a null status, is ignored.
                            if (OperationStatus.PENDING.name().equalsIgnoreCase(notification.getStatus())) {
                                operationExecutor.submit(notification);
                            }
                        }

                        @Override
                        public void onError(Subscription<GId> subscription, Throwable ex) {
                            log.error("Error on subscription of device {}", subscription.getObject(), ex);
                        }
                    });
            subscriptions.put(deviceId, subscription);
        } catch (Exception e) {
            log.warn("Unable to subscribe to comet session!", e);
        }
    }
}
