/*
 * Exposes gateway health over JMX through Spring's managed-resource annotations and keeps
 * per-server state that other components push in. Connection status, failed-attempt counts,
 * configurations and subscription update times live in concurrent maps keyed by server name or id.
 * addServer registers a server as disconnected, markServerConnected sets it connected and resets
 * its failure count to zero, increaseFailedConnectionAttemptsForServer counts failures, and
 * removeServer drops the configuration while leaving a false status entry. Queue and thread
 * figures are read on demand from injected queued repositories or from beans looked up in the
 * application context.
 */
package com.selvavel.opcua.client.gateway.jmx;

import c8y.ua.ClientConfig;

import com.selvavel.model.JSONBase;
import com.selvavel.opcua.client.gateway.cyclicreader.CyclicReadExecutor;
import com.selvavel.opcua.client.gateway.mappingsexecution.MappingsExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.gateway.platform.repository.MeasurementRepository;
import com.selvavel.opcua.client.gateway.platform.repository.QueuedRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class ServerMonitoringMBean {
    private static final Logger log = LoggerFactory.getLogger(ServerMonitoringMBean.class);

    /**
     * Only membership is read back, through isServerConfigured; the stored configurations are not
     * otherwise used in this class.
     */
    private Map<String, ClientConfig> serversConfigMap = new ConcurrentHashMap<>();
    private Map<String, Boolean> connectionStatusMap = new ConcurrentHashMap<>();
    private Map<String, Integer> failedConnectionAttemptsMap = new ConcurrentHashMap<>();

    private Map<String, Date> serverSubscriptionUpdateTimeMap = new ConcurrentHashMap<>();

    private Boolean gatewayStarted = false;

    @Autowired
    private ThreadCountProvider threadCountProvider;

    @Autowired
    List<QueuedRepository<?>> repositories;

    @Autowired
    private ApplicationContext ctx;

    @ManagedAttribute
    public Map<String, Boolean> getConnectionStatusMap() {
        // Returns the live map rather than a copy, so readers see later changes.
        return connectionStatusMap;
    }

    @ManagedOperation
    public Boolean isServerConnected(String serverName) {
        // Servers never registered report false instead of null.
        return connectionStatusMap.getOrDefault(serverName, false);
    }

    @ManagedOperation
    public Boolean isServerConfigured(String serverName) {
        return serversConfigMap.containsKey(serverName);
    }

    @ManagedAttribute
    public Boolean getGatewayStarted() {
        return gatewayStarted;
    }

    @ManagedOperation
    public Integer getFailedConnectionAttemptsSinceLastSuccess(String serverName) {
        // Returns null for a server that has neither connected nor failed yet; after a successful
        // connection it reports 0.
        return failedConnectionAttemptsMap.get(serverName);
    }

    @ManagedOperation
    public void performGC() {
        // Only a request to the JVM, which may ignore it.
        System.gc();
    }

    @ManagedOperation
    public Date getLastUpdateSubscriptionTime(String serverId) {
        // Null until serverSubscriptionUpdateCompleted has been called for this id.
        return serverSubscriptionUpdateTimeMap.get(serverId);
    }

    @ManagedAttribute
    public String getRepositoriesStatistics() {
        StringBuilder sb = new StringBuilder();
        for (QueuedRepository repository : repositories) {
            sb.append(repository.getClass().getName())
                    .append(": ")
                    .append(repository.getQueueSize()).append("\n");
        }
        return sb.toString();
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryQueueSize() {
        // Returns the first AlarmRepository found, or null when none is among the injected
        // repositories; the measurement and event getters below follow the same pattern.
        for (QueuedRepository repository : repositories) {
            if (repository instanceof AlarmRepository) {
                return repository.getQueueSize();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof AlarmRepository) {
                return repository.getActiveThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof AlarmRepository) {
                return repository.getQueuedThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryQueueSize() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository) {
                return repository.getQueueSize();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository) {
                return repository.getActiveThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository) {
                return repository.getQueuedThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryQueueSize() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository) {
                return repository.getQueueSize();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository) {
                return repository.getActiveThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository) {
                return repository.getQueuedThreads();
            }
        }
        return null;
    }

    @ManagedAttribute
    public Integer getCyclicReadActiveThreads() {
        // Looks the bean up on every read, so it has to exist in the context when the attribute is
        // queried; getBean throws otherwise.
        return ctx.getBean(CyclicReadExecutor.class).getActiveThreads();
    }

    @ManagedAttribute
    public Integer getMappingExecutorActiveThreads() {
        return ctx.getBean(MappingsExecutor.class).getActiveThreads();
    }

    @ManagedAttribute
    public Integer getMappingExecutorQueuedThreads() {
        return ctx.getBean(MappingsExecutor.class).getQueuedThreads();
    }

    @ManagedAttribute
    public String getThreadPoolsCount() {
        // Serialises the thread-count provider's result to a JSON string so JMX clients receive
        // plain text.
        return JSONBase.getJSONGenerator().forValue(threadCountProvider.getThreadCount());
    }

    @ManagedAttribute
    public String getHeapSpaceInfo() {
        return JSONBase.getJSONGenerator().forValue(HeapSpaceInfo.get());
    }

    public void setGatewayStarted(Boolean gatewayStarted) {
        this.gatewayStarted = gatewayStarted;
    }

    public void addServer(String serverName, ClientConfig config) {
        log.debug("server added: " + serverName);
        serversConfigMap.put(serverName, config);
        connectionStatusMap.put(serverName, false);
    }

    public void removeServer(String serverName) {
        log.debug("server removed: " + serverName);
        serversConfigMap.remove(serverName);
        // The status entry stays as false, so isServerConnected still answers false rather than
        // falling back to the default.
        markServerDisconnected(serverName);
    }

    public void markServerConnected(String serverName) {
        log.debug("Marking server {} as connected", serverName);
        connectionStatusMap.put(serverName, true);
        failedConnectionAttemptsMap.put(serverName, 0);
    }

    public void markServerDisconnected(String serverName) {
        connectionStatusMap.put(serverName, false);
    }

    /**
     * Synchronized so the read and the put act as one step against other calls of this method; the
     * first failure for an unknown server stores 1.
     */
    public synchronized void increaseFailedConnectionAttemptsForServer(String serverName) {
        log.info("Increasing failed connection attempts for server {}", serverName);
        Integer increased = failedConnectionAttemptsMap.getOrDefault(serverName, 0) + 1;
        log.info("failed attempts = {}", increased);
        failedConnectionAttemptsMap.put(serverName, increased);
    }

    public void serverSubscriptionUpdateCompleted(String serverId) {
        // Records the wall-clock time at the moment of the call, keyed by the given id.
        serverSubscriptionUpdateTimeMap.put(serverId, new Date());
    }
}
