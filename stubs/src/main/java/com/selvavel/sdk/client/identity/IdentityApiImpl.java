// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.identity;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link IdentityApi} over REST. Type and value go into the path fully percent-encoded, since
 * node ids contain '/', ';', '=' and the like.
 */
public class IdentityApiImpl implements IdentityApi {

    private final RestConnector rest;

    public IdentityApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    static String externalIdsOf(GId id) {
        return "/identity/globalIds/" + RestConnector.encode(id.getValue()) + "/externalIds";
    }

    @Override
    public ExternalIDRepresentation getExternalId(ID id) throws SDKException {
        String path = "/identity/externalIds/" + RestConnector.encode(id.getType()) + "/" + RestConnector.encode(id.getValue());
        return rest.get(path, MediaType.APPLICATION_JSON_TYPE, ExternalIDRepresentation.class);
    }

    @Override
    public ExternalIDRepresentation create(ExternalIDRepresentation externalId) throws SDKException {
        return rest.post(externalIdsOf(externalId.getManagedObject().getId()), MediaType.APPLICATION_JSON_TYPE,
                MediaType.APPLICATION_JSON_TYPE, externalId, ExternalIDRepresentation.class);
    }

    @Override
    public ExternalIDCollection getExternalIdsOfGlobalId(GId id) throws SDKException {
        return new ExternalIDCollection(rest, id);
    }
}
