/*
 * Event wrapping device credentials. Lombok generates the constructor, getter, equals, hashCode
 * and toString.
 */
package com.selvavel.opcua.client.gateway.bootstrap.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CredentialsAvailableEvent {
    private final DeviceCredentials deviceCredentials;
}
