/*
 * Event holding a ServerIdentifier. Lombok supplies the all-args constructor, a setter,
 * value-based equals and hashCode, toString, and the field's getter.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Setter
@EqualsAndHashCode
@ToString
public class ReestablishConnectionEvent {

    @Getter
    private ServerIdentifier serverIdentifier;
}
