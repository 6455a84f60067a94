package com.selvavel.opcua.client.gateway.jmx;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Thread figures of one pool: active threads and the core, current and maximum pool sizes.
 */
@Getter
@AllArgsConstructor
public class ThreadCountInfo {
    private final int activeCount;
    private final int corePoolSize;
    private final int poolSize;
    private final int maxPoolSize;
}
