/*
 * Checked OpcuaClientException subtype raised with a message when a requested subscription cannot
 * be found.
 */
package com.selvavel.opcua.client.exception;

public class SubscriptionNotFoundException extends OpcuaClientException {

    public SubscriptionNotFoundException(String message) {
        super(message);
    }

}
