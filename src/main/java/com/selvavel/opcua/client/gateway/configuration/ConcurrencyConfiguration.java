/*
 * Builds the gateway's thread pools as Spring beans, with sizes taken from properties that have
 * defaults. There are two task schedulers, a general one and one for cyclic reads, and six
 * executors: general, mapping, events, alarms, measurements and HTTP post. Every executor goes
 * through createExecutor, which sets only the core size, the max size and the thread-name prefix;
 * the HTTP executor also gets a bounded queue. Both schedulers hand task errors to a
 * TaskSchedulerErrorHandler built with the injected event publisher. After injection, the resolved
 * settings are logged once through toString.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.opcua.client.gateway.errorHandler.TaskSchedulerErrorHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Common configuration for concurrency
 */
@Configuration
public class ConcurrencyConfiguration implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ConcurrencyConfiguration.class);

    /**
     * Default 15 scheduler threads, shared by all tasks scheduled on the primary scheduler.
     */
    @Value("${gateway.scheduler.threadpool.size:15}")
    private Integer schedulerPoolSize;

    /**
     * The general executor defaults to 30 core threads, growing up to the max of 60 below.
     */
    @Value("${gateway.executor.threadpool.coreSize:30}")
    private Integer executorCorePoolSize;

    @Value("${gateway.executor.threadpool.maxSize:60}")
    private Integer executorMaxPoolSize;

    @Value("${gateway.cyclicRead.threadpool.size:30}")
    private Integer crPoolSize;

    @Value("${gateway.mappingExecution.threadpool.size:60}")
    private Integer mappingExecutionPoolSize;

    /**
     * The three repository sizes act as the max pool size, and half of each becomes the core size:
     * the default 20 gives core 10, max 20.
     */
    @Value("${gateway.repositories.eventsThreadpool:20}")
    private Integer eventsThreadPoolSize;

    @Value("${gateway.repositories.alarmsThreadpool:20}")
    private Integer alarmsThreadPoolSize;

    @Value("${gateway.repositories.measurementsThreadpool:20}")
    private Integer measurementsThreadPoolSize;

    /**
     * With the defaults the HTTP executor runs 100 core threads, grows to at most 200, and queues
     * up to 25000 tasks.
     */
    @Value("${gateway.mappingExecution.http.threadPoolSize:200}")
    private Integer httpPostThreadPoolSize;

    @Value("${gateway.mappingExecution.http.maxQueueSize:50000}")
    private Integer httpPostMaxQueueSize;

    @Autowired
    ApplicationEventPublisher applicationEventPublisher;

    public void afterPropertiesSet() {
        log.info("Gateway concurrency configuration: {}", this);
    }

    /**
     * Thread pool task scheduler for all schedule tasks on this server
     */
    @Bean
    @Primary
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(schedulerPoolSize);
        threadPoolTaskScheduler.setThreadNamePrefix("scheduler-");
        // The first argument is the label the handler receives to tell this scheduler apart from
        // the cyclic read one.
        threadPoolTaskScheduler.setErrorHandler(new TaskSchedulerErrorHandler("ThreadPoolTaskScheduler", applicationEventPublisher));
        return threadPoolTaskScheduler;
    }

    /**
     * Thread pool task scheduler for all cyclic read scheduling tasks
     */
    @Bean(name = "cyclicReadTaskScheduler")
    public ThreadPoolTaskScheduler cyclicReadTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolTaskScheduler.setPoolSize(crPoolSize);
        threadPoolTaskScheduler.setThreadNamePrefix("reader-");
        threadPoolTaskScheduler.setErrorHandler(new TaskSchedulerErrorHandler("Cyclic Read Task scheduler", applicationEventPublisher));
        return threadPoolTaskScheduler;
    }

    /**
     * Thread pool task executor
     */
    @Bean(name = "taskExecutor")
    @Primary
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        // @Primary makes this the executor injected wherever a ThreadPoolTaskExecutor is requested
        // without a qualifier.
        return createExecutor(executorCorePoolSize, executorMaxPoolSize, "background-");
    }

    /**
     * Thread pool task executor used for executing the mappings, with core and max pool size set to the same value
     */
    @Bean("mappingsTaskExecutor")
    public ThreadPoolTaskExecutor mappingsTaskExecutor() {
        // With the default of 60 this is a fixed pool of 60 threads.
        return createExecutor(mappingExecutionPoolSize, mappingExecutionPoolSize, "mapping-");
    }

    @Bean("eventsTaskExecutor")
    public ThreadPoolTaskExecutor repositoriesTaskExecutor() {
        // Integer division rounds the core size down: 21 gives core 10, and a configured 1 gives
        // core 0.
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
        // Core pool size and queue capacity are half of the configured values.
        ThreadPoolTaskExecutor threadPoolTaskExecutor =
                createExecutor(httpPostThreadPoolSize / 2, httpPostThreadPoolSize, "httpPost-");
        // The default 50000 gives a capacity of 25000. Only once this queue is full does the pool
        // grow past its core size toward the max, and submissions beyond that are rejected.
        threadPoolTaskExecutor.setQueueCapacity(httpPostMaxQueueSize / 2);
        return threadPoolTaskExecutor;
    }

    /**
     * Queue capacity is left at Spring's default here, an unbounded queue. Under
     * ThreadPoolExecutor rules, threads beyond the core size start only when the queue is full, so
     * the max size matters mainly where a bounded queue is set afterwards.
     */
    private ThreadPoolTaskExecutor createExecutor(int core, int max, String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        executor.setThreadNamePrefix(prefix);
        return executor;
    }

    @Override
    public String toString() {
        // Includes every sizing field plus the publisher; this is the text written by
        // afterPropertiesSet.
        return "ConcurrencyConfiguration(schedulerPoolSize=" + this.schedulerPoolSize
                + ", executorCorePoolSize=" + this.executorCorePoolSize
                + ", executorMaxPoolSize=" + this.executorMaxPoolSize
                + ", crPoolSize=" + this.crPoolSize
                + ", mappingExecutionPoolSize=" + this.mappingExecutionPoolSize
                + ", eventsThreadPoolSize=" + this.eventsThreadPoolSize
                + ", alarmsThreadPoolSize=" + this.alarmsThreadPoolSize
                + ", measurementsThreadPoolSize=" + this.measurementsThreadPoolSize
                + ", httpPostThreadPoolSize=" + this.httpPostThreadPoolSize
                + ", httpPostMaxQueueSize=" + this.httpPostMaxQueueSize
                + ", applicationEventPublisher=" + this.applicationEventPublisher + ")";
    }

    /**
     * Replaces the autowired publisher, and scheduler beans created afterwards pass this one to
     * their error handlers.
     */
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
