package com.selvavel.opcua.client.gateway.bootstrap.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The gateway device's own platform credentials, obtained by the bootstrap and kept in the local
 * database.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceCredentials implements Serializable {
    private String tenant;
    private String username;
    @ToString.Exclude
    private String password;
}
