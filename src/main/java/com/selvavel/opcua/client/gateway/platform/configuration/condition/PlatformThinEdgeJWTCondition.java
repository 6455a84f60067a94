/*
 * Spring condition that matches only when thin-edge is enabled explicitly and useHttpProxy is
 * false or unset; AllNestedConditions requires both nested property checks to hold.
 */
package com.selvavel.opcua.client.gateway.platform.configuration.condition;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConfigurationCondition;

public class PlatformThinEdgeJWTCondition extends AllNestedConditions {
    public PlatformThinEdgeJWTCondition() {
        super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
    }
    @ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "true", matchIfMissing = false)
    static class ThinEdgeOn {
    }
    /**
     * A missing useHttpProxy counts as false, so this branch is the default once thin-edge is on.
     */
    @ConditionalOnProperty(value = "gateway.thinEdge.useHttpProxy", havingValue = "false", matchIfMissing = true)
    static class ThinEdgeUseHttpProxyOff {
    }
}
