/*
 * Keeps a lookup of reflected fields keyed by name, filled from a given set and extendable one
 * field at a time from a class.
 */
package com.selvavel.common.reflect;

import com.google.common.base.Throwables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StandardFields {
    private final Map<String, StandardField> path2Field = new HashMap<>();

    public StandardFields(Set<StandardField> fields) {
        for (StandardField field : fields) {
            // Keys come from each field's getName(), so a field whose name repeats replaces the
            // entry already stored and only one per name survives.
            path2Field.put(field.getName(), field);
        }
    }

    public StandardFields withField(String propertyPath, Class<?> entity) {
        try {
            // getDeclaredField searches only the given class, not its superclasses, and the new
            // entry replaces any field already stored under that name; returning this allows
            // chained calls.
            path2Field.put(propertyPath, new StandardField(entity.getDeclaredField(propertyPath)));
            return this;
        } catch (NoSuchFieldException ex) {
            // NoSuchFieldException is checked, so this line passes it through and the next line
            // wraps it.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    public Iterable<StandardField> getFields() {
        return path2Field.values();
    }

    public boolean contains(String property) {
        return path2Field.containsKey(property);
    }

    public StandardField get(String property) {
        // Returns null for a name that was never added.
        return path2Field.get(property);
    }

    @Override
    public String toString() {
        return path2Field.toString();
    }
}
