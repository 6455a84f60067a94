/*
 * Downloads a platform binary by its id through BinariesRepository and returns its whole content
 * as bytes, for use as a keystore.
 */
package com.selvavel.opcua.client.gateway.connection.security;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.platform.repository.BinariesRepository;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads a user keystore that was uploaded to the platform as a binary.
 */
@Component
public class KeystoreRetriever {

    private final BinariesRepository binariesRepository;

    @Autowired
    public KeystoreRetriever(BinariesRepository binariesRepository) {
        this.binariesRepository = binariesRepository;
    }

    /**
     * The id string is turned into a GId, and try-with-resources closes the download stream even
     * when reading fails, while IOException goes to the caller.
     */
    public byte[] readKeystoreFromBinary(String binaryId) throws IOException {
        try (InputStream in = binariesRepository.download(GId.asGId(binaryId))) {
            return in.readAllBytes();
        }
    }
}
