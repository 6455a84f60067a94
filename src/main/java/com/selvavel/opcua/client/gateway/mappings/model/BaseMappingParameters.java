/*
 * Holds a collection of executable mapping actions; Lombok generates accessors, equals, hashCode,
 * toString and both no-argument and all-argument constructors.
 */
package com.selvavel.opcua.client.gateway.mappings.model;

import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseMappingParameters {
    private Collection<ExecutableMappingAction> mappingActions;
}
