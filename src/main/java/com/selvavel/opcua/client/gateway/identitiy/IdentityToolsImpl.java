/*
 * Produces the gateway's application identity by generating a fresh key pair and application
 * instance certificate. The certificate is stored as Base64 text, and the private key is stored
 * only after AES-GCM encryption through the encryption service. encryptPrivateKey can also be used
 * on its own, and it reports failure as an empty Optional rather than an exception.
 */
package com.selvavel.opcua.client.gateway.identitiy;

import c8y.ua.IdentityConfig;

import com.selvavel.opcua.client.IdentityTools;
import com.selvavel.opcua.client.gateway.encryption.EncryptionService;
import com.galbevo.ua.stack.transport.security.KeyPair;
import com.galbevo.ua.stack.utils.CertificateUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class IdentityToolsImpl implements IdentityTools {

    /**
     * Passed as the certificate validity argument; it is 3650 when the property is unset.
     */
    @Value("${gateway.applicationIdentity.validityTime:3650}")
    private int validityTime;

    @Autowired
    private EncryptionService encryptionService;

    @Override
    public IdentityConfig generateApplicationIdentityConfig() throws IOException, GeneralSecurityException {
        IdentityConfig cfg = new IdentityConfig();
        // Passes a fixed application name, organisation and application URI, with an empty array
        // as the last argument.
        KeyPair kp = CertificateUtils.createApplicationInstanceCertificate(
                "selvavel-opcua-gateway",
                "selvavel",
                "urn:selvavel:opcua:gateway", validityTime, new String[0]);

        cfg.setCert(new String(Base64.getEncoder().encode(kp.getCertificate().getEncoded())));
        // An empty result becomes a GeneralSecurityException with no message, so no config is ever
        // returned holding an unencrypted key.
        cfg.setPk(encryptPrivateKey(kp.getPrivateKey().getEncodedPrivateKey())
                .orElseThrow(GeneralSecurityException::new));
        // Always true here, because the key set above can only come from encryptPrivateKey.
        cfg.setPkIsAESGCMEncrypted(Boolean.TRUE);
        return cfg;
    }

    @Override
    public Optional<String> encryptPrivateKey(byte[] privateKey) {
        try {
            // Secret (the device password, or a local one where there is none) and salt both
            // come from the encryption service. Any failure in fetching them or in encrypting is
            // logged without detail and returned as empty.
            return Optional.of(EncryptionService.encryptAESGCM(encryptionService.fetchSecret(), encryptionService.fetchSalt(),
                    privateKey));
        } catch (Exception ex) {
            log.error("Error while encrypting private key");
            return Optional.empty();
        }
    }

}
