// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.common.reflect;

import java.lang.reflect.Field;

/**
 * A declared field of an entity class that counts as one of its standard (non-fragment) fields.
 */
public class StandardField {

    private final Field field;

    public StandardField(Field field) {
        this.field = field;
    }

    public String getName() {
        return field.getName();
    }
}
