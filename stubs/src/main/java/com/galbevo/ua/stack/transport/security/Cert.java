// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.transport.security;

import com.galbevo.ua.stack.common.ServiceResultException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, read from DER or PEM.
 */
public class Cert {

    private final X509Certificate certificate;

    public Cert(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public Cert(byte[] encodedCertificate) throws ServiceResultException {
        try {
            this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encodedCertificate));
        } catch (CertificateException | RuntimeException e) {
            throw new ServiceResultException("Invalid certificate: " + e.getMessage());
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * The DER encoding.
     */
    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
