/*
 * Counts requests per url, HTTP response code and retry count, and exposes the counts through JMX
 * as an attribute. touch adds to a shared concurrent map, and getCounterTable copies that map into
 * an open-MBean table with one row per key holding its text and count. A retry queue size is
 * stored separately: setRetryQueueSize writes it and the JMX getter reads it back.
 */
package com.selvavel.opcua.client.gateway.jmx;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class CustomActionMBean {
    private static final Logger log = LoggerFactory.getLogger(CustomActionMBean.class);

    /**
     * Shared by touch and getCounterTable. compute on this concurrent map updates each key's count
     * atomically, so concurrent touches on one key are not lost.
     */
    private final Map<CustomActionRequestKey, Long> customActionCounterMap = new ConcurrentHashMap<>();

    private long customActionQueueSize = 0;

    /**
     * Counts one request per url, response code and retry count combination.
     */
    public void touch(String url, String httpResponseCode, Integer retryCount) {
        CustomActionRequestKey customActionKey = new CustomActionRequestKey(url, httpResponseCode, retryCount);
        customActionCounterMap.compute(customActionKey, (key, val) -> {
            // At Long.MAX_VALUE the counter restarts at 1 instead of overflowing to a negative
            // value.
            if (val != null && val != Long.MAX_VALUE) {
                return val + 1;
            }
            return 1L;
        });
        // The key is present at this point, so this leaves the value just counted
        // untouched.
        customActionCounterMap.computeIfAbsent(customActionKey, k -> 1L);
    }

    @ManagedAttribute
    public TabularData getCounterTable() throws Exception {
        // Each row has two items: the key's text as a string and its count as a long.
        CompositeType compositeType = new CompositeType("CustomActionCounter",
                "custom action counter",
                new String[]{"key", "value"}, new String[]{"key", "value"},
                new OpenType[]{SimpleType.STRING, SimpleType.LONG});

        // Rows are indexed by the key's toString, which must be unique per row; putAll rejects a
        // duplicate index.
        TabularType tabularType = new TabularType("CustomActionCounterTable",
                "custom action counter table",
                compositeType,
                new String[]{"key"});
        TabularDataSupport rows = new TabularDataSupport(tabularType);
        int i = 0;
        // The copy fixes the key set before the array is sized. Iterating the live map while touch
        // adds keys could visit more keys than the array holds and overrun it.
        Map<CustomActionRequestKey, Long> snapshot = new HashMap<>(customActionCounterMap);
        // With no counts yet the array is empty and the table has no rows.
        CompositeData[] compositeData = new CompositeData[snapshot.size()];
        for (CustomActionRequestKey customActionRequestKey : snapshot.keySet()) {
            CompositeDataSupport compositeDataSupport = new CompositeDataSupport(
                    compositeType,
                    new String[]{"key", "value"},
                    new Object[]{customActionRequestKey.toString(), snapshot.get(customActionRequestKey)});
            compositeData[i] = compositeDataSupport;
            i++;
        }
        rows.putAll(compositeData);
        return rows;
    }

    /**
     * The value is only stored and returned. Nothing in the class derives it from the counter map.
     */
    public void setRetryQueueSize(long size) {
        customActionQueueSize = size;
    }

    @ManagedAttribute
    public Long getRetryQueueSize() {
        return customActionQueueSize;
    }
}
