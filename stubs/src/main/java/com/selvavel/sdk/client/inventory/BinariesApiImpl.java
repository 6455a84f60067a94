// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.JSONBase;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;

/**
 * {@link BinariesApi} over REST: uploads are multipart/form-data with a part "object" (the managed
 * object as JSON) and a part "file" (the content).
 */
public class BinariesApiImpl implements BinariesApi {

    private static final String BINARIES = "/inventory/binaries";

    private final RestConnector rest;

    public BinariesApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    @Override
    public ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, byte[] bytes) throws SDKException {
        return uploadFile(container, new ByteArrayInputStream(bytes));
    }

    @Override
    public ManagedObjectRepresentation uploadFile(ManagedObjectRepresentation container, InputStream inputStream)
            throws SDKException {
        String fileName = container.getName() == null ? "file" : container.getName();
        try (FormDataMultiPart form = new FormDataMultiPart()) {
            form.field("object", JSONBase.getJSONGenerator().forValue(container), MediaType.APPLICATION_JSON_TYPE);
            form.bodyPart(new StreamDataBodyPart("file", inputStream, fileName, MediaType.APPLICATION_OCTET_STREAM_TYPE));
            return rest.post(BINARIES, Entity.entity(form, form.getMediaType()), ManagedObjectRepresentation.class);
        } catch (IOException e) {
            throw new SDKException("Closing the upload form failed: " + e.getMessage(), e);
        }
    }

    @Override
    public InputStream downloadFile(GId id) throws SDKException {
        return rest.get(BINARIES + "/" + RestConnector.encode(id.getValue()), MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .readEntity(InputStream.class);
    }
}
