/*
 * Collects, for each class, the fields whose declared type is in a fixed list, walking up the
 * superclass chain. Results are cached per class, so the reflection scan runs once per class.
 * getStandardFields reads through a Guava loading cache whose loader is getDeclaredFields.
 */
package com.selvavel.common.reflect;

import com.selvavel.model.ID;
import com.selvavel.model.event.AlarmStatus;
import com.selvavel.model.event.Severity;
import com.selvavel.model.idtype.GId;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;

public class StandardFieldsProvider {
    /**
     * Matching compares exact classes, so a field typed HashSet, ArrayList, long or boolean is not
     * picked up; only these declared types count.
     */
    private static final List<Class<?>> VALID_TYPES = Arrays.asList(String.class,
            ID.class,
            GId.class,
            DateTime.class,
            Long.class,
            Boolean.class,
            Set.class,
            List.class,
            Collection.class,
            Map.class,
            AlarmStatus.class,
            Severity.class);

    /**
     * No size or time limit is set, so each class's result stays for the life of this provider.
     */
    private final LoadingCache<Class<?>, StandardFields> cache = CacheBuilder.newBuilder().build(new CacheLoader<Class<?>, StandardFields>() {
        @Override
        public StandardFields load(Class<?> key) throws Exception {
            return getDeclaredFields(key);
        }
    });

    public StandardFields getStandardFields(Class<?> clas) {
        try {
            return cache.get(clas);
        } catch (ExecutionException e) {
            // Checked failures from the loader arrive wrapped in ExecutionException; unchecked
            // ones come out of Guava as UncheckedExecutionException and are not caught here.
            throw new RuntimeException(e);
        }
    }

    private static StandardFields getDeclaredFields(Class<?> clazz) {
        final Set<StandardField> fields = new HashSet<StandardField>();
        // The loop ends after Object, whose superclass is null; getDeclaredFields also returns
        // private and static fields.
        while (clazz != null) {
            for (Field currentField : clazz.getDeclaredFields()) {
                if (VALID_TYPES.contains(currentField.getType())) {
                    fields.add(new StandardField(currentField));
                }
            }
            clazz = clazz.getSuperclass();
        }
        return new StandardFields(fields);
    }
}
