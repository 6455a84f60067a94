/*
 * Gathers thread figures for every ThreadPoolTaskScheduler and ThreadPoolTaskExecutor bean in the
 * Spring context, keyed by bean name. The figures are read fresh on every call.
 */
package com.selvavel.opcua.client.gateway.jmx;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ThreadCountProviderImpl implements ThreadCountProvider {

    @Autowired
    private ApplicationContext ctx;

    @Override
    public Map<String, ThreadCountInfo> getThreadCount() {
        Map<String, ThreadCountInfo> threadCount = new HashMap<>(getSchedulerThreadCount());
        // Executor entries are added after scheduler entries, so an executor would replace a
        // scheduler listed under the same bean name.
        threadCount.putAll(getExecutorThreadCount());
        return threadCount;
    }

    private Map<String, ThreadCountInfo> getSchedulerThreadCount() {
        Map<String, ThreadPoolTaskScheduler> executors = ctx.getBeansOfType(ThreadPoolTaskScheduler.class);
        // Bean names are the keys of the source map, so toMap never meets a duplicate key here.
        return executors.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> new ThreadCountInfo(e.getValue().getActiveCount(), e.getValue().getPoolSize(),
                        e.getValue().getPoolSize(),
                        e.getValue().getPoolSize())
        ));
    }

    private Map<String, ThreadCountInfo> getExecutorThreadCount() {
        Map<String, ThreadPoolTaskExecutor> executors = ctx.getBeansOfType(ThreadPoolTaskExecutor.class);
        return executors.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> new ThreadCountInfo(e.getValue().getActiveCount(),e.getValue().getCorePoolSize(),
                        e.getValue().getPoolSize(),
                        e.getValue().getMaxPoolSize())
        ));
    }
}
