/*
 * Builds two alarm aggregators for the DataAggregator base. One folds alarms that share source,
 * type and text into a single stored alarm carrying a running count, and the other keeps every
 * alarm apart under its own numeric key. Both rely on the base aggregate method, which calls
 * computeKey, then remappingFirst for an unseen key, then remapping when the key is already
 * stored.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.rest.representation.alarm.AlarmRepresentation;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

public final class AlarmAggregators {

    public static DataAggregator<AlarmRepresentation> withActualCountInFragment(String fragmentName, long aggregateInterval) {
        String AGGREGATE_INTERVAL = "aggregateInterval";
        return new DataAggregator<AlarmRepresentation>() {

            @Override
            protected Supplier<String> computeKey(AlarmRepresentation alarm) {
                // The key joins source id, type and text with colons, so alarms that differ only
                // in other fields share one bucket.
                return () -> String.format("%s:%s:%s", alarm.getSource().getId().getValue(), alarm.getType(), alarm.getText());
            }

            @Override
            protected Function<AlarmRepresentation, AlarmRepresentation> remappingFirst() {
                return firstAlarm -> {
                    // A new bucket starts its count at 1 in the named fragment. Later matching
                    // alarms are dropped, and only this stored alarm keeps counting.
                    firstAlarm.set(1, fragmentName);
                    firstAlarm.set(aggregateInterval, AGGREGATE_INTERVAL);
                    return firstAlarm;
                };
            }

            @Override
            protected Function<AlarmRepresentation, AlarmRepresentation> remapping() {
                return alarm -> {
                    // Example: a third matching alarm reads the stored 2 and writes back 3.
                    int count = Integer.parseInt(alarm.get(fragmentName).toString());
                    count++;
                    alarm.set(count, fragmentName);
                    alarm.set(aggregateInterval, AGGREGATE_INTERVAL);
                    return alarm;
                };
            }
        };
    }

    public static DataAggregator<AlarmRepresentation> noAggregate() {
        // The counter sits outside the anonymous class and is shared by both of its methods.
        AtomicInteger counter = new AtomicInteger(0);
        return new DataAggregator<AlarmRepresentation>() {

            @Override
            protected Supplier<String> computeKey(AlarmRepresentation element) {
                // A new number is drawn each time the supplier runs, so no two alarms ever merge.
                return () -> String.valueOf(counter.incrementAndGet());
            }

            @Override
            public Collection<AlarmRepresentation> getAndClear() {
                // Numbering restarts from 1 after each drain.
                counter.set(0);
                return super.getAndClear();
            }
        };
    }

}
