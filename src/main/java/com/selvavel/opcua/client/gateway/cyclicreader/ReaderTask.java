/*
 * One scheduled run of a cyclic read: it looks up the connection for the definition's server,
 * reads all of its node ids in one call with its max age, and turns the results into events. When
 * the definition has a device type and merging is enabled in MappingsConfiguration, one
 * BatchValueEvent carries all values keyed by node id. Otherwise each value gets its own event,
 * chosen by its status code. The instance is prototype-scoped and needs setCyclicReadDefinition
 * before it is scheduled, since run dereferences the definition. A missing connection or an
 * OpcuaClientException is logged and that cycle is skipped.
 */
package com.selvavel.opcua.client.gateway.cyclicreader;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.configuration.MappingsConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.cyclicreader.model.CyclicReadDefinition;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BatchValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Task that performs the reading of multiple values at once. Reading is invoked regardless of whether value has changed
 * or not.
 */
@Component
@Scope(value = "prototype")
public class ReaderTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ReaderTask.class);

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private MappingsConfiguration mappingsConfiguration;

    private CyclicReadDefinition cyclicReadDefinition;

    @Override
    public void run() {
        try {
            // The connection is looked up on every run, so a server that reconnects is picked up
            // on the next cycle.
            Optional<OpcuaClient> connection = connectionManager
                    .getConnection(new ServerIdentifier(GId.asGId(cyclicReadDefinition.getServerId())));
            if (connection.isPresent()) {
                OpcuaClient client = connection.get();
                long start = System.currentTimeMillis();
                // values[i] is taken to belong to getNodeIds()[i]; both loops below rely on this
                // order.
                DataValue[] values = client.readValues(cyclicReadDefinition.getNodeIds(),
                        cyclicReadDefinition.getMaxAge());
                // The guard skips the second clock read and the log call when debug is off.
                if (log.isDebugEnabled()) {
                    log.debug("Read {} values, took {} milliseconds", values.length,
                            System.currentTimeMillis() - start);
                }

                // All three conditions are needed for batch mode; a null MappingsConfiguration
                // falls back to per-value events.
                if (cyclicReadDefinition.getDeviceTypeId() != null && mappingsConfiguration != null && mappingsConfiguration.isMergeCyclicRead()) {
                    Map<String, DataValue> valuesMap = new HashMap<>();
                    for (int i = 0; i < values.length; i++) {
                        // Example: node ids [a, b] with values [v1, v2] give {"a": v1, "b": v2};
                        // node ids with the same string form keep only the last value.
                        valuesMap.put(cyclicReadDefinition.getNodeIds()[i].toString(), values[i]);
                    }

                    // In batch mode no status code is checked, so values with a bad status go into
                    // the batch as well.
                    eventPublisher.publishEvent(new BatchValueEvent(cyclicReadDefinition.getServerId(), cyclicReadDefinition.getDeviceTypeId(), cyclicReadDefinition.getRootNodeId(), valuesMap));
                } else {
                    for (int i=0; i<values.length; i++) {
                        publishReadEvent(values[i], cyclicReadDefinition.getNodeIds()[i]);
                    }
                }
            } else {
                // Only this cycle is skipped; the task stays scheduled and retries at the next
                // interval.
                log.warn("Server connection " + cyclicReadDefinition.getServerId() + " not available. Skipping cyclic read!");
            }
        } catch (OpcuaClientException e) {
            // Read failures end this run after logging the definition and the exception; no events
            // are published for the cycle.
            log.warn("Error invoking readValue for cyclic read: " + cyclicReadDefinition);
            log.warn(e.getMessage(), e);
            log.warn("Skipping.");
        }
    }


    private void publishReadEvent(DataValue value, NodeId nodeId) {
        // A null status code falls through to the successful path; only a present, not-good status
        // gives the abnormal event.
        if (Objects.nonNull(value.getStatusCode()) && value.getStatusCode().isNotGood()) {
            eventPublisher.publishEvent(new ValueAbnormalStatusCodeEvent(cyclicReadDefinition.getServerId(),
                    nodeId.toString(), value));
        } else {
            // Only the successful event carries the device type and root node id; the abnormal
            // event has the server, node and value only.
            eventPublisher.publishEvent(new ValueReadSuccessfulEvent(cyclicReadDefinition.getServerId(),
                    nodeId.toString(), value, cyclicReadDefinition.getDeviceTypeId(),
                    cyclicReadDefinition.getRootNodeId()));
        }
    }

    /**
     * Must be called before the task first runs; run has no null check for the definition.
     */
    public void setCyclicReadDefinition(CyclicReadDefinition cyclicReadDefinition) {
        this.cyclicReadDefinition = cyclicReadDefinition;
    }
}
