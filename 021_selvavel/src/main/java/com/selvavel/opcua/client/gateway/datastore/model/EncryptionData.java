/*
 * Holds the three string parts of stored encryption data (salt, initialization vector and
 * encrypted key), with Lombok getters and setters; the no-argument constructor leaves all three
 * null.
 */
package com.selvavel.opcua.client.gateway.datastore.model;

import lombok.Getter;
import lombok.Setter;

public class EncryptionData {
    @Getter @Setter private String salt;
    @Getter @Setter private String initializationVector;
    @Getter @Setter private String encryptedKey;
    
    public EncryptionData(String salt, String initializationVector, String encryptedKey) {
        this.salt = salt;
        this.initializationVector = initializationVector;
        this.encryptedKey = encryptedKey;
    }
    
    public EncryptionData() {
    }
}
