/*
 * Maps OPC UA alarm severities to platform severity names and holds the settings for merging
 * cyclic reads into single events and measurements. A custom map bound from
 * gateway.mappings.alarmSeverityMap is used when it is non-empty. Otherwise a built-in default map
 * is used, which is filled once the properties are set. Each lookup takes the entry with the
 * greatest key not above the given severity.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.model.event.SelvavelSeverities;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;

@EnableConfigurationProperties
@Configuration
@ConfigurationProperties(prefix = "gateway.mappings")
public class MappingsConfiguration implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(MappingsConfiguration.class);
    /**
     * Returned when the severity is below the lowest key, for example 0 against the default map,
     * whose lowest key is 1.
     */
    private static final String OUT_OF_RANGE_ALARM_SEVERITY = "CRITICAL";
    private static final String DEFAULT_ALARM_SEVERITY = "CRITICAL";
    /**
     * Static, so every instance shares it. It stays empty until afterPropertiesSet fills it.
     */
    private static final NavigableMap<Integer, String> DEFAULT_ALARM_SEVERITY_MAP = new TreeMap<>();
    
    @Value("${gateway.mappings.mergeCyclicRead:false}")
    @Getter private boolean mergeCyclicRead;
    @Value("${gateway.mappings.mergedEventType:c8y_OpcuaEvent}")
    @Getter private String mergedEventType;
    @Value("${gateway.mappings.mergedMeasurementType:c8y_OpcuaMeasurement}")
    @Getter private String mergedMeasurementType;

    @Getter private NavigableMap<Integer, String> alarmSeverityMap;
    
    public void setAlarmSeverityMap(NavigableMap<Integer, String> alarmSeverityMap) {
        this.alarmSeverityMap = alarmSeverityMap;
    }

    public String getSelvavelAlarmSeverity(int uaSeverity) {
        NavigableMap<Integer, String> alarmSeverityMap = getEffectiveAlarmSeverityMap();
        return getSelvavelAlarmSeverity(alarmSeverityMap, uaSeverity);
    }
    
    public String getSelvavelAlarmSeverity(NavigableMap<Integer, String> alarmSeverityMap, int uaSeverity) {
        // With the defaults, 500 floors to 401 and gives MINOR, 800 floors to 601 and gives MAJOR,
        // and 1500 floors to 1001 and gives CRITICAL. The map passed in must be non-null.
        Map.Entry<Integer, String> entry = alarmSeverityMap.floorEntry(uaSeverity);
        return Objects.isNull(entry) ? OUT_OF_RANGE_ALARM_SEVERITY : entry.getValue();
    }
    
    public String getDefaultAlarmSeverity() {
        return DEFAULT_ALARM_SEVERITY;
    }
    
    public NavigableMap<Integer, String> getEffectiveAlarmSeverityMap() {
        // Null and empty both count as unset. The chosen map is returned directly, not copied.
        return CollectionUtils.isEmpty(alarmSeverityMap) ? DEFAULT_ALARM_SEVERITY_MAP : alarmSeverityMap;
    }
    
    @Override
    public void afterPropertiesSet() {
        buildDefaultSeverityMappings();
    }

    // Keys are the lower bounds of OPC UA severity ranges, looked up with floorEntry.
    private void buildDefaultSeverityMappings() {
        DEFAULT_ALARM_SEVERITY_MAP.put(1, SelvavelSeverities.WARNING.name());
        DEFAULT_ALARM_SEVERITY_MAP.put(401, SelvavelSeverities.MINOR.name());
        DEFAULT_ALARM_SEVERITY_MAP.put(601, SelvavelSeverities.MAJOR.name());
        DEFAULT_ALARM_SEVERITY_MAP.put(801, SelvavelSeverities.CRITICAL.name());
        // Severities above 1000 fall under this key and still map to CRITICAL. Repeated calls
        // write the same keys again, so running this twice leaves the map unchanged.
        DEFAULT_ALARM_SEVERITY_MAP.put(1001, SelvavelSeverities.CRITICAL.name());
    }
    
}
