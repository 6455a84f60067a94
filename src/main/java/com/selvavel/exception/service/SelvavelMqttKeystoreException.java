/*
 * Unchecked exception carrying only a message, with no cause or codes.
 */
package com.selvavel.exception.service;

public class SelvavelMqttKeystoreException extends RuntimeException {
    public SelvavelMqttKeystoreException(String messageTemplate) {
        super(messageTemplate);
    }
}
