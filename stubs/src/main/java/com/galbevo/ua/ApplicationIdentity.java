// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

import com.galbevo.ua.stack.core.ApplicationDescription;
import com.galbevo.ua.stack.core.ApplicationType;
import com.galbevo.ua.stack.transport.security.Cert;
import com.galbevo.ua.stack.transport.security.PrivKey;

/**
 * The client application's certificate, private key and description, used on secured
 * channels.
 */
public class ApplicationIdentity {

    private final Cert certificate;
    private final PrivKey privateKey;
    private final ApplicationDescription applicationDescription = new ApplicationDescription();

    public ApplicationIdentity(Cert certificate, PrivKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        applicationDescription.setApplicationType(ApplicationType.Client);
    }

    public Cert getCertificate() {
        return certificate;
    }

    public PrivKey getPrivateKey() {
        return privateKey;
    }

    public ApplicationDescription getApplicationDescription() {
        return applicationDescription;
    }
}
