// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.transport.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * An RSA private key.
 */
public class PrivKey {

    private final PrivateKey privateKey;

    public PrivKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Reads a key from PKCS#8 DER, from an encrypted PKCS#8 DER (with the password), or from PEM
     * (PKCS#8, encrypted PKCS#8 or PKCS#1).
     */
    public static PrivKey load(byte[] encoded, String password) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        if (encoded == null) {
            throw new InvalidKeySpecException("No private key");
        }
        String text = new String(encoded, StandardCharsets.US_ASCII);
        if (text.contains("-----BEGIN")) {
            return new PrivKey(fromPem(encoded, password));
        }
        try {
            return new PrivKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
        } catch (InvalidKeySpecException e) {
            if (password == null) {
                throw e;
            }
            return new PrivKey(decrypt(new PKCS8EncryptedPrivateKeyInfo(encoded), password));
        }
    }

    private static PrivateKey fromPem(byte[] pem, String password) throws IOException, InvalidKeySpecException {
        try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(pem), StandardCharsets.US_ASCII))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                return decrypt((PKCS8EncryptedPrivateKeyInfo) o, password);
            } else if (o instanceof PEMEncryptedKeyPair) {
                char[] pwd = password == null ? new char[0] : password.toCharArray();
                return converter.getKeyPair(((PEMEncryptedKeyPair) o)
                        .decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(pwd))).getPrivate();
            } else if (o instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) o).getPrivate();
            } else if (o instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) o);
            }
            throw new InvalidKeySpecException("No private key in PEM data");
        }
    }

    private static PrivateKey decrypt(PKCS8EncryptedPrivateKeyInfo info, String password) throws InvalidKeySpecException {
        try {
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            PrivateKeyInfo keyInfo = info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(pwd));
            return new JcaPEMKeyConverter().getPrivateKey(keyInfo);
        } catch (Exception e) {
            throw new InvalidKeySpecException("Unable to decrypt private key: " + e.getMessage(), e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The PKCS#8 DER encoding.
     */
    public byte[] getEncodedPrivateKey() {
        return privateKey.getEncoded();
    }
}
