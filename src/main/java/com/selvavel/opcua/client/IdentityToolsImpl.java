/*
 * Creates a fresh application instance certificate and key pair, then returns both as Base64 text
 * in an IdentityConfig, with certificate validity taken from a Spring property.
 */
package com.selvavel.opcua.client;

import c8y.ua.IdentityConfig;

import com.galbevo.ua.stack.transport.security.KeyPair;
import com.galbevo.ua.stack.utils.CertificateUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IdentityToolsImpl implements IdentityTools {

    private static final Logger log = LoggerFactory.getLogger(IdentityToolsImpl.class);

    /**
     * Falls back to 3650 when the property is unset and is passed unchanged to the certificate
     * generator.
     */
    @Value("${gateway.applicationIdentity.validityTime:3650}")
    private int validityTime;

    public IdentityConfig generateApplicationIdentityConfig() throws IOException, GeneralSecurityException {
        IdentityConfig cfg = new IdentityConfig();
        // Generate a new application instance certificate
        KeyPair kp = CertificateUtils.createApplicationInstanceCertificate(
                "selvavel-opcua-gateway", "selvavel", "urn:selvavel:opcua:gateway",
                validityTime);
        // Base64 of the encoded certificate bytes, stored as a String; the private key below is
        // encoded the same way.
        cfg.setCert(new String(Base64.getEncoder().encode(kp.getCertificate().getEncoded())));
        cfg.setPk(new String(Base64.getEncoder().encode(kp.getPrivateKey().getEncodedPrivateKey())));
        return cfg;
    }
}
