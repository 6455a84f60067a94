// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.transport.security;

/**
 * Decides whether a server certificate is trusted.
 */
public interface CertificateValidator {

    /**
     * True when the certificate is accepted.
     */
    boolean validate(Cert certificate);
}
