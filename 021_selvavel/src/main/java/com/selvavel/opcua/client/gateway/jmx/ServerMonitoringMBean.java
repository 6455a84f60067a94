/*
 * Exposes gateway health over JMX through Spring's annotation-based export, where the @Managed*
 * members become readable attributes and callable operations. Three maps keyed by server name
 * record the configured servers, their connection flag and the failed attempts since the last
 * success. Other gateway code fills these maps through the public mutators at the end of the
 * class, and JMX reads them. Queue and thread figures are not stored here. They are read on each
 * access from the injected queued repositories, from executor beans looked up in the context, and
 * from the thread-count provider.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class ServerMonitoringMBean {

    /**
     * Configuration per server name; only its key set is read here, by isServerConfigured.
     */
    private Map<String, ClientConfig> serversConfigMap = new HashMap<>();

    /**
     * Exposed as-is as an attribute. After removeServer a server is still listed, with false,
     * because only its config entry is dropped.
     */
    private Map<String, Boolean> connectionStatusMap = new HashMap<>();

    /**
     * A server has no entry here until its first failed attempt or its first successful
     * connection.
     */
    private Map<String, Integer> failedConnectionAttemptsMap = new HashMap<>();

    private Boolean gatewayStarted = false;

    @Autowired
    private ThreadCountProvider threadCountProvider;

    @Autowired
    private ApplicationContext ctx;

    @ManagedAttribute
    public Map<String, Boolean> getConnectionStatusMap() {
        return connectionStatusMap;
    }

    @ManagedOperation
    public Boolean isServerConnected(String serverName) {
        // Unknown names report false rather than null.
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
        // Returns null for a server that has neither failed nor connected yet, and 0 right after
        // markServerConnected.
        return failedConnectionAttemptsMap.get(serverName);
    }

    @ManagedOperation
    public void performGC() {
        System.gc();
    }

    @Autowired
    List<QueuedRepository<?>> repositories;

    @ManagedAttribute
    public String getRepositoriesStatistics() {
        StringBuilder sb = new StringBuilder();
        for (QueuedRepository repository : repositories) {
            // Writes one line per repository, as "class name: queue size"; an empty list gives an
            // empty string.
            sb.append(repository.getClass().getName()).append(": ").append(repository.getQueueSize()).append("\n");
        }
        return sb.toString();
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryQueueSize() {
        for (QueuedRepository repository : repositories) {
            // The first repository that is an AlarmRepository answers. The getters below repeat
            // the same first-match search for each figure and repository type.
            if (repository instanceof AlarmRepository)
                return repository.getQueueSize();
        }
        // Null tells JMX clients that no repository of this type is injected.
        return null;
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof AlarmRepository)
                return repository.getActiveThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getAlarmRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof AlarmRepository)
                return repository.getQueuedThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryQueueSize() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository)
                return repository.getQueueSize();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository)
                return repository.getActiveThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getMeasurementRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof MeasurementRepository)
                return repository.getQueuedThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryQueueSize() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository)
                return repository.getQueueSize();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryActiveThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository)
                return repository.getActiveThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getEventRepositoryQueuedThreads() {
        for (QueuedRepository repository : repositories) {
            if (repository instanceof EventRepository)
                return repository.getQueuedThreads();
        }
        return null;
    }

    @ManagedAttribute
    public Integer getCyclicReadActiveThreads() {
        // The bean is looked up on each read, and getBean throws if the context holds no
        // CyclicReadExecutor.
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
        // The provider's map, keyed by pool bean name, is rendered as a JSON string.
        return JSONBase.getJSONGenerator().forValue(threadCountProvider.getThreadCount());
    }

    @ManagedAttribute
    public String getHeapSpaceInfo() {
        // HeapSpaceInfo.get() is called on every read, and its result is rendered as JSON.
        return JSONBase.getJSONGenerator().forValue(HeapSpaceInfo.get());
    }

    public void setGatewayStarted(Boolean gatewayStarted) {
        this.gatewayStarted = gatewayStarted;
    }

    public void addServer(String serverName, ClientConfig config) {
        serversConfigMap.put(serverName, config);
        // A newly added server starts as disconnected until markServerConnected is called. Its
        // failure count is left as it was.
        connectionStatusMap.put(serverName, false);
    }

    public void removeServer(String serverName) {
        serversConfigMap.remove(serverName);
        markServerDisconnected(serverName);
    }

    public void markServerConnected(String serverName) {
        connectionStatusMap.put(serverName, true);
        // A success resets the failure count to 0, so the JMX operation reports only the attempts
        // since the last success.
        failedConnectionAttemptsMap.put(serverName, 0);
    }

    public void markServerDisconnected(String serverName) {
        connectionStatusMap.put(serverName, false);
    }

    public void increaseFailedConnectionAttemptsForServer(String serverName) {
        // Example: a server with no entry gets 1, and a stored 2 becomes 3.
        Integer increased = failedConnectionAttemptsMap.get(serverName);
        if (increased == null) {
            increased = 1;
        } else {
            increased++;
        }
        failedConnectionAttemptsMap.put(serverName, increased);
    }
}
