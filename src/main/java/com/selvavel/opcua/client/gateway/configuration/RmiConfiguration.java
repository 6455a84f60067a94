/*
 * Spring configuration that, when spring.jmx.enabled is set, starts an RMI registry on the
 * configured port, or falls back to one already there, and exposes a JMX connector server through
 * it. The registry bean is created first, so the connector can bind its stub into it at startup.
 * The same host and port serve both the connector's RMI export and the JNDI lookup. With remote
 * access enabled, the connector environment adds password and access files from the running JDK.
 * On shutdown the registry is unexported.
 */
package com.selvavel.opcua.client.gateway.configuration;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jmx.support.ConnectorServerFactoryBean;

@Configuration
public class RmiConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RmiConfiguration.class);
    @Value("${jmx.rmi.host:localhost}")
    private String rmiHost;
    /**
     * Boxed so it can be used as a string in jmxProperties. It is unboxed when passed to the
     * registry bean and defaults to 1099.
     */
    @Value("${jmx.rmi.port:1099}")
    private Integer rmiPort;
    @Value("${jmx.rmi.remote.enabled:false}")
    private boolean jmxRemoteEnabled;

    @Bean
    @ConditionalOnProperty("spring.jmx.enabled")
    public RmiRegistryBean rmiRegistry() {
        return new RmiRegistryBean(rmiPort);
    }

    @Bean
    @ConditionalOnProperty("spring.jmx.enabled")
    @DependsOn("rmiRegistry")
    public ConnectorServerFactoryBean connectorServerFactoryBean() throws Exception {
        ConnectorServerFactoryBean connectorServerFactoryBean = new ConnectorServerFactoryBean();
        connectorServerFactoryBean.setObjectName("connector:name=rmi");
        connectorServerFactoryBean.setEnvironment(jmxProperties());
        connectorServerFactoryBean.setServiceUrl(String.format("service:jmx:rmi://%s:%s/jndi/rmi://%s:%s/jmxrmi", rmiHost, rmiPort, rmiHost, rmiPort));
        return connectorServerFactoryBean;
    }

    /**
     * Owns the registry for the application context's lifetime. The constructor either sets
     * registry or throws, so a created bean always holds one.
     */
    public static class RmiRegistryBean implements DisposableBean {
        private final int port;
        private Registry registry;

        public RmiRegistryBean(int port) {
            this.port = port;
            try {
                this.registry = LocateRegistry.createRegistry(port);
                log.info("Created RMI registry on port {}", port);
            } catch (RemoteException e) {
                try {
                    this.registry = LocateRegistry.getRegistry(port);
                    log.info("Using existing RMI registry on port {}", port);
                } catch (RemoteException ex) {
                    log.error("Failed to create or locate RMI registry on port {}", port, ex);
                    // Failing here aborts bean creation, so the connector bean that depends on it
                    // is never built.
                    throw new IllegalStateException("Could not create or locate RMI registry", ex);
                }
            }
        }

        public Registry getRegistry() {
            return registry;
        }

        @Override
        public void destroy() throws Exception {
            if (registry != null) {
                try {
                    // Passing true unexports the registry even while calls are still in progress.
                    UnicastRemoteObject.unexportObject(registry, true);
                    log.info("Unexported RMI registry on port {}", port);
                } catch (Exception e) {
                    // Shutdown continues past a failed unexport, which is only logged.
                    log.warn("Failed to unexport RMI registry", e);
                }
            }
        }
    }

    private Properties jmxProperties() {
        Properties properties = new Properties();
        // When remote access is disabled, the connector gets an empty environment and no login
        // settings.
        if (jmxRemoteEnabled) {
            properties.setProperty("com.sun.management.jmxremote", "");
            properties.setProperty("com.sun.management.jmxremote.authenticate", Boolean.TRUE.toString());
            // Remote clients log in: the connector reads the users and their roles from the JDK's
            // management files, as the JVM's own remote agent does.
            String managementFolder = String.join(File.separator, System.getProperty("java.home"), "conf", "management", "");
            properties.setProperty("jmx.remote.x.password.file", managementFolder + "jmxremote.password");
            properties.setProperty("jmx.remote.x.access.file", managementFolder + "jmxremote.access");
            properties.setProperty("com.sun.management.jmxremote.ssl", Boolean.FALSE.toString());
            properties.setProperty("com.sun.management.jmxremote.port", rmiPort.toString());
            // Both the agent port and its RMI port are the registry port, matching the single port
            // in the service URL.
            properties.setProperty("com.sun.management.jmxremote.rmi.port", rmiPort.toString());
            properties.setProperty("java.rmi.server.hostname", rmiHost);
        }
        return properties;
    }
}
