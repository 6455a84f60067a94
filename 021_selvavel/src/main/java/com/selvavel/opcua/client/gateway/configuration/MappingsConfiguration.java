/*
 * Translates numeric OPC UA alarm severities into platform severity names by a floor lookup in a
 * sorted threshold map. The map is bound from the gateway.mappings properties through the
 * constructor. When it is null or empty, lookups use a static default map that afterPropertiesSet
 * fills after Spring has built the bean. Callers can also pass their own map to the two-argument
 * lookup.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.model.event.SelvavelSeverities;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;

@EnableConfigurationProperties
@Configuration
@ConfigurationProperties(prefix = "gateway.mappings")
@Slf4j
public class MappingsConfiguration implements InitializingBean {

	private static final String OUT_OF_RANGE_ALARM_SEVERITY = "CRITICAL";
	private static final String DEFAULT_ALARM_SEVERITY = "CRITICAL";

	/**
	 * Shared by all instances and empty until afterPropertiesSet runs; repeated runs only
	 * overwrite the same five keys.
	 */
	private static final NavigableMap<Integer, String> DEFAULT_ALARM_SEVERITY_MAP = new TreeMap<>();

	private NavigableMap<Integer, String> alarmSeverityMap;

	public MappingsConfiguration(NavigableMap<Integer, String> alarmSeverityMap) {
		this.alarmSeverityMap = alarmSeverityMap;
	}

	public String getSelvavelAlarmSeverity(int uaSeverity) {
		return getSelvavelAlarmSeverity(getEffectiveAlarmSeverityMap(), uaSeverity);
	}

	/**
	 * Each key is the lowest UA severity of its band. With the defaults, 500 finds key 401 and
	 * gives MINOR, 1500 finds 1001 and gives CRITICAL, and 0 finds no key.
	 */
	public String getSelvavelAlarmSeverity(NavigableMap<Integer, String> alarmSeverityMap, int uaSeverity) {
		// Severities below the lowest configured threshold map to the out-of-range severity
		Map.Entry<Integer, String> entry = alarmSeverityMap.floorEntry(uaSeverity);
		return Objects.isNull(entry) ? OUT_OF_RANGE_ALARM_SEVERITY : entry.getValue();

	}

	public String getDefaultAlarmSeverity() {
		return DEFAULT_ALARM_SEVERITY;
	}

	public NavigableMap<Integer, String> getEffectiveAlarmSeverityMap() {
		// CollectionUtils.isEmpty treats null as empty, so an unset property also selects the
		// defaults.
		if (CollectionUtils.isEmpty(alarmSeverityMap)) {
			return DEFAULT_ALARM_SEVERITY_MAP;
		}
		return alarmSeverityMap;
	}

	@Override
	public void afterPropertiesSet() {
		buildDefaultSeverityMappings();
	}

	private void buildDefaultSeverityMappings() {
		DEFAULT_ALARM_SEVERITY_MAP.put(1, SelvavelSeverities.WARNING.name());
		DEFAULT_ALARM_SEVERITY_MAP.put(401, SelvavelSeverities.MINOR.name());
		DEFAULT_ALARM_SEVERITY_MAP.put(601, SelvavelSeverities.MAJOR.name());
		DEFAULT_ALARM_SEVERITY_MAP.put(801, SelvavelSeverities.CRITICAL.name());
		DEFAULT_ALARM_SEVERITY_MAP.put(1001, SelvavelSeverities.CRITICAL.name());
	}

	public NavigableMap<Integer, String> getAlarmSeverityMap() {
		return alarmSeverityMap;
	}
}
