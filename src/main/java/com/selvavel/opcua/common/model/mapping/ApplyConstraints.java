/*
 * Holds optional constraints on when a mapping applies: a browse-path regex, node ID and server ID
 * lists, a value condition and a fragment name. Lombok generates the accessors, constructors and a
 * builder.
 */
package com.selvavel.opcua.common.model.mapping;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.svenson.AbstractDynamicProperties;

@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
@ToString
public class ApplyConstraints extends AbstractDynamicProperties {
    private String browsePathMatchesRegex;
    private Collection<String> matchesNodeIds;
    private MatchingCondition  serverHasNodeWithValues;
    private String serverObjectHasFragment;
    private Collection<String> matchesServerIds;


}
