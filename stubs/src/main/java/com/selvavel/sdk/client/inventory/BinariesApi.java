// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;

import java.io.InputStream;

/**
 * Files stored on the platform (/inventory/binaries); each has a managed object that describes it.
 */
public interface BinariesApi {

    /**
     * Uploads the bytes as a file described by the container (name, type, fragments); returns the
     * managed object the platform created for it.
     */
    ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, byte[] bytes) throws SDKException;

    /**
     * As above, with the content read from the stream to its end.
     */
    ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, InputStream inputStream)
            throws SDKException;

    /**
     * The content of the file; the caller closes the stream.
     */
    InputStream downloadFile(GId id) throws SDKException;
}
