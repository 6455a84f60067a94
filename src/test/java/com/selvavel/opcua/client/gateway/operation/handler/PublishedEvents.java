/*
 * Captures payload events of one type from the application's event multicaster between record and
 * close. Tests use it to see what the gateway published during an operation. One listener is
 * registered directly on the multicaster bean and keeps matching payloads in a thread-safe list.
 * close removes that listener, so the recorder belongs in try-with-resources.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Records the events of one type that the gateway publishes, from any thread, until closed.
 */
public final class PublishedEvents<T> implements AutoCloseable {

    /**
     * Copy-on-write so listener threads can append while the test reads or streams the list.
     */
    private final List<T> events = new CopyOnWriteArrayList<>();
    private final ApplicationEventMulticaster multicaster;
    private final ApplicationListener<ApplicationEvent> listener;

    private PublishedEvents(ConfigurableApplicationContext context, Class<T> type) {
        multicaster = context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                ApplicationEventMulticaster.class);
        listener = new ApplicationListener<ApplicationEvent>() {
            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // Objects published without being an ApplicationEvent arrive wrapped in
                // PayloadApplicationEvent. A payload is kept if it is an instance of the requested
                // type, subclasses included.
                if (event instanceof PayloadApplicationEvent && type.isInstance(((PayloadApplicationEvent<?>) event).getPayload())) {
                    events.add(type.cast(((PayloadApplicationEvent<?>) event).getPayload()));
                }
            }
        };
        multicaster.addApplicationListener(listener);
    }

    public static <T> PublishedEvents<T> record(ConfigurableApplicationContext context, Class<T> type) {
        return new PublishedEvents<>(context, type);
    }

    public List<T> events() {
        // Returns the live list rather than a copy, so it keeps growing until close.
        return events;
    }

    @Override
    public void close() {
        multicaster.removeApplicationListener(listener);
    }
}
