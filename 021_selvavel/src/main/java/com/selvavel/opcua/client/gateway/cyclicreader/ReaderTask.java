/*
 * Reads a group of OPC UA node values on each run and republishes each result as a Spring
 * application event. The bean is prototype-scoped, so each lookup yields a separate task with its
 * own definition. The caller sets the CyclicReadDefinition first. run() then gets the server's
 * client from ConnectionManager, reads all node ids in one call with the definition's max age, and
 * passes each value to publishReadEvent. That method chooses an abnormal-status event or a success
 * event for the value.
 */
package com.selvavel.opcua.client.gateway.cyclicreader;

import static com.selvavel.model.idtype.GId.asGId;
import static java.util.Objects.nonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.cyclicreader.model.CyclicReadDefinition;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.NodeId;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class ReaderTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ReaderTask.class);

    @Autowired
    private ConnectionManager connectionManager;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Must be set through setCyclicReadDefinition before run(), which dereferences it first thing.
     */
    private CyclicReadDefinition cyclicReadDefinition;

    @Override
    public void run() {
        try {
            // When no connection is present, the cycle is skipped with a warning and no read is
            // attempted.
            final Optional<OpcuaClient> connection = connectionManager.getConnection(new ServerIdentifier(asGId(cyclicReadDefinition.getServerId())));
            if (connection.isPresent()) {
                final OpcuaClient client = connection.get();

                // The timer covers only the read call, not event publishing, and feeds the debug
                // line below.
                long start = System.currentTimeMillis();
                final DataValue[] values = client.readValues(cyclicReadDefinition.getNodeIds(), cyclicReadDefinition.getMaxAge());

                if (log.isDebugEnabled()) {
                    log.debug("Read {} values, took {} milliseconds", values.length, System.currentTimeMillis() - start);
                }

                // Values are paired with node ids by index, so values[0] is published under
                // getNodeIds()[0].
                for (int i = 0; i < values.length; i++) {
                    publishReadEvent(values[i], cyclicReadDefinition.getNodeIds()[i]);
                }
            } else {
                log.warn("Server connection " + cyclicReadDefinition.getServerId() + " not available. Skipping cyclic read!");
            }
        } catch (OpcuaClientException e) {
            log.warn("Error invoking readValue for cyclic read: " + cyclicReadDefinition);
            log.warn(e.getMessage(), e);
            log.warn("Skipping.");
        }
    }

    private void publishReadEvent(DataValue value, NodeId nodeId) {
        // A null status code counts as good and takes the success branch; only the success event
        // also carries the device type id and root node id.
        if (nonNull(value.getStatusCode()) && value.getStatusCode().isNotGood()) {
            eventPublisher.publishEvent(new ValueAbnormalStatusCodeEvent(cyclicReadDefinition.getServerId(), nodeId.toString(), value));
        } else {
            eventPublisher.publishEvent(new ValueReadSuccessfulEvent(cyclicReadDefinition.getServerId(), nodeId.toString(), value,
                    cyclicReadDefinition.getDeviceTypeId(), cyclicReadDefinition.getRootNodeId()));
        }
    }

    public void setCyclicReadDefinition(CyclicReadDefinition cyclicReadDefinition) {
        this.cyclicReadDefinition = cyclicReadDefinition;
    }
}
