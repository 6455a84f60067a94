/*
 * Names one node by ID and, optionally, the values it should match, bound from JSON with dynamic
 * properties.
 */
package com.selvavel.opcua.common.model.mapping;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder(toBuilder = true)
public class MatchingNode extends AbstractDynamicProperties {

    /**
     * Enforced only where the object goes through Bean Validation; the constructors and builder
     * accept null.
     */
    @NotNull(message = "nodeId cannot be null")
    private String nodeId;
    private Collection<String> valueMatchesOneOf;

}
