/*
 * Session settings held as a JSON-mapped value object. Lombok generates the builder, both
 * constructors, setters and equality, and the hand-written getters take the place of Lombok's so
 * svenson leaves null fields out of the output.
 */
package com.selvavel.model.tenant.auth;

import com.selvavel.model.JSONBase;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.svenson.JSONProperty;

@Data
@Builder
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class SessionConfiguration extends JSONBase {
    private Long absoluteTimeoutMillis;
    private Long renewalTimeoutMillis;
    private Integer maximumNumberOfParallelSessions;
    private Boolean userAgentValidationRequired;

    /**
     * An unset value stays null and is omitted from the JSON rather than written as null.
     */
    @JSONProperty(ignoreIfNull = true)
    public Long getAbsoluteTimeoutMillis() {
        return absoluteTimeoutMillis;
    }

    @JSONProperty(ignoreIfNull = true)
    public Long getRenewalTimeoutMillis() {
        return renewalTimeoutMillis;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getMaximumNumberOfParallelSessions() {
        return maximumNumberOfParallelSessions;
    }

    @JSONProperty(ignoreIfNull = true)
    public Boolean getUserAgentValidationRequired() {
        return userAgentValidationRequired;
    }
}
