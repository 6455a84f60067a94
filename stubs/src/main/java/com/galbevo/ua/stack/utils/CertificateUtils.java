// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.utils;

import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.KeyPair;
import com.galbevo.ua.stack.transport.security.PrivKey;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Period;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * Creates self-signed application instance certificates.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    public static KeyPair createApplicationInstanceCertificate(String commonName, String organisation,
                                                               String applicationUri, int validityDays)
            throws IOException, GeneralSecurityException {
        return createApplicationInstanceCertificate(commonName, organisation, applicationUri, validityDays, new String[0]);
    }

    /**
     * A new 2048-bit RSA key and a self-signed certificate for it, with the application URI and
     * the host names (this host when none are given) as subject alternative names.
     */
    public static KeyPair createApplicationInstanceCertificate(String commonName, String organisation,
                                                               String applicationUri, int validityDays,
                                                               String... hostNames)
            throws IOException, GeneralSecurityException {
        java.security.KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                .setCommonName(commonName)
                .setOrganization(organisation)
                .setApplicationUri(applicationUri)
                .setValidityPeriod(Period.ofDays(validityDays));
        if (hostNames == null || hostNames.length == 0) {
            builder.addDnsName("localhost");
            builder.addDnsName(InetAddress.getLocalHost().getHostName());
        } else {
            for (String host : hostNames) {
                builder.addDnsName(host);
            }
        }
        try {
            X509Certificate certificate = builder.build();
            return new KeyPair(new Cert(certificate), new PrivKey(keyPair.getPrivate()));
        } catch (Exception e) {
            throw new GeneralSecurityException("Unable to create certificate: " + e.getMessage(), e);
        }
    }
}
