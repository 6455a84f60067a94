/*
 * Event with no fields; BootstrapServiceThinEdge publishes it from startJWTProvider.
 */
package com.selvavel.opcua.client.gateway.bootstrap.model;

public class JWTAvailableEvent {
}
