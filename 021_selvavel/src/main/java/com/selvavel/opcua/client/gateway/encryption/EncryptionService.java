/*
 * Encrypts and decrypts byte data with AES-GCM under a key derived by PBKDF2 from a secret and a
 * salt, and returns the ciphertext as Base64 text. Encryption puts a random nonce in front of each
 * ciphertext. Decryption reads that nonce first, and if the tag check fails it retries with a
 * separately stored iv and the whole message. The salt and that iv are read from the data store,
 * or generated and stored on first use, so that later key derivations match.
 */
package com.selvavel.opcua.client.gateway.encryption;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.model.authentication.SelvavelCredentials;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.sdk.client.PlatformImpl;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EncryptionService {

    private static final Logger log = LoggerFactory.getLogger(EncryptionService.class);
    @Autowired
    private DataStore dbStore;

    @Autowired
    private PlatformProvider platformProvider;

    /**
     * Nonce length in bytes, used both for the prefix written by encryption and for the offsets
     * read back by decryption.
     */
    public static final int GCM_IV_LENGTH = 12;

    /**
     * Fields are injected after this no-argument constructor runs, so they are null inside it.
     */
    @Autowired
    public EncryptionService() {
    }

    public static String encryptAESGCM(String secret, String salt, byte[] data) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 65536 iterations and 256-bit length must match those in decryption, or the derived
        // key differs and the tag check fails; getBytes uses the platform default charset.
        KeySpec keySpec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(), 65536, 256);
        SecretKey secretKey = factory.generateSecret(keySpec);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

        // A fresh nonce for each value, stored in front of the ciphertext: GCM must never use a
        // nonce twice under one key. The stored iv only decrypts values encrypted before.
        byte[] nonce = new RandomVariablesService().generateIv(GCM_IV_LENGTH);
        // With a 128-bit tag, doFinal appends 16 tag bytes to the ciphertext.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, nonce);

        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
        byte[] encrypted = cipher.doFinal(data);

        // The layout is nonce, then ciphertext, then tag; 10 data bytes give 12+10+16=38 bytes,
        // which is 52 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
    }

    public static byte[] decryptAESGCM(String secret, String salt, String iv, String data) throws Exception {
        byte[] encryptedMessage = Base64.getDecoder().decode(data);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        KeySpec keySpec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(), 65536, 256);
        SecretKey secretKey = factory.generateSecret(keySpec);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

        // The nonce in front of the ciphertext; a value encrypted before with the stored iv is read
        // as it was.
        try {
            // Bytes 0 to 11 of the decoded message are the nonce, and the rest goes to doFinal.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, encryptedMessage, 0, GCM_IV_LENGTH));
            return cipher.doFinal(encryptedMessage, GCM_IV_LENGTH, encryptedMessage.length - GCM_IV_LENGTH);
        } catch (AEADBadTagException e) {
            // The nonce is the raw bytes of the iv string as given, not its Base64-decoded form;
            // 12 bytes stored as Base64 are 16 characters, so this gives a 16-byte nonce.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
            // In this path the whole message is ciphertext, with no nonce prefix.
            return cipher.doFinal(encryptedMessage);
        }
    }

    public String fetchSalt() {
        // On a generation failure, "" is returned but not stored, so a later call tries again.
        return (String) dbStore.get("connectionSalt").orElseGet(() -> {
            try {
                String randomSalt = new RandomVariablesService().generateSecureRandomPassword(2, 2, 4, 2);
                dbStore.store("connectionSalt", randomSalt );
                return randomSalt;
            } catch (NoSuchAlgorithmException e) {
                log.error("No password found or unable to generate");
                return "";
            }
        });
    }

    public String fetchIv() {
        return (String) dbStore.get("initializationVector").orElseGet(() -> {
            try {
                String randomIv = Base64.getEncoder().encodeToString(new RandomVariablesService().generateIv(GCM_IV_LENGTH));
                dbStore.store("initializationVector", randomIv);
                return randomIv;
            } catch (NoSuchAlgorithmException e) {
                log.error("No initializationVector found or unable to generate");
                return "";
            }
        });
    }

    /**
     * Throws ClassCastException unless the platform is a PlatformImpl holding basic credentials.
     */
    public String getPasswordFromCredentials() {
        PlatformImpl platform = (PlatformImpl) platformProvider.get();
        SelvavelCredentials credentials = platform.getSelvavelCredentials();
        return ((SelvavelBasicCredentials) credentials).getPassword();
    }
}
