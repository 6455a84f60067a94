/*
 * Holds three strings, a salt, an initialization vector and an encrypted key, that are stored
 * under one key in the local database. The no-arg constructor leaves all three null, which is what
 * getEncryptionData returns when nothing is stored.
 */
package com.selvavel.opcua.client.gateway.datastore.model;

/**
 * Model class for storing encryption-related data including salt,
 * initialization vector (IV), and encrypted key.
 */
public class EncryptionData {

    private String salt;

    private String initializationVector;

    private String encryptedKey;

    @Override
    public String toString() {
        // Returns a fixed text so that logging the object never prints the salt, the vector or the
        // key, even when they are null.
        return "EncryptionData present";
    }

    public EncryptionData(final String salt, final String initializationVector, final String encryptedKey) {
        this.salt = salt;
        this.initializationVector = initializationVector;
        this.encryptedKey = encryptedKey;
    }

    public EncryptionData() {
    }

    public String getSalt() {
        return salt;
    }

    public String getInitializationVector() {
        return initializationVector;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setSalt(final String salt) {
        this.salt = salt;
    }

    public void setInitializationVector(final String initializationVector) {
        this.initializationVector = initializationVector;
    }

    public void setEncryptedKey(final String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }
}
