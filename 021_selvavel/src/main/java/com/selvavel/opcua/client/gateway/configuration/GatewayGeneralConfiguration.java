/*
 * Binds the gateway's general settings from Spring properties into read-only getters, with
 * defaults for most keys, and logs them once at startup. The nested DeviceBootstrapConfiguration
 * holds the bootstrap account and the poll delay; it is injected here and reached through
 * getBootstrapConfig(), which BootstrapService uses for the delay. Keys without a default,
 * C8Y.baseUrl and the three gateway.bootstrap account values, must be present, otherwise
 * placeholder resolution fails and the context does not start.
 */
package com.selvavel.opcua.client.gateway.configuration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class GatewayGeneralConfiguration {

    private static final Logger log = LoggerFactory.getLogger(GatewayGeneralConfiguration.class);

    /**
     * Identifier and name both fall back to the JVM's user.name. With no settings, two gateways
     * run by the same OS user therefore share an identifier.
     */
    @Value("${gateway.identifier:${user.name}}")
    private String gatewayIdentifier;

    @Value("${gateway.name:${user.name}}")
    private String gatewayName;

    @Value("${C8Y.baseUrl}")
    private String baseUrl;

    @Value("${C8Y.forceInitialHost:false}")
    private boolean forceInitialHost;

    /**
     * When true, BootstrapService ignores locally stored credentials and polls the server for new
     * ones on every run until credentials are available.
     */
    @Value("${gateway.bootstrap.force:false}")
    private boolean forcedBootstrap;

    @Value("${gateway.operation.autoScanAddressSpace:true}")
    private boolean autoScanAddressSpace;

    @Value("${gateway.operation.queueSize:100}")
    private int operationQueueSize;

    @Value("${gateway.childrenAddedOrRemoveCheck.interval:60000}")
    private long detectServersAddedOrRemoveInterval;

    @Value("${gateway.shortPolling.enabled:true}")
    private boolean shortPollingEnabled;

    @Value("${gateway.shortPolling.fixedDelay:30000}")
    private long shortPollingFixedDelayMils;

    @Value("${gateway.connectivity.triggerManualReconnectOnConnectionDrop:true}")
    private Boolean triggerManualReconnectOnConnectionDrop;

    /**
     * Both collaborators are field-injected, so they are set only after construction and cannot be
     * read from a constructor.
     */
    @Autowired
    private DeviceBootstrapConfiguration bootstrapConfig;

    @Autowired
    private Environment environment;

    /**
     * Runs once after injection. It logs the gateway.version property, which is null if unset, and
     * then the full toString.
     */
    @PostConstruct
    public void printGatewayInformation() {
        String gatewayVersion = environment.getProperty("gateway.version");
        log.info("GATEWAY VERSION: {}", gatewayVersion);
        log.info("GATEWAY IDENTIFIER: {}", gatewayIdentifier);
        log.info("Gateway general configuration: {}", this);

    }

    @Override
    public String toString() {
        // Built from the getters. bootstrapConfig contributes its own toString, which leaves out
        // the password, and environment contributes the Environment's toString.
        return "GatewayGeneralConfiguration(gatewayIdentifier=" + this.getGatewayIdentifier() + ", gatewayName=" + this.getGatewayName() + ", baseUrl=" + this.getBaseUrl() + ", forceInitialHost=" + this.isForceInitialHost() + ", forcedBootstrap=" + this.isForcedBootstrap() + ", autoScanAddressSpace=" + this.isAutoScanAddressSpace() + ", operationQueueSize=" + this.getOperationQueueSize() + ", detectServersAddedOrRemoveInterval=" + this.getDetectServersAddedOrRemoveInterval() + ", shortPollingEnabled=" + this.isShortPollingEnabled() + ", shortPollingFixedDelayMils=" + this.getShortPollingFixedDelayMils() + ", triggerManualReconnectOnConnectionDrop=" + this.getTriggerManualReconnectOnConnectionDrop() + ", bootstrapConfig=" + this.getBootstrapConfig() + ", environment=" + this.getEnvironment() + ")";
    }

    public String getGatewayIdentifier() {
        return this.gatewayIdentifier;
    }

    public String getGatewayName() {
        return this.gatewayName;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public boolean isForceInitialHost() {
        return this.forceInitialHost;
    }

    public boolean isForcedBootstrap() {
        return this.forcedBootstrap;
    }

    public boolean isAutoScanAddressSpace() {
        return this.autoScanAddressSpace;
    }

    public int getOperationQueueSize() {
        return this.operationQueueSize;
    }

    public long getDetectServersAddedOrRemoveInterval() {
        return this.detectServersAddedOrRemoveInterval;
    }

    public boolean isShortPollingEnabled() {
        return this.shortPollingEnabled;
    }

    public long getShortPollingFixedDelayMils() {
        return this.shortPollingFixedDelayMils;
    }

    public Boolean getTriggerManualReconnectOnConnectionDrop() {
        return this.triggerManualReconnectOnConnectionDrop;
    }

    public DeviceBootstrapConfiguration getBootstrapConfig() {
        return this.bootstrapConfig;
    }

    public Environment getEnvironment() {
        return this.environment;
    }

    @Configuration
    public static class DeviceBootstrapConfiguration {
        @Value("${gateway.bootstrap.tenantId}")
        private String tenantId;
        @Value("${gateway.bootstrap.username}")
        private String username;
        @Value("${gateway.bootstrap.password}")
        private String password;
        /**
         * Fixed delay in milliseconds between credential poll runs in BootstrapService. The
         * default 10000 gives 10 seconds.
         */
        @Value("${gateway.bootstrap.delay:10000}")
        private Long bootstrapDelay;

        public String getTenantId() {
            return this.tenantId;
        }

        public String getUsername() {
            return this.username;
        }

        public String getPassword() {
            return this.password;
        }

        public Long getBootstrapDelay() {
            return this.bootstrapDelay;
        }

        /**
         * BootstrapService reads the delay only once, when it schedules the poll, so a later
         * setBootstrapDelay call does not change the running schedule.
         */
        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setBootstrapDelay(Long bootstrapDelay) {
            this.bootstrapDelay = bootstrapDelay;
        }

        /**
         * Value equality over all four fields, including password, with each field compared
         * null-safely: two nulls match, one null does not. The canEqual call on the other object
         * lets a subclass that overrides canEqual refuse equality in both directions.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof DeviceBootstrapConfiguration)) {
                return false;
            } else {
                DeviceBootstrapConfiguration other = (DeviceBootstrapConfiguration)o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$bootstrapDelay = this.getBootstrapDelay();
                    Object other$bootstrapDelay = other.getBootstrapDelay();
                    if (this$bootstrapDelay == null) {
                        if (other$bootstrapDelay != null) {
                            return false;
                        }
                    } else if (!this$bootstrapDelay.equals(other$bootstrapDelay)) {
                        return false;
                    }

                    Object this$tenantId = this.getTenantId();
                    Object other$tenantId = other.getTenantId();
                    if (this$tenantId == null) {
                        if (other$tenantId != null) {
                            return false;
                        }
                    } else if (!this$tenantId.equals(other$tenantId)) {
                        return false;
                    }

                    Object this$username = this.getUsername();
                    Object other$username = other.getUsername();
                    if (this$username == null) {
                        if (other$username != null) {
                            return false;
                        }
                    } else if (!this$username.equals(other$username)) {
                        return false;
                    }

                    Object this$password = this.getPassword();
                    Object other$password = other.getPassword();
                    if (this$password == null) {
                        if (other$password != null) {
                            return false;
                        }
                    } else if (!this$password.equals(other$password)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(Object other) {
            return other instanceof DeviceBootstrapConfiguration;
        }

        /**
         * Combines the four fields in the same order as equals, starting at 1 and multiplying by
         * 59 before adding each field's hash, with 43 used for a null field. Example: with all
         * fields null, ((((1·59+43)·59+43)·59+43)·59+43) = 21100921.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $bootstrapDelay = this.getBootstrapDelay();
            result = result * 59 + ($bootstrapDelay == null ? 43 : $bootstrapDelay.hashCode());
            Object $tenantId = this.getTenantId();
            result = result * 59 + ($tenantId == null ? 43 : $tenantId.hashCode());
            Object $username = this.getUsername();
            result = result * 59 + ($username == null ? 43 : $username.hashCode());
            Object $password = this.getPassword();
            result = result * 59 + ($password == null ? 43 : $password.hashCode());
            return result;
        }

        /**
         * Prints tenantId, username and bootstrapDelay only. The password is omitted, so the
         * startup log written by printGatewayInformation through the outer toString does not
         * contain it.
         */
        public String toString() {
            return "GatewayGeneralConfiguration.DeviceBootstrapConfiguration(tenantId=" + this.getTenantId() + ", username=" + this.getUsername() + ", bootstrapDelay=" + this.getBootstrapDelay() + ")";
        }
    }
}
