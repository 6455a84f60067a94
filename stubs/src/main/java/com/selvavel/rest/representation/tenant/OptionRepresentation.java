// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.tenant;

import com.selvavel.rest.representation.BaseResourceRepresentation;

/**
 * A tenant or system option: {"category", "key", "value"}.
 */
public class OptionRepresentation extends BaseResourceRepresentation {

    private String category;
    private String key;
    private String value;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
