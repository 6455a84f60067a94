/*
 * Thin Spring repository that forwards binary downloads and uploads to the injected BinariesApi
 * unchanged, so callers depend on this bean rather than on the SDK client directly.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.inventory.BinariesApi;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BinariesRepository {
        
    /**
     * Set once by the constructor; every method delegates to it.
     */
    private final BinariesApi binariesApi;
    
    public InputStream download(GId id) {
        return binariesApi.downloadFile(id);
    }
    
    public ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, byte[] bytes) {
        return binariesApi.uploadFile(container, bytes);
    }

    /**
     * Overload that hands the stream itself to the API instead of a byte array.
     */
    public ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, InputStream inputStream) {
        return binariesApi.uploadFile(container, inputStream);   
    }

    @Autowired
    public BinariesRepository(BinariesApi binariesApi) {
        this.binariesApi = binariesApi;
    }
}
