/*
 * Spring condition that matches only when gateway.thinEdge.enabled is false or unset, since every
 * nested class must match.
 */
package com.selvavel.opcua.client.gateway.platform.configuration.condition;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConfigurationCondition;

public class PlatformStandaloneCondition extends AllNestedConditions {
    public PlatformStandaloneCondition() {
        // Checked at parse time, so it can skip whole configuration classes.
        super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
    }
    @ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "false", matchIfMissing = true)
    static class ThinEdgeOff {
    }
}
