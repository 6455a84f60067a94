/*
 * Holds the settings of an HTTP POST mapping action: endpoint, headers, body template and retry
 * options, with accessors and builder generated by Lombok. Its type falls back to the HttpPost
 * constant, and copy carries over that type and every parent property.
 */
package com.selvavel.opcua.common.model.mapping.action;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HttpPostAction extends CustomAction {
    public static final String TYPE = "HttpPost";

    private String endpoint;
    private Map<String, String> headers;
    private String bodyTemplate;
    private Boolean retryEnabled;
    private Set<Integer> noRetryHttpCodes;

    @Override
    public String getType() {
        // A non-blank type stored in the parent wins. A null, empty or whitespace-only one falls
        // back to TYPE.
        if (StringUtils.isNotBlank(super.getType())) {
            return super.getType();
        }
        return TYPE;
    }

    @Override
    public HttpPostAction copy() {
        HttpPostAction newInstance = new HttpPostAction(endpoint, headers, bodyTemplate, retryEnabled, noRetryHttpCodes);
        // getType() is used here rather than the parent value, so a blank parent type is stored as
        // "HttpPost" in the copy.
        newInstance.setType(getType());
        for (String attrKey : this.propertyNames()) {
            newInstance.setProperty(attrKey, getProperty(attrKey));
        }
        return newInstance;
    }

    @Override
    public String getMappingActionName() {
        return "Custom http post";
    }

}
