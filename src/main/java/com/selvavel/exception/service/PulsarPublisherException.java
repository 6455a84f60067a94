/*
 * Service exception whose component name is fixed to "messaging-service"; when it is the cause of
 * another service exception, the mapper turns it into ResourceProcessingInternalError.
 */
package com.selvavel.exception.service;

public class PulsarPublisherException extends SelvavelServiceException {
    public static final String COMPONENT_NAME = "messaging-service";
    public PulsarPublisherException(String message) {
        super(COMPONENT_NAME, message);
    }

    public PulsarPublisherException(String message, Throwable exn) {
        super(COMPONENT_NAME, message, exn);
    }
}
