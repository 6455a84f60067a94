/*
 * Runs against the gateway of OwnPlatformGatewayTest and connects the JDK's JMX client to the RMI
 * connector at rmiPort. It reads two beans by ObjectName: server monitoring and custom actions.
 * After waiting for GatewayStarted, it checks figures that some attributes return as JSON text,
 * invokes two operations and expects the retry queue and the counter table to be empty.
 */
package com.selvavel.opcua.client.gateway.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.monitoring.OwnPlatformGatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/**
 * With spring.jmx.enabled the monitoring beans are served over the RMI connector at
 * jmx.rmi.port, read here with the JDK's JMX client.
 */
class JmxOverRmiTest extends OwnPlatformGatewayTest {

    private static final String DOMAIN = "com.selvavel.opcua.client.gateway.jmx";

    @Test
    void servesFiguresAndGcOverRmi() throws Exception {
        // gatewayId() is called only for its effect before the JMX connection opens; its value is
        // not used.
        gatewayId();
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:" + rmiPort + "/jndi/rmi://localhost:" + rmiPort + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection server = connector.getMBeanServerConnection();
            ObjectName monitoring = new ObjectName(DOMAIN + ":name=serverMonitoringMBean,type=ServerMonitoringMBean");
            ObjectName customActions = new ObjectName(DOMAIN + ":name=customActionMBean,type=CustomActionMBean");

            // getAttribute throws checked exceptions, so the supplier wraps them in an unchecked
            // one.
            PlatformApi.await(() -> {
                try {
                    return (Boolean) server.getAttribute(monitoring, "GatewayStarted");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, started -> started, TIMEOUT, "the gateway to start");
            // HeapSpaceInfo arrives as JSON text, and its max must be at least its total.
            JsonNode heap = PlatformApi.JSON.readTree((String) server.getAttribute(monitoring, "HeapSpaceInfo"));
            assertTrue(heap.get("max").asLong() >= heap.get("total").asLong());
            JsonNode pools = PlatformApi.JSON.readTree((String) server.getAttribute(monitoring, "ThreadPoolsCount"));
            // ThreadPoolsCount is JSON keyed by pool name, and measurementsTaskExecutor must have
            // a core pool size of one.
            assertEquals(1, pools.get("measurementsTaskExecutor").get("corePoolSize").asInt());
            assertEquals(0, server.getAttribute(monitoring, "MeasurementRepositoryQueueSize"));
            assertTrue(((String) server.getAttribute(monitoring, "RepositoriesStatistics")).contains("AlarmRepository: "));
            // isServerConnected takes a String id, and an id that matches no server gives false.
            assertEquals(false, server.invoke(monitoring, "isServerConnected", new Object[]{"unknown"}, new String[]{String.class.getName()}));
            server.invoke(monitoring, "performGC", null, null);

            // RetryQueueSize comes back as a long, so it is compared with 0L.
            assertEquals(0L, server.getAttribute(customActions, "RetryQueueSize"));
            assertTrue(((TabularData) server.getAttribute(customActions, "CounterTable")).isEmpty());
        }
    }
}
