/*
 * Declares operations to build an application identity configuration, declared to throw I/O or
 * security errors, and to encrypt private key bytes into an optional string.
 */
package com.selvavel.opcua.client;

import c8y.ua.IdentityConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;

public interface IdentityTools {

  public IdentityConfig generateApplicationIdentityConfig() throws IOException, GeneralSecurityException;

  public Optional<String> encryptPrivateKey(byte[] key);
}
