/*
 * Carries tenant data, including a free-form attribute map from which the external reference is
 * read.
 */
package com.selvavel.model.mongotenant;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class TenantDto {

    public static final String EXTERNAL_REFERENCE_KEY = "externalReference";

    private String id;
    private String parent;
    private Long storageLimitPerDevice;
    private DateTime dateCreated;
    private Map<String, Object> attrs;
    private String domain;
    private String company;

    /**
     * Returns the attribute only when it is a String, so a missing map, a missing key or a value
     * of any other type all give null.
     */
    public String getExternalReference() {
        if (attrs == null) {
            return null;
        }
        Object externalReference = attrs.get(EXTERNAL_REFERENCE_KEY);
        if (externalReference instanceof String) {
            return (String)externalReference;   
        }
        return null;
    }
}
