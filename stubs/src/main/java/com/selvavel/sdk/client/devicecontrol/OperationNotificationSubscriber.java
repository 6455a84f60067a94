// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.operation.OperationCollectionRepresentation;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.notification.Subscriber;
import com.selvavel.sdk.client.notification.Subscription;
import com.selvavel.sdk.client.notification.SubscriptionListener;

import jakarta.ws.rs.core.MediaType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation notifications by long polling /notification/operations. Each subscription has a
 * thread that first asks for the current position ("last"), then asks again and again for the
 * operations created or changed after it, which the platform holds back for up to 30 s until
 * there are some. Errors go to the listener, and the poll is retried after a second until the
 * subscription ends.
 */
public class OperationNotificationSubscriber implements Subscriber<GId, OperationRepresentation> {

    private static final Logger log = LoggerFactory.getLogger(OperationNotificationSubscriber.class);

    private static final String NOTIFICATIONS = "/notification/operations";
    private static final long POLL_TIMEOUT_MILLIS = 30_000;
    private static final long RETRY_DELAY_MILLIS = 1_000;

    private final RestConnector rest;
    private final Set<OperationSubscription> subscriptions = ConcurrentHashMap.newKeySet();

    public OperationNotificationSubscriber(RestConnector rest) {
        this.rest = rest;
    }

    @Override
    public Subscription<GId> subscribe(GId deviceId, SubscriptionListener<GId, OperationRepresentation> listener) {
        OperationSubscription subscription = new OperationSubscription(deviceId, listener);
        subscriptions.add(subscription);
        subscription.thread.start();
        return subscription;
    }

    @Override
    public void disconnect() {
        subscriptions.forEach(OperationSubscription::unsubscribe);
    }

    private class OperationSubscription implements Subscription<GId>, Runnable {

        private final GId deviceId;
        private final SubscriptionListener<GId, OperationRepresentation> listener;
        private final Thread thread;
        private volatile boolean active = true;

        OperationSubscription(GId deviceId, SubscriptionListener<GId, OperationRepresentation> listener) {
            this.deviceId = deviceId;
            this.listener = listener;
            this.thread = new Thread(this, "operation-notifications-" + deviceId.getValue());
            this.thread.setDaemon(true);
        }

        @Override
        public GId getObject() {
            return deviceId;
        }

        @Override
        public void unsubscribe() {
            active = false;
            subscriptions.remove(this);
            thread.interrupt();
        }

        @Override
        public void run() {
            String base = NOTIFICATIONS + "?deviceId=" + RestConnector.encode(deviceId.getValue());
            Long last = null;
            while (active) {
                try {
                    if (last == null) {
                        last = lastOf(rest.get(base, MediaType.APPLICATION_JSON_TYPE, OperationCollectionRepresentation.class), null);
                        continue;
                    }
                    OperationCollectionRepresentation page = rest.get(base + "&after=" + last + "&timeout=" + POLL_TIMEOUT_MILLIS,
                            MediaType.APPLICATION_JSON_TYPE, OperationCollectionRepresentation.class);
                    last = lastOf(page, last);
                    for (OperationRepresentation operation : page.getOperations()) {
                        if (active) {
                            deliver(operation);
                        }
                    }
                } catch (RuntimeException e) {
                    if (!active) {
                        break;
                    }
                    listener.onError(this, e);
                    try {
                        Thread.sleep(RETRY_DELAY_MILLIS);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            log.debug("Operation notifications for device {} ended", deviceId);
        }

        private void deliver(OperationRepresentation operation) {
            try {
                listener.onNotification(this, operation);
            } catch (RuntimeException e) {
                log.warn("Listener failed on operation {} of device {}", operation.getId(), deviceId, e);
            }
        }

        private Long lastOf(OperationCollectionRepresentation page, Long fallback) {
            Object last = page == null ? null : page.getProperty("last");
            return last instanceof Number ? Long.valueOf(((Number) last).longValue()) : fallback;
        }
    }
}
