/*
 * Wires the aggregation of HTTP-post failure alarms. One bean picks the aggregator strategy from a
 * property. A second bean builds a scheduler that combines that aggregator with the primary task
 * scheduler, the alarm repository and a fixed delay.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.aggregate.AlarmAggregators;
import com.selvavel.opcua.client.gateway.platform.repository.aggregate.DataAggregateScheduler;
import com.selvavel.opcua.client.gateway.platform.repository.aggregate.DataAggregator;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

@Configuration
@Slf4j
public class DataAggregateConfiguration {
    /**
     * The same delay (default 15) is passed both to the aggregator and to the scheduler.
     */
    @Value("${gateway.mappingExecution.http.failureAlarmFixedDelay:15}")
    private long httpPostFailureAlarmFixedDelay;

    @Value("${gateway.mappingExecution.http.failureAlarmAggregate:true}")
    private boolean httpPostFailureAlarmAggregate;

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private AlarmRepository alarmRepository;

    @Bean
    public DataAggregator<AlarmRepresentation> httpPostFailureAlarmAggregate() {
        // When aggregation is switched off, the no-aggregate strategy is returned, and the
        // scheduler is still built around it.
        if (httpPostFailureAlarmAggregate) {
            return AlarmAggregators.withActualCountInFragment("actualCount", httpPostFailureAlarmFixedDelay);
        } else {
            return AlarmAggregators.noAggregate();
        }
    }

    @Bean
    public DataAggregateScheduler<AlarmRepresentation> httpPostFailureAlarmAggregateScheduler() {
        return new DataAggregateScheduler<>(
                httpPostFailureAlarmFixedDelay,
                httpPostFailureAlarmAggregate(),
                taskScheduler,
                alarmRepository);
    }
}
