/*
 * Keeps the set of active cyclic reads, one ReaderTask per definition scheduled at a fixed rate on
 * the "cyclicReadTaskScheduler" pool, and tracks each task's ScheduledFuture keyed by its
 * definition. Adding cancels any equal definition first, and removal cancels the future, either
 * for one definition, for a server/device type/root node filter, for every read, or for all reads
 * of a server when a ServerDisconnectedEvent is published. The rest report the count, the pool's
 * active threads and the mean interval.
 */
package com.selvavel.opcua.client.gateway.cyclicreader;

import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.cyclicreader.model.CyclicReadDefinition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class CyclicReadExecutor {

    private static final Logger log = LoggerFactory.getLogger(CyclicReadExecutor.class);

    @Autowired
    private ApplicationContext context;

    @Autowired
    @Qualifier("cyclicReadTaskScheduler")
    private ThreadPoolTaskScheduler scheduler;

    /**
     * Keyed by CyclicReadDefinition, so its equals and hashCode decide when a new read replaces an
     * existing one.
     */
    Map<CyclicReadDefinition, ScheduledFuture<?>> scheduledReads = new ConcurrentHashMap<>();

    public void addCyclicRead(CyclicReadDefinition read) {
        log.info("Adding cyclic read: " + read);
        // Cancels an equal definition's task first, so re-adding it leaves exactly one scheduled
        // task instead of an untracked one that keeps running.
        removeCyclicRead(read);
        // ReaderTask is prototype-scoped, so each call gets a fresh task whose definition is not
        // shared with other reads.
        ReaderTask readerTask = context.getBean(ReaderTask.class);
        readerTask.setCyclicReadDefinition(read);
        // The long overload treats the interval as the period in milliseconds; the first run
        // starts right away.
        ScheduledFuture<?> scheduledFuture = scheduler.scheduleAtFixedRate(readerTask, read.getInterval());
        scheduledReads.put(read, scheduledFuture);
    }

    public void removeCyclicRead(CyclicReadDefinition read) {
        ScheduledFuture<?> previous = scheduledReads.remove(read);
        if (previous != null) {
            // false lets a read already in progress finish; later runs are stopped.
            previous.cancel(false);
        }
    }

    public void removeAllCyclicReads() {
        log.info("Disabling all cyclic readers");

        Collection<ScheduledFuture<?>> allScheduledReads = scheduledReads.values();
        allScheduledReads.forEach(scheduledFuture -> {
            // Unlike single removal, true interrupts reads that are running now.
            scheduledFuture.cancel(true);
        });
        scheduledReads.clear();
    }

    @EventListener(ServerDisconnectedEvent.class)
    public void removeAllCyclicReadsOnServer(ServerDisconnectedEvent disconnectedEvent) {
        log.info("Server is disconnected, removing cyclic reads if any");

        // Matches the disconnected server's inventory identifier value against each definition's
        // server id, and collects the matches before removing them.
        Collection<CyclicReadDefinition> serverReads = scheduledReads.keySet().stream()
                .filter(read -> disconnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue()
                                    .equals(read.getServerId()))
                .collect(Collectors.toSet());
        serverReads.forEach(this::removeCyclicRead);
    }

    public int getScheduledReadsCount() {
        return scheduledReads.size();
    }

    public int getActiveThreads() {
        return scheduler.getActiveCount();
    }

    public double getAvgInterval() {
        // Without this check the division would be 0.0/0 and return NaN.
        if (scheduledReads.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for(CyclicReadDefinition cyclicReadDefinition: scheduledReads.keySet()) {
            sum += cyclicReadDefinition.getInterval();
        }
        // Example: intervals 1000 and 3000 give 4000 / 2 = 2000.0.
        return sum / scheduledReads.size();
    }

    /**
     * Removes every read of serverId that also matches deviceTypeId and rootNodeId when they are
     * given; null acts as a wildcard.
     */
    public void removeCyclicReads(@NotNull String serverId, @Nullable String deviceTypeId,
            @Nullable String rootNodeId) {
        // Matches are collected first and cancelled in a second pass, so the key set is not
        // changed while it is iterated.
        List<CyclicReadDefinition> toRemove = new LinkedList<>();
        for(CyclicReadDefinition crd: scheduledReads.keySet()) {
            if (matches(crd, serverId, deviceTypeId, rootNodeId)) {
                toRemove.add(crd);
            }
        }
        for (CyclicReadDefinition crd: toRemove) {
            removeCyclicRead(crd);
        }
    }

    private boolean matches(CyclicReadDefinition crd, String serverId, String deviceTypeId,
            String rootNodeId) {
        // serverId must not be null, or equals throws NullPointerException.
        if (!serverId.equals(crd.getServerId())) {
            return false;
        }
        if (deviceTypeId != null && !deviceTypeId.equals(crd.getDeviceTypeId())) {
            return false;
        }
        // Example: ("s1", null, "n1") matches every read of server s1 with root node n1, whatever
        // its device type.
        return rootNodeId == null || rootNodeId.equals(crd.getRootNodeId());
    }

    public Map<CyclicReadDefinition, ScheduledFuture<?>> getScheduledReads() {
        // Returns the live map, not a copy, so changes made through it alter what this executor
        // tracks.
        return scheduledReads;
    }
}
