/*
 * Builds the client's application identity from an IdentityConfig whose private key is stored
 * encrypted. It decrypts the key with the secret, salt and iv kept by EncryptionService, then
 * hands the certificate, key bytes and password to Tools.createApplicationIdentity.
 */
package com.selvavel.opcua.client.gateway.encryption;

import c8y.ua.IdentityConfig;

import com.selvavel.opcua.client.SelvavelApplicationIdentity;
import com.selvavel.opcua.client.OpcuaClientImpl;
import com.selvavel.opcua.client.Tools;
import com.selvavel.opcua.client.exception.OpcuaClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier
@Scope("prototype")
@Primary
public class EncryptedOpcuaClientImpl extends OpcuaClientImpl {
    private static final Logger log = LoggerFactory.getLogger(EncryptedOpcuaClientImpl.class);
    @Autowired
    private EncryptionService encryptionService;

    /**
     * <p>Returns SelvavelApplicationIdentity for ApplicationIdentity from IdentityConfig</p>
     * @param identityConfig IdentityConfig from Selvavel device
     * @return SelvavelApplicationIdentity
     * @throws OpcuaClientException
     */
    public SelvavelApplicationIdentity buildApplicationIdentity(IdentityConfig identityConfig) throws OpcuaClientException {
        byte[] test;
        try {
            // Each fetch call may create and store its value on first use, so building the first
            // identity can also set up the stored secret, salt and iv.
            test = EncryptionService.decryptAESGCM(encryptionService.fetchSecret(),
                    encryptionService.fetchSalt(), encryptionService.fetchIv(),
                    identityConfig.getPk());

            return Tools.createApplicationIdentity(identityConfig.getCertificate(), test, identityConfig.getPassword());
        } catch (Exception ex) {
            log.error("Exception while decrypting private key");
            // Every failure, decryption included, becomes an OpcuaClientException that carries
            // only the message, so the original cause and stack trace are lost.
            throw new OpcuaClientException(ex.getMessage());
        }
    }
}
