/*
 * Describes a custom action that posts to an HTTP endpoint with headers, a body template and retry
 * settings, and reports its type and display name.
 */
package com.selvavel.opcua.common.model.mapping.action;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class HttpPostAction extends CustomAction {

    public static final String TYPE = "HttpPost";

    private String endpoint;
    private Map<String, String> headers;
    private String bodyTemplate;
    private Boolean retryEnabled;
    private Set<Long> noRetryHttpCodes;

    @Override
    public String getType() {
        // A non-blank type set on the superclass wins, while a null or blank type falls back to
        // "HttpPost".
        if (StringUtils.isNotBlank(super.getType())) {
            return super.getType();
        }
        return TYPE;
    }

    @Override
    public HttpPostAction copy() {
        HttpPostAction newInstance = new HttpPostAction(endpoint, headers, bodyTemplate, retryEnabled, noRetryHttpCodes);
        // Because getType() is used here, copying an action whose type is blank gives the copy the
        // explicit type "HttpPost".
        newInstance.setType(getType());
        // Properties are copied key by key, while the headers map and the code set are shared with
        // the original.
        for (String attrKey : propertyNames()) {
            newInstance.setProperty(attrKey, getProperty(attrKey));
        }
        return newInstance;
    }

    @Override
    public String getMappingActionName() {
        return "Custom http post";
    }
}
