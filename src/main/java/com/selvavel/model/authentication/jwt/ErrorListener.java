/*
 * Receives MQTT token-client failures as a category code plus a readable message.
 */
package com.selvavel.model.authentication.jwt;

public interface ErrorListener {

    enum ErrorCode {
        MQTT_CONNECTION_ERROR, MQTT_SUBSCRIBE_ERROR, MQTT_PUBLISH_ERROR, JWT_NOT_AVAILABLE_ERROR
    }

    void onError(ErrorCode error, String message);
}
