package com.selvavel.model.authentication.jwt;

/**
 * JwtMqttTopics adds possibility of choosing mqtt topics.
 */
public interface JwtMqttTopics {

    /**
     * The dat topic is subscribed to for token responses, uat is published to request a token, and
     * us receives a status message.
     */
    String getDat();

    String getUat();

    String getUs();
}
