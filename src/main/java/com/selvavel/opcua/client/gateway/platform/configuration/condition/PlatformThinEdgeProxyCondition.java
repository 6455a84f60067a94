/*
 * Spring condition that matches only when both gateway.thinEdge.enabled and
 * gateway.thinEdge.useHttpProxy are explicitly true; with enabled set, it and the JWT condition
 * split thin-edge setups by the proxy flag.
 */
package com.selvavel.opcua.client.gateway.platform.configuration.condition;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConfigurationCondition;

public class PlatformThinEdgeProxyCondition extends AllNestedConditions {
    public PlatformThinEdgeProxyCondition() {
        super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
    }
    @ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "true", matchIfMissing = false)
    static class ThinEdgeOn {
    }
    /**
     * A missing useHttpProxy fails this check, the reverse of the JWT condition.
     */
    @ConditionalOnProperty(value = "gateway.thinEdge.useHttpProxy", havingValue = "true", matchIfMissing = false)
    static class ThinEdgeUseHttpProxyOn {
    }
}
