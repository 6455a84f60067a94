// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.transport.security;

/**
 * Accepts every server certificate.
 */
public class AllowAllCertificatesValidator implements CertificateValidator {

    @Override
    public boolean validate(Cert certificate) {
        return true;
    }
}
