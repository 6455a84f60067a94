// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.MonitoredItemBase;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.MonitoringMode;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemServiceOperationResult;
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemSynchronizationException;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription;
import org.eclipse.milo.opcua.stack.core.Stack;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subscription: settings, monitored items and listeners. Items added before the subscription
 * is added to a client are created on the server together with it; later ones at once. When the
 * server loses the subscription (e.g. after a reconnect that could not transfer it), it is
 * created again with the same items and client handles, and onAfterCreate tells the new id.
 * onTimeout is told once when no keep-alive came for (keep-alive count + 1) publishing intervals
 * (x 1.25, Milo's watchdog), also while the session is gone, until the next keep-alive.
 */
public class Subscription {

    private static final Logger log = LoggerFactory.getLogger(Subscription.class);

    private MonitoringMode monitoringMode = MonitoringMode.Reporting;
    private double publishingIntervalMillis = 1000;
    private TimestampsToReturn timestampsToReturn = TimestampsToReturn.Both;
    private Long maxKeepAliveCount;
    private Long lifetimeCount;
    private Integer notificationBufferSize;
    private boolean recreateFailedItems;

    private final List<SubscriptionNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final List<SubscriptionAliveListener> aliveListeners = new CopyOnWriteArrayList<>();
    /** Items by client handle once added to the server side; pending ones before that. */
    private final Map<UnsignedInteger, MonitoredItem> items = new LinkedHashMap<>();
    private final List<MonitoredItem> pendingItems = new ArrayList<>();

    private volatile OpcUaSubscription miloSubscription;
    private volatile EncodingContext encodingContext;

    private volatile ScheduledFuture<?> watchdog;
    private volatile long lastAliveNanos;
    private volatile boolean timedOut;

    public void setMonitoringMode(MonitoringMode monitoringMode) {
        this.monitoringMode = monitoringMode;
    }

    public void setPublishingInterval(long interval, TimeUnit unit) {
        this.publishingIntervalMillis = unit.toMicros(interval) / 1000.0;
    }

    public void setTimestampsToReturn(TimestampsToReturn timestampsToReturn) {
        this.timestampsToReturn = timestampsToReturn;
    }

    public void setMaxKeepAliveCount(Long maxKeepAliveCount) {
        this.maxKeepAliveCount = maxKeepAliveCount;
    }

    public void setLifetimeCount(Long lifetimeCount) {
        this.lifetimeCount = lifetimeCount;
    }

    /**
     * Kept for the caller; the server's own queues bound what is buffered.
     */
    public void setNotificationBufferSize(Integer notificationBufferSize) {
        this.notificationBufferSize = notificationBufferSize;
    }

    /**
     * When true, items the server refused are tried again at each keep-alive.
     */
    public void setRecreateFailedItems(boolean recreateFailedItems) {
        this.recreateFailedItems = recreateFailedItems;
    }

    public void addNotificationListener(SubscriptionNotificationListener listener) {
        notificationListeners.add(listener);
    }

    public void addAliveListener(SubscriptionAliveListener listener) {
        aliveListeners.add(listener);
    }

    /**
     * The id the server gave the subscription, or null before it is created.
     */
    public UnsignedInteger getSubscriptionId() {
        OpcUaSubscription s = miloSubscription;
        return s == null ? null : s.getSubscriptionId().map(MiloTypes::fromMilo).orElse(null);
    }

    public synchronized MonitoredItem[] getItems() {
        List<MonitoredItem> all = new ArrayList<>(items.values());
        all.addAll(pendingItems);
        return all.toArray(new MonitoredItem[0]);
    }

    public synchronized MonitoredItemBase getItem(UnsignedInteger clientHandle) {
        return items.get(clientHandle);
    }

    /**
     * Adds items; on a subscription that exists on the server they are created there at once.
     * Items the server refuses stay in the subscription; their failure is logged.
     */
    public void addItems(MonitoredItem... newItems) throws ServiceException, StatusException {
        OpcUaSubscription s;
        synchronized (this) {
            s = miloSubscription;
            if (s == null) {
                pendingItems.addAll(Arrays.asList(newItems));
                return;
            }
            for (MonitoredItem item : newItems) {
                s.addMonitoredItem(item.miloItem(monitoringMode));
                item.updateClientHandle();
                items.put(item.getClientHandle(), item);
            }
        }
        synchronizeItems(s);
    }

    public void removeItems(MonitoredItemBase... toRemove) throws ServiceException, StatusException {
        OpcUaSubscription s;
        synchronized (this) {
            s = miloSubscription;
            for (MonitoredItemBase item : toRemove) {
                pendingItems.remove(item);
                if (items.remove(item.getClientHandle()) != null && s != null) {
                    s.removeMonitoredItem(((MonitoredItem) item).getMiloItem());
                }
            }
        }
        if (s != null) {
            synchronizeItems(s);
        }
    }

    private void synchronizeItems(OpcUaSubscription s) throws ServiceException {
        try {
            s.synchronizeMonitoredItems();
        } catch (MonitoredItemSynchronizationException e) {
            List<MonitoredItemServiceOperationResult> results = new ArrayList<>(e.getCreateResults());
            results.addAll(e.getDeleteResults());
            for (MonitoredItemServiceOperationResult r : results) {
                if (r.serviceResult() != null && r.serviceResult().isBad()) {
                    throw new ServiceException(MiloTypes.fromMilo(r.serviceResult()),
                            "Monitored item service failed: " + MiloTypes.fromMilo(r.serviceResult()).getName(), e);
                }
                r.operationResult().filter(sc -> sc.isBad()).ifPresent(sc -> log.warn("Monitored item {} failed: {}",
                        r.monitoredItem().getReadValueId().getNodeId(), MiloTypes.fromMilo(sc)));
            }
        } catch (UaException e) {
            throw MiloTypes.serviceException("Unable to synchronize monitored items", e);
        }
    }

    /**
     * Creates the subscription and its pending items on the server (called by UaClient).
     */
    void create(OpcUaClient client) throws ServiceException {
        OpcUaSubscription s = new OpcUaSubscription(client, publishingIntervalMillis);
        if (lifetimeCount != null) {
            s.setLifetimeCount(UInteger.valueOf(lifetimeCount));
        }
        if (maxKeepAliveCount != null) {
            s.setMaxKeepAliveCount(UInteger.valueOf(maxKeepAliveCount));
        }
        s.setSubscriptionListener(new Listener());
        encodingContext = client.getStaticEncodingContext();
        try {
            s.create();
        } catch (UaException e) {
            throw MiloTypes.serviceException("Unable to create subscription", e);
        }
        synchronized (this) {
            miloSubscription = s;
            for (MonitoredItem item : pendingItems) {
                s.addMonitoredItem(item.miloItem(monitoringMode));
                item.updateClientHandle();
                items.put(item.getClientHandle(), item);
            }
            pendingItems.clear();
        }
        synchronizeItems(s);
        startWatchdog();
        fireAfterCreate();
    }

    /**
     * Creates the subscription and all its items again on a new connection (called by UaClient
     * after a manual reconnect). The items get new client handles.
     */
    void recreate(OpcUaClient client) throws ServiceException {
        synchronized (this) {
            for (MonitoredItem item : items.values()) {
                item.resetMiloItem();
                pendingItems.add(item);
            }
            items.clear();
            miloSubscription = null;
        }
        create(client);
    }

    /**
     * Deletes the subscription on the server (called by UaClient).
     */
    StatusCode delete() throws ServiceException {
        OpcUaSubscription s = miloSubscription;
        if (s == null) {
            return StatusCode.GOOD;
        }
        try {
            s.delete();
            return StatusCode.GOOD;
        } catch (UaException e) {
            return MiloTypes.fromMilo(e.getStatusCode());
        } finally {
            miloSubscription = null;
            stopWatchdog();
        }
    }

    private void startWatchdog() {
        stopWatchdog();
        lastAliveNanos = System.nanoTime();
        timedOut = false;
        long period = Math.max(1, Math.round(publishingIntervalMillis));
        watchdog = Stack.sharedScheduledExecutor().scheduleWithFixedDelay(this::checkAlive, period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the keep-alive checks (the subscription is deleted or its client disconnected).
     */
    void stopWatchdog() {
        ScheduledFuture<?> w = watchdog;
        watchdog = null;
        if (w != null) {
            w.cancel(false);
        }
    }

    private void checkAlive() {
        OpcUaSubscription s = miloSubscription;
        if (s == null) {
            return;
        }
        double interval = s.getRevisedPublishingInterval().orElse(publishingIntervalMillis);
        long keepAlive = s.getRevisedMaxKeepAliveCount().map(UInteger::longValue)
                .orElse(maxKeepAliveCount == null ? 10L : maxKeepAliveCount);
        if (System.nanoTime() - lastAliveNanos > TimeUnit.MILLISECONDS.toNanos(Math.round(interval * (keepAlive + 1) * 1.25))) {
            fireTimeout();
        }
    }

    private void fireTimeout() {
        if (timedOut) {
            return;
        }
        timedOut = true;
        for (SubscriptionAliveListener l : aliveListeners) {
            l.onTimeout(this);
        }
    }

    private void fireAfterCreate() {
        for (SubscriptionAliveListener l : aliveListeners) {
            l.onAfterCreate(this);
        }
    }

    private void fireAlive() {
        lastAliveNanos = System.nanoTime();
        timedOut = false;
        for (SubscriptionAliveListener l : aliveListeners) {
            l.onAlive(this);
        }
    }

    private void fireError(Object notification, Exception e) {
        for (SubscriptionNotificationListener l : notificationListeners) {
            l.onError(this, notification, e);
        }
    }

    private final class Listener implements OpcUaSubscription.SubscriptionListener {

        @Override
        public void onDataReceived(OpcUaSubscription s, List<OpcUaMonitoredItem> miloItems,
                                   List<org.eclipse.milo.opcua.stack.core.types.builtin.DataValue> values) {
            for (int i = 0; i < miloItems.size(); i++) {
                Object item = miloItems.get(i).getUserObject().orElse(null);
                if (!(item instanceof MonitoredDataItem)) {
                    continue;
                }
                DataValue value = MiloTypes.fromMilo(values.get(i), encodingContext);
                for (SubscriptionNotificationListener l : notificationListeners) {
                    try {
                        l.onDataChange(Subscription.this, (MonitoredDataItem) item, value);
                    } catch (RuntimeException e) {
                        fireError(value, e);
                    }
                }
            }
            fireAlive();
        }

        @Override
        public void onEventReceived(OpcUaSubscription s, List<OpcUaMonitoredItem> miloItems,
                                    List<org.eclipse.milo.opcua.stack.core.types.builtin.Variant[]> fields) {
            for (int i = 0; i < miloItems.size(); i++) {
                Object item = miloItems.get(i).getUserObject().orElse(null);
                if (!(item instanceof MonitoredEventItem)) {
                    continue;
                }
                Variant[] eventFields = MiloTypes.fromMilo(fields.get(i), encodingContext);
                for (SubscriptionNotificationListener l : notificationListeners) {
                    try {
                        l.onEvent(Subscription.this, (MonitoredEventItem) item, eventFields);
                    } catch (RuntimeException e) {
                        fireError(eventFields, e);
                    }
                }
            }
            fireAlive();
        }

        @Override
        public void onKeepAliveReceived(OpcUaSubscription s) {
            fireAlive();
            if (recreateFailedItems && !s.isMonitoredItemsSynchronized()) {
                CompletableFuture.runAsync(() -> {
                    try {
                        synchronizeItems(s);
                    } catch (ServiceException e) {
                        log.warn("Unable to recreate failed items: {}", e.getMessage());
                    }
                });
            }
        }

        @Override
        public void onNotificationDataLost(OpcUaSubscription s) {
            for (SubscriptionNotificationListener l : notificationListeners) {
                l.onBufferOverflow(Subscription.this, null, new ExtensionObject[0]);
            }
        }

        @Override
        public void onWatchdogTimerElapsed(OpcUaSubscription s) {
            fireTimeout();
        }

        @Override
        public void onStatusChanged(OpcUaSubscription s, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode status) {
            StatusCode sc = MiloTypes.fromMilo(status);
            if (sc.isBad()) {
                fireError(sc, new StatusException(sc, "Subscription status changed: " + sc.getName()));
            }
        }

        @Override
        public void onTransferFailed(OpcUaSubscription s, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode status) {
            log.info("Subscription {} was not transferred ({}), creating it again", s.getSubscriptionId().orElse(null),
                    MiloTypes.fromMilo(status).getName());
            CompletableFuture.runAsync(() -> {
                try {
                    s.create();
                    synchronizeItems(s);
                    fireAfterCreate();
                } catch (UaException | ServiceException e) {
                    fireError(null, e);
                }
            });
        }
    }
}
