/*
 * Builds the registry and connector beans of RmiConfiguration by hand, with its fields set by
 * reflection instead of through a Spring context. It starts the connector on a free port and
 * expects a JMX client that offers no credentials to be refused with a SecurityException.
 */
package com.selvavel.opcua.client.gateway.configuration;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.springframework.jmx.support.ConnectorServerFactoryBean;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * With remote access switched on, the JMX connector lets no client in without a login.
 */
class RmiConfigurationTest {

    @Test
    void remoteConnectorRefusesAClientWithoutCredentials() throws Exception {
        int port;
        // Opening and closing a socket on port 0 picks a free port. The registry and the connector
        // then both use that port, as the service URL shows.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RmiConfiguration configuration = new RmiConfiguration();
        ReflectionTestUtils.setField(configuration, "rmiHost", "localhost");
        ReflectionTestUtils.setField(configuration, "rmiPort", port);
        ReflectionTestUtils.setField(configuration, "jmxRemoteEnabled", true);
        RmiConfiguration.RmiRegistryBean registry = configuration.rmiRegistry();
        ConnectorServerFactoryBean connector = configuration.connectorServerFactoryBean();
        // The connector needs an MBean server before afterPropertiesSet starts it. A fresh server
        // keeps it apart from the JVM's platform server.
        connector.setServer(MBeanServerFactory.newMBeanServer());
        connector.afterPropertiesSet();
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:" + port + "/jndi/rmi://localhost:" + port + "/jmxrmi");
            assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url).close());
        } finally {
            // The connector is destroyed before the registry it is bound in, and both are
            // destroyed in finally so the port is released even when the assertion fails.
            connector.destroy();
            registry.destroy();
        }
    }
}
