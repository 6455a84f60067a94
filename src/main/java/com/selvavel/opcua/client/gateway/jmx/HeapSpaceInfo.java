package com.selvavel.opcua.client.gateway.jmx;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The heap figures of this JVM in bytes, read when created.
 */
@Getter
@AllArgsConstructor
public class HeapSpaceInfo {
    private final long used;
    private final long free;
    private final long total;
    private final long max;

    public static HeapSpaceInfo get() {
        Runtime runtime = Runtime.getRuntime();
        return new HeapSpaceInfo(runtime.totalMemory() - runtime.freeMemory(), runtime.freeMemory(),
                runtime.totalMemory(), runtime.maxMemory());
    }
}
