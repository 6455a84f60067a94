// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.option;

/**
 * Key of a tenant option: its category and its key within that category.
 */
public class OptionPK {

    private final String category;
    private final String key;

    public OptionPK(String category, String key) {
        this.category = category;
        this.key = key;
    }

    public String getCategory() {
        return category;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return category + "." + key;
    }
}
