/*
 * Holds two collections of node conditions that are bound to and from JSON with svenson, with
 * extra JSON keys kept as dynamic properties.
 */
package com.selvavel.opcua.common.model.mapping;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONTypeHint;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder(toBuilder = true)
public class MatchingCondition extends AbstractDynamicProperties {

    private Collection<MatchingNode> matchAll;
    private Collection<MatchingNode> matchOneOf;

    /**
     * Generics are erased at runtime, so this hint tells the parser to build each element as a
     * MatchingNode instead of a generic map.
     */
    @JSONTypeHint(MatchingNode.class)
    public Collection<MatchingNode> getMatchAll() {
        return matchAll;
    }

    @JSONTypeHint(MatchingNode.class)
    public Collection<MatchingNode> getMatchOneOf() {
        return matchOneOf;
    }

}
