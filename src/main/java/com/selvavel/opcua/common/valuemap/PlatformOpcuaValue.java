package com.selvavel.opcua.common.valuemap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node value as stored in a value map fragment: the value's text and its source time in epoch
 * milliseconds. Either may be null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformOpcuaValue {

    private static final String LAST_UPDATED = "lastUpdated";
    private static final String VALUE = "value";

    private Long lastUpdated;
    private String value;

    public static Map<String, Object> toMap(PlatformOpcuaValue opcuaValue) {
        Map<String, Object> map = new HashMap<>();
        map.put(LAST_UPDATED, opcuaValue.getLastUpdated());
        map.put(VALUE, opcuaValue.getValue());
        return map;
    }

    /**
     * Reads a fragment as parsed from JSON. Anything but a map gives an empty value, and the time
     * may come back as any number type.
     */
    public static PlatformOpcuaValue fromMap(Object fragment) {
        PlatformOpcuaValue opcuaValue = new PlatformOpcuaValue();
        if (fragment instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) fragment;
            Object lastUpdated = map.get(LAST_UPDATED);
            if (lastUpdated instanceof Number) {
                opcuaValue.setLastUpdated(((Number) lastUpdated).longValue());
            }
            opcuaValue.setValue(Objects.toString(map.get(VALUE), null));
        }
        return opcuaValue;
    }
}
