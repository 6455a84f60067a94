/*
 * Holds elements in a concurrent map keyed by a string, combining elements that share a key and
 * draining them all on demand. Subclasses choose the key, the change made to the first element for
 * a key, and the change made to the stored element when a repeat arrives. The defaults use
 * toString as the key and leave elements unchanged.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class DataAggregator<T extends AbstractExtensibleRepresentation> {

    protected Map<String, T> aggregatedData = new ConcurrentHashMap<>();

    public void aggregate(T element, Supplier<String> key, Function<T, T> fn) {
        String eKey = key.get();
        // remappingFirst changes the incoming element before it is stored, and only when no
        // element holds this key yet.
        if (!aggregatedData.containsKey(eKey)) {
            remappingFirst().apply(element);
        }
        // On a repeat key, merge keeps the stored element and passes it to fn, and the incoming
        // element is dropped.
        aggregatedData.merge(eKey, element, (prev, one) -> fn.apply(prev));
    }

    public void aggregate(T element) {
        aggregate(element, computeKey(element), remapping());
    }

    public Collection<T> getAndClear() {
        Collection<T> data = new HashSet<>();
        // Copying the key set allows entries to be removed while iterating. Keys added after the
        // copy stay for the next drain.
        for (String key : new HashSet<>(aggregatedData.keySet())) {
            T value = aggregatedData.remove(key);
            // A null value means another caller already removed this key.
            if (value != null) {
                data.add(value);
            }
        }
        return data;
    }

    protected Function<T, T> remappingFirst() {
        return firstElement -> firstElement;
    }

    protected Supplier<String> computeKey(T element) {
        return element::toString;
    }

    protected Function<T, T> remapping() {
        return e -> e;
    }

}
