/*
 * Polls the platform's notification channel for device operations and passes every notification
 * whose status is PENDING (case-insensitive) to OperationExecutor.submit. Notifications with any
 * other status are ignored. One notification subscriber is created lazily from DeviceControlApi
 * and shared by all devices, and each device id keeps its own subscription in a concurrent map.
 * Bootstrap and server-connect events subscribe the gateway device or the server's inventory id,
 * and server-disconnect events remove that id. resubscribe tears everything down and subscribes
 * the same ids again; OperationExecutor calls it after an operation JSON parse error.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OperationSubscriber {

    private final DeviceControlApi deviceControlApi;
    private final OperationExecutor operationExecutor;
    /**
     * Keyed by device id. A later subscribe for the same id replaces the stored subscription.
     */
    private Map<GId, Subscription<GId>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Shared by every device subscription. It is created on the first subscribe and disconnected
     * in close.
     */
    private Subscriber<GId, OperationRepresentation> operationSubscriber;

    public void resubscribe() {
        log.info("Forced closing COMET connection and resubscribing to devices.");
        // The ids are copied before close runs, so they survive the teardown. Each id is then
        // subscribed again, and put overwrites its old map entry.
        final Set<GId> gIdsToResubscribe = new HashSet<>(subscriptions.keySet());
        close();
        for (GId gid : gIdsToResubscribe) {
            subscribeForOperations(gid);
        }
    }

    @Async
    public Subscription<GId> subscribeForOperations(BootstrapReadyEvent bootstrapReadyEvent) {
        log.info("Subscribing device operations for device gateway: {}", bootstrapReadyEvent.getGatewayDevice().getId());
        return subscribeForOperations(bootstrapReadyEvent.getGatewayDevice().getId());
    }

    @Async
    @Order
    public Subscription<GId> subscribeForOperations(ServerConnectedEvent serverConnectedEvent) {
        log.info("Subscribing device operations for OPCUA Server: {}", serverConnectedEvent.getServerIdentifier());
        GId deviceId = serverConnectedEvent.getServerIdentifier().getInventoryIdentifier();
        return subscribeForOperations(deviceId);
    }

    @Async
    public Boolean unsubscribe(ServerDisconnectedEvent serverDisconnectedEvent) {
        log.info("Unsubscribing notification for OPCUA server: {}", serverDisconnectedEvent.getServerIdentifier());
        GId deviceId = serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier();
        // Returns false when no subscription is stored for the server, for example when the
        // earlier subscribe failed and returned null.
        if (subscriptions.containsKey(deviceId)) {
            subscriptions.remove(deviceId).unsubscribe();
            return true;
        }
        return false;
    }

    @PreDestroy
    public void close() {
        log.info("Unsubscribing [{}] subscriptions and disconnecting the subscriber...", subscriptions.size());
        // Entries remain in the map after being unsubscribed. Only resubscribe or unsubscribe
        // replace or remove them.
        subscriptions.values().stream().forEach(Subscription::unsubscribe);
        if (!Objects.isNull(operationSubscriber)) {
            operationSubscriber.disconnect();
        }
        log.info("Subscriber disconnected");
    }

    Subscription<GId> subscribeForOperations(GId deviceId) {
        // The lock covers only the lazy creation, so concurrent @Async callers end up with a
        // single subscriber. The subscribe call itself runs outside the lock.
        synchronized (this) {
            if (Objects.isNull(operationSubscriber)) {
                operationSubscriber = deviceControlApi.getNotificationsSubscriber();
            }
        }
        try {
            Subscription<GId> subscription = operationSubscriber.subscribe(deviceId, new SubscriptionListener<GId, OperationRepresentation>() {

                @Override
                public void onNotification(Subscription<GId> subscription, OperationRepresentation notification) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received operation: {} for device {}", notification, subscription.getObject());
                    }
                    // Only PENDING operations reach the executor, which checks the status again
                    // before running the operation.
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
            return subscription;
        } catch (Exception e) {
            log.warn("Unable to subscribe to comet session!", e);
            return null;
        }
    }

    @Autowired
    public OperationSubscriber(DeviceControlApi deviceControlApi, OperationExecutor operationExecutor) {
        this.deviceControlApi = deviceControlApi;
        this.operationExecutor = operationExecutor;
    }
}
