/*
 * Mutable event pairing a ServerIdentifier with a ClientConfig. Lombok generates the all-args
 * constructor, getters, setters, field-based equals and hashCode, and toString.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import c8y.ua.ClientConfig;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class ServerReconnectedEvent {

    private ServerIdentifier serverIdentifier;
    private ClientConfig clientConfig;
}
