/*
 * Spring error handler for a named task scheduler. It publishes an HttpUnauthorizedEvent carrying
 * the throwable when the failure is an SDKException with HTTP status 401. Every other throwable is
 * logged as an error with its stack trace. The name only labels the log lines.
 */
package com.selvavel.opcua.client.gateway.errorHandler;

import com.selvavel.sdk.client.SDKException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.util.ErrorHandler;

public class TaskSchedulerErrorHandler implements ErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(TaskSchedulerErrorHandler.class);

    private String name;
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void handleError(Throwable t) {
        if (is401SDKException(t)) {
            log.warn("Scheduler {} name caught a 401 exception - triggering internal event", name);
            applicationEventPublisher.publishEvent(new HttpUnauthorizedEvent(t));
        } else {
            log.error("Error in scheduler {}:", name, t);
        }
    }

    /**
     * Only the throwable itself is inspected, so a 401 SDKException wrapped as the cause of
     * another exception is logged as an ordinary error.
     */
    private boolean is401SDKException(Throwable t) {
        if (!(t instanceof SDKException)) {
            return false;
        }
        SDKException sdkException = (SDKException) t;
        return sdkException.getHttpStatus() == 401;
    }

    public TaskSchedulerErrorHandler(String name, ApplicationEventPublisher applicationEventPublisher) {
        this.name = name;
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
