// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

import com.selvavel.model.JSONBase;
import com.selvavel.model.util.ExtensibilityConverter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.svenson.DynamicProperties;
import org.svenson.JSONProperty;

/**
 * Base of the platform objects that carry fragments next to their standard fields (managed
 * objects, alarms, events, measurements, operations). A fragment is stored under its name; a
 * fragment object set without a name is stored under the name of its class (see
 * {@link ExtensibilityConverter}). In JSON the fragments sit beside the standard fields, and a
 * fragment set to null is written as null, which removes it on update.
 */
public abstract class AbstractExtensibleRepresentation implements DynamicProperties, ResourceRepresentation {

    private final Map<String, Object> attrs = new LinkedHashMap<>();

    /**
     * Stores the fragment under the name of its class.
     */
    public void set(Object fragment) {
        attrs.put(ExtensibilityConverter.classToStringRepresentation(fragment.getClass()), fragment);
    }

    public void set(Object fragment, String fragmentName) {
        attrs.put(fragmentName, fragment);
    }

    /**
     * Stores the value under the name of the given class; a null value is kept and sent as null.
     */
    public void set(Object fragment, Class<?> fragmentClass) {
        attrs.put(ExtensibilityConverter.classToStringRepresentation(fragmentClass), fragment);
    }

    public Object get(String fragmentName) {
        return attrs.get(fragmentName);
    }

    /**
     * The fragment stored under the name of the class. A fragment still held as a plain map is
     * turned into the class here, and kept that way.
     */
    public <T> T get(Class<T> fragmentClass) {
        String name = ExtensibilityConverter.classToStringRepresentation(fragmentClass);
        Object value = attrs.get(name);
        if (value == null || fragmentClass.isInstance(value)) {
            return fragmentClass.cast(value);
        }
        T converted = JSONBase.convert(value, fragmentClass);
        attrs.put(name, converted);
        return converted;
    }

    @JSONProperty(ignore = true)
    public Map<String, Object> getAttrs() {
        return attrs;
    }

    @Override
    public void setProperty(String name, Object value) {
        attrs.put(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return attrs.get(name);
    }

    @Override
    public Set<String> propertyNames() {
        return attrs.keySet();
    }

    @Override
    public boolean hasProperty(String name) {
        return attrs.containsKey(name);
    }

    @Override
    public Object removeProperty(String name) {
        return attrs.remove(name);
    }

    /**
     * The object as JSON, for logs.
     */
    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + JSONBase.getJSONGenerator().forValue(this);
        } catch (RuntimeException e) {
            return getClass().getSimpleName() + attrs;
        }
    }
}
