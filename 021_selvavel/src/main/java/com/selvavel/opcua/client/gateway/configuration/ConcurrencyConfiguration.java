/*
 * Builds the gateway's thread pools as Spring beans, each sized from a property with a built-in
 * default. There are two schedulers and six executors. The unnamed scheduler and "taskExecutor"
 * are @Primary, so unqualified injection by type receives them. Most executors are built through
 * createExecutor, and several derive their core size as half the configured maximum. The bound
 * sizes are logged once after property injection.
 */
package com.selvavel.opcua.client.gateway.configuration;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@Slf4j
@ToString
public class ConcurrencyConfiguration implements InitializingBean {

    @Value("${gateway.scheduler.threadpool.size:15}")
    private Integer schedulerPoolSize;

    @Value("${gateway.executor.threadpool.coreSize:30}")
    private Integer executorCorePoolSize;

    @Value("${gateway.executor.threadpool.maxSize:60}")
    private Integer executorMaxPoolSize;

    @Value("${gateway.cyclicRead.threadpool.size:30}")
    private Integer crPoolSize;

    @Value("${gateway.mappingExecution.threadpool.size:60}")
    private Integer mappingExecutionPoolSize;

    @Value("${gateway.repositories.eventsThreadpool:20}")
    private Integer eventsThreadPoolSize;

    @Value("${gateway.repositories.alarmsThreadpool:20}")
    private Integer alarmsThreadPoolSize;

    @Value("${gateway.repositories.measurementsThreadpool:20}")
    private Integer measurementsThreadPoolSize;

    @Value("${gateway.mappingExecution.http.threadPoolSize:200}")
    private Integer httpPostThreadPoolSize;

    @Value("${gateway.mappingExecution.http.maxQueueSize:50000}")
    private Integer httpPostMaxQueueSize;

    @Override
    public void afterPropertiesSet() {
        // Lombok's @ToString includes every injected pool size, so this one line records the
        // effective values after defaults are applied.
        log.info("Gateway concurrency configuration: {}", this);
    }

    @Bean
    @Primary
    public ThreadPoolTaskScheduler threadPoolTaskScheduler()
    {
        ThreadPoolTaskScheduler threadPoolTaskScheduler
                = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(schedulerPoolSize);
        threadPoolTaskScheduler.setThreadNamePrefix("scheduler-");
        return threadPoolTaskScheduler;
    }

    /**
     * Gets its own pool so cyclic reads do not compete with general scheduled work for the primary
     * scheduler's threads.
     */
    @Bean("cyclicReadTaskScheduler")
    public ThreadPoolTaskScheduler cyclicReadTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(crPoolSize);
        threadPoolTaskScheduler.setThreadNamePrefix("reader-");
        return threadPoolTaskScheduler;
    }

    @Bean("taskExecutor")
    @Primary
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        return createExecutor(executorCorePoolSize, executorMaxPoolSize, "background-");
    }

    @Bean("mappingsTaskExecutor")
    public ThreadPoolTaskExecutor mappingsTaskExecutor() {
        // Core and max are the same value, so the mapping pool keeps a steady thread count
        // (default 60).
        return createExecutor(mappingExecutionPoolSize, mappingExecutionPoolSize, "mapping-");
    }

    @Bean("eventsTaskExecutor")
    public ThreadPoolTaskExecutor repositoriesTaskExecutor() {
        // Integer division halves the core size: the default 20 gives core 10 and max 20, and a
        // size of 1 gives core 0.
        return createExecutor(eventsThreadPoolSize / 2, eventsThreadPoolSize, "flushEvents-");
    }

    @Bean("alarmsTaskExecutor")
    public ThreadPoolTaskExecutor alarmsTaskExecutor() {
        return createExecutor(alarmsThreadPoolSize / 2, alarmsThreadPoolSize, "flushAlarms-");
    }

    @Bean("measurementsTaskExecutor")
    public ThreadPoolTaskExecutor measurementsTaskExecutor() {
        return createExecutor(measurementsThreadPoolSize / 2, measurementsThreadPoolSize, "flushMeasurements-");
    }

    @Bean("httpPostTaskExecutor")
    public ThreadPoolTaskExecutor httpPostTaskExecutor() {
        // The default 200 gives 100 core threads and a maximum of 200.
        ThreadPoolTaskExecutor executor = createExecutor(httpPostThreadPoolSize / 2, httpPostThreadPoolSize, "httpPost-");
        // The queue holds half the configured maximum: the default 50000 allows 25000 waiting
        // tasks.
        executor.setQueueCapacity(httpPostMaxQueueSize / 2);
        return executor;
    }

    /**
     * Sets only core size, max size and thread-name prefix. Queue capacity and other settings keep
     * ThreadPoolTaskExecutor's defaults unless the caller changes them, as httpPostTaskExecutor
     * does.
     */
    private ThreadPoolTaskExecutor createExecutor(int core, int max, String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        executor.setThreadNamePrefix(prefix);
        return executor;
    }
}
