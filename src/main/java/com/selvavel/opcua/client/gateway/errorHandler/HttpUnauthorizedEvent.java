/*
 * Spring application event for an unauthorized (401) failure; its source is whatever object is
 * passed in.
 */
package com.selvavel.opcua.client.gateway.errorHandler;

import org.springframework.context.ApplicationEvent;

public class HttpUnauthorizedEvent extends ApplicationEvent {

    public HttpUnauthorizedEvent(Object source) {
        super(source);
    }
}
