package com.selvavel.exception.service;

import com.selvavel.exception.SelvavelException;

/**
 * Unlike SelvavelServiceException, this carries no component name. Each constructor simply
 * forwards to the matching SelvavelException constructor.
 */
public class JsonMqttException extends SelvavelException {

    private static final long serialVersionUID = -8104779917536438403L;

    public JsonMqttException() {
        super();
    }

    public JsonMqttException(String message) {
        super(message);
    }

    public JsonMqttException(Throwable cause) {
        super(cause);
    }

    public JsonMqttException(String message, Throwable cause) {
        super(message, cause);
    }

}
